/*
 * Shows one stored chat. The history id in the launching intent's "id" extra selects that chat's
 * messages, and each one is inflated as a sent or received bubble and appended to the screen's
 * list in stored order.
 */
package com.solvador.wifimessenger.history;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvador.wifimessenger.R;

public class HistoryActivity extends AppCompatActivity {
    DatabaseHandler DB;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        DB = new DatabaseHandler(HistoryActivity.this);
        LinearLayout msg_linearLayout = findViewById(R.id.history_linear_layout);
        // The try-with-resources block closes the cursor once every row has been added.
        try (Cursor res = DB.getChatData(getIntent().getStringExtra("id"))) {
            while (res.moveToNext()) {
                // Column 2 is chat_type. "0" marks a message this device sent; any other value is
                // drawn as received. For example, rows hi/"0" then hello/"1" give a send bubble
                // followed by a receive bubble.
                boolean sent = res.getString(2).equals("0");
                // The bubble is inflated with no parent, so the layout root's own layout_
                // attributes are not applied. addView then gives it the list's default parameters.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(HistoryActivity.this)
                        .inflate(sent ? R.layout.send_layout : R.layout.receive_layout, null);
                // The two layouts use different view ids, so the id choice must follow the same
                // sent flag as the layout choice.
                TextView msgTV = layout.findViewById(sent ? R.id.send_msg : R.id.receive_msg);
                TextView timeTV = layout.findViewById(sent ? R.id.send_time : R.id.receive_time);
                msgTV.setText(res.getString(0));
                timeTV.setText(res.getString(1));
                msg_linearLayout.addView(layout);
            }
        }
    }

}
