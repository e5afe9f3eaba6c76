/*
 * Home screen that lists saved chats from DatabaseHandler, offers menu actions, and decides which
 * side of a chat to open. showHistory turns each row of the main history table into a button: a
 * tap opens HistoryActivity, and a long press deletes that chat. The add-chat button reads Wi-Fi
 * and hotspot state through WifiHotspot and starts ClientActivity or ServerActivity accordingly.
 * Deletions refresh the list by finishing and restarting this activity rather than editing the
 * views in place.
 */
package com.solvador.wifimessenger;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solvador.wifimessenger.history.DatabaseHandler;
import com.solvador.wifimessenger.history.HistoryActivity;
import com.solvador.wifimessenger.wifi.WifiHotspot;

public class MainActivity extends AppCompatActivity {
    /**
     * Opened in onCreate before showHistory, which reads from it.
     */
    public DatabaseHandler DB;
    private WifiHotspot wh;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.deleteAll) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Are You sure?")
                    .setMessage("You want to delete all chats?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> {
                        // After every chat is deleted, the activity restarts itself so showHistory
                        // rebuilds an empty list.
                        DB.deleteAllChats();
                        finish();
                        startActivity(getIntent());
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
        if (item.getItemId() == R.id.how_to_use) {
            startActivity(new Intent(MainActivity.this, HowToUseActivity.class));
        }
        if (item.getItemId() == R.id.share) {
            // If launching the share chooser throws, the same text goes to the clipboard instead
            // and a toast says so.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "share app link");
                String link = "Chat with friends without internet in room\n\n" +
                        "https://play.google.com/store/apps/details?id=com.solvador.wifimessenger";
                i.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(i, "Share by"));
            } catch (Exception e) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String link = "Chat with friends without internet in room\n\n" +
                        "https://play.google.com/store/apps/details?id=com.solvador.wifimessenger";
                ClipData clip = ClipData.newPlainText("link", link);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes every activity in this task, not just this screen.
        new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                .setTitle("Confirm")
                .setMessage("Are You Sure? Close This Window?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    finishAffinity();
                })
                .show();
    }

    /**
     * Adds one button per row from getMainTableData, reading column 0 as the chat id and column 1
     * as the label. For example, a row ("3", "x") becomes a button titled "On : x" that opens
     * HistoryActivity with extra "id" set to "3". An empty table adds nothing, and the cursor is
     * closed after the loop.
     */
    public void showHistory() {
        @SuppressLint("Recycle")
        Cursor res = DB.getMainTableData();
        LinearLayout historyLayout = findViewById(R.id.history_Linearlayout);
        while (res.moveToNext()) {
            final String id = res.getString(0);
            String title = "On : " + res.getString(1);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.chat_history_layout, null);
            Button btn = layout.findViewById(R.id.history_title);
            btn.setText(title);
            // Each row gets its own intent and final id, so the listeners below refer to that row
            // and not the last one.
            Intent i = new Intent(MainActivity.this, HistoryActivity.class);
            i.putExtra("id", id);

            btn.setOnClickListener(view -> startActivity(i));
            // A long press asks for confirmation, then deletes just this chat and restarts the
            // activity to redraw the list. Returning true consumes the press so the normal click
            // does not also fire.
            btn.setOnLongClickListener(view -> {
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle("Are You sure?")
                        .setMessage("You want to delete this chat?")
                        .setPositiveButton("Yes", (dialogInterface, ii) -> {
                            DB.deleteChat(id);
                            finish();
                            startActivity(getIntent());
                        })
                        .setNegativeButton("No", null)
                        .show();
                return true;
            });

            historyLayout.addView(layout);
        }
        res.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DB = new DatabaseHandler(MainActivity.this);
        showHistory();

        findViewById(R.id.help).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, HowToUseActivity.class)));

        findViewById(R.id.add_chat_button).setOnClickListener(v -> {
            // A new WifiHotspot is created on every tap, so the state is read fresh each time.
            wh = new WifiHotspot(this);
            int wifiState = wh.getWifiState();
            boolean hotspotEnabled = wh.isHotspotEnabled();
            // Routing by state: -1 with the hotspot off asks the user to turn on Wi-Fi or the
            // hotspot. -1 or 0 with the hotspot on opens ClientActivity, and 0 with the hotspot
            // off opens ServerActivity. 1 asks the user to connect to a hotspot, and any other
            // value does nothing.
            if (wifiState == -1 || wifiState == 0) {
                if (!hotspotEnabled && wifiState == -1) {
                    new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                            .setTitle("")
                            .setMessage("Please Activate Your Wifi Or Hotspot")
                            .setPositiveButton("OK", (dialogInterface, i) -> {})
                            .show();
                } else {
                    if (hotspotEnabled) {
                        Toast.makeText(this, "Starting Client...", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(MainActivity.this, ClientActivity.class));
                    } else {
                        Toast.makeText(this, "Starting Server...", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(MainActivity.this, ServerActivity.class));
                    }
                }
            } else {
                if (wifiState == 1) {
                    new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                            .setTitle("")
                            .setMessage("Please Connect Your Wifi To Mobile Hotspot")
                            .setPositiveButton("OK", (dialogInterface, i) -> {})
                            .show();
                }
            }
        });

    }

}
