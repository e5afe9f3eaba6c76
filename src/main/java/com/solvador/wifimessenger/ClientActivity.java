/*
 * Runs the joining side of a two-device text chat. onCreate starts a Client runnable on its own
 * thread. That thread tries each address reported by WifiApManager on TCP port 8100, making up to
 * five passes. Once connected, it enables the send button and starts one Receive thread that reads
 * UTF strings until "/stop" or "/end" arrives; each tap of the send button starts a new Send
 * thread. All of these threads share the Client's socket, status flag and errMsg: status is true
 * only while the link is usable, and setError clears it. Every message shown is also written
 * through DatabaseHandler after newHistory opens a history entry.
 */
package com.solvador.wifimessenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solvador.wifimessenger.history.DatabaseHandler;
import com.solvador.wifimessenger.wifi.ClientScanResult;
import com.solvador.wifimessenger.wifi.WifiApManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public class ClientActivity extends AppCompatActivity {
    /**
     * Created in onCreate and read by onBackPressed, which reaches into its socket and status
     * fields directly.
     */
    Client client;
    DatabaseHandler DB;

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. On Yes, status is cleared so the receive loop
        // leaves at its next check, and "/end" is written on a separate thread because Android
        // rejects socket writes on the main thread. The write is skipped when no socket was ever
        // opened, and the activity finishes and reopens MainActivity without waiting for it.
        runOnUiThread(() -> new AlertDialog.Builder(ClientActivity.this)
                .setTitle("Confirm")
                .setMessage("Are You Sure? Close This Window?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    client.status = false;
                    if (client.client != null) new Thread(() -> {
                        try {
                            DataOutputStream sender = new DataOutputStream(client.client.getOutputStream());
                            sender.writeUTF("/end");
                        } catch (IOException err) {
                            client.setError("Last Message Sending la error", err);
                        }
                    }).start();
                    finish();
                    startActivity(new Intent(ClientActivity.this, MainActivity.class));
                })
                .show()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        // Opened before the client thread starts, since both the connect path and addMessage use
        // DB.
        DB = new DatabaseHandler(ClientActivity.this);
        client = new Client();
        // Connecting is blocking socket work, so it runs on its own thread rather than the UI
        // thread.
        new Thread(client).start();
    }

    /**
     * Lets background threads show a toast by posting it to the UI thread.
     */
    protected void runToast(String msg, int length) {
        runOnUiThread(() -> Toast.makeText(ClientActivity.this, msg, length).show());
    }

    /**
     * Formats the current wall-clock time in 12-hour form, so 14:05 becomes "02:05 PM". If
     * formatting throws, the fallback "00:00 AM" is returned instead.
     */
    protected String getTime() {
        String time = "00:00 AM";
        try {
            time = LocalTime.now().format(DateTimeFormatter.ofPattern("hh:mm a"));
        } catch (Exception ignored) {}
        return time;
    }

    /**
     * Posts a one-button dialog to the UI thread. The isFinishing/isDestroyed check drops the
     * dialog when the window is closing, so errors raised during shutdown show nothing.
     */
    protected void runAlertDialog(String title, String msg, String btnName) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(ClientActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnName, null)
                .show();
        });
    }

    /**
     * Collects the IP strings of the entries returned by WifiApManager.getClientList(false), in
     * list order. An empty list means a connect pass tries nothing and simply waits and retries.
     */
    private ArrayList<String> getConnectedIPs() {
        WifiApManager wifiApManager = new WifiApManager(ClientActivity.this);
        ArrayList<ClientScanResult> clientList = wifiApManager.getClientList(false);

        ArrayList<String> IPList = new ArrayList<>();
        for(ClientScanResult clientScanResult : clientList) {
            IPList.add(clientScanResult.getIpAddr());
        }

        return IPList;
    }

    @SuppressLint({"InflateParams", "NotifyDataSetChanged"})
    private class Client implements Runnable {
        private Socket client;
        // Must match the port ServerActivity listens on.
        private final static int PORT = 8100;
        private boolean status;
        // Null means a deliberate stop; the receive loop shows an error dialog only when this is
        // non-null.
        private String errMsg;
        private LinearLayout msg_linearLayout;
        private ScrollView msg_scrollView;
        private ArrayList<String> IPList;

        @Override
        public void run() {
            runToast("Connecting to Server", Toast.LENGTH_SHORT);
            // Allows up to five passes over the address list. If every pass fails, the toasts
            // count down from "Retrying...(4)" to "(0)" with a 2-second pause after each pass,
            // about 10 seconds in total. The loop also stops early if the activity is finishing.
            int count = 5;
            status = false;
            while (count != 0 && !isFinishing()) {
                IPList = getConnectedIPs();
                // Tries each address in order and stops at the first one that accepts. A refused
                // or unreachable address only sets errMsg and moves on to the next.
                for (int i=0;i<IPList.size();i++) {
                    try {
                        Log.d("TestIP", i + " - " + IPList.get(i));
                        client = new Socket(InetAddress.getByName(IPList.get(i)), PORT);
                        status = true;
                        errMsg = null;
                        break;
                    } catch (IOException err) {
                        errMsg = "Server is not available";
                        status = false;
                    }
                }
                // Skips the sleep once connected, so count and the retry toast change only after a
                // failed pass.
                if (status) break;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                } finally {
                    // Sits in finally so an interrupted sleep still uses up an attempt, and the
                    // loop cannot spin forever.
                    count--;
                    runToast("Not Connected To Any Server, Retrying...(" + count + ")", Toast.LENGTH_SHORT);
                }
            }
            // newHistory is queued on the UI thread before the Receive thread starts, so it runs
            // ahead of any insertMsg from addMessage.
            if (status) {
                runOnUiThread(() -> {
                    DB.newHistory();
                    findViewById(R.id.client_send_btn).setEnabled(true);
                });
                runAlertDialog("Connection Successful", "You Can Start Chatting Now", "Ok");

                // One Receive thread lives for the whole session, while each tap of the send
                // button starts a new short-lived Send thread.
                new Thread(new Receive()).start();
                findViewById(R.id.client_send_btn).setOnClickListener(v -> new Thread(new Send()).start());
            } else {
                // This dialog cannot be cancelled, and its Ok finishes the activity, so the user
                // is taken out instead of being left on an empty chat screen.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(ClientActivity.this)
                        .setTitle("Error")
                        .setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton("Ok",  (dialog, which) -> finish())
                        .show();
                });
            }
        }

        // Builds one chat bubble on the UI thread. Sent messages use send_layout and are stored
        // with chat_type "0"; received ones use receive_layout and "1". The same timestamp string
        // is displayed and saved, then the scroll view jumps to the bottom so the new bubble is
        // visible.
        protected void addMessage(String msg, boolean sent) {
            runOnUiThread(() -> {
                msg_linearLayout = findViewById(R.id.client_linear_layout);
                msg_scrollView = findViewById(R.id.client_scroll_view);

                TextView msgTV, timeTV;
                LinearLayout layout;
                String chat_type;

                if (sent) {
                    layout = (LinearLayout) LayoutInflater.from(ClientActivity.this).inflate(R.layout.send_layout, null);
                    msgTV = layout.findViewById(R.id.send_msg);
                    timeTV = layout.findViewById(R.id.send_time);
                    chat_type = "0";
                } else {
                    layout = (LinearLayout) LayoutInflater.from(ClientActivity.this).inflate(R.layout.receive_layout, null);
                    msgTV = layout.findViewById(R.id.receive_msg);
                    timeTV = layout.findViewById(R.id.receive_time);
                    chat_type = "1";
                }
                msgTV.setText(msg);
                String txt_time = getTime();
                timeTV.setText(txt_time);
                msg_linearLayout.addView(layout);
                msg_scrollView.fullScroll(View.FOCUS_DOWN);
                DB.insertMsg(msg, txt_time, chat_type);
            });
        }

        // Builds errMsg from the prefix, the exception's toString, then its message and localized
        // message, joined by " .. ". Clearing status is what makes the receive loop report the
        // error and leave on its next pass.
        private void setError(String s, Exception err) {
            errMsg = s + ": " + err.toString() + " .. " + err.getMessage() + " .. " + err.getLocalizedMessage();
            status = false;
        }

        // Closes the socket, which also closes any stream opened on it. It then tells the user and
        // disables the send button so no new Send thread runs against the closed socket.
        private void destroyAllObjects() {
            try {
                client.close();
                runAlertDialog("Message", "Connection Destroyed", "Ok");
                runOnUiThread(() -> findViewById(R.id.client_send_btn).setEnabled(false));
            } catch (IOException e) {
                e.printStackTrace();
                runAlertDialog("Error", "at destroyAllObjects : " + e.toString(), "Ok");
            }
        }

        // Reads messages until the session ends, then sends a closing "/end" and tears the
        // connection down.
        private class Receive implements Runnable {
            public boolean run;
            private DataInputStream receiver;

            @Override
            public void run() {
                run = true;
                try {
                    receiver = new DataInputStream(client.getInputStream());
                } catch (IOException err) {
                    setError("Receiver create kartana error", err);
                }
                // Starts as a single space so the stop check cannot match on the first pass.
                String msg = " ";

                while (run) {
                    try {
                        if (status) {
                            // The stop words are checked before the next read. So a received
                            // "/stop" or "/end" is still shown and saved, and the loop exits on
                            // the following pass with errMsg cleared, meaning no error dialog.
                            if (msg.contentEquals("/stop") || msg.contentEquals("/end")) {
                                errMsg = null;
                                status = false;
                                run = false;
                                break;
                            }
                            // Blocks until a full UTF string arrives. A failed read goes to
                            // setError, which clears status, so the next pass shows the error and
                            // leaves.
                            msg = receiver.readUTF();
                            addMessage(msg, false);
                        } else {
                            // Reached once status was cleared elsewhere; a dialog appears only if
                            // an error message was recorded.
                            if (errMsg != null) {
                                runAlertDialog("Error", errMsg, "OK");
                            }
                            break;
                        }
                    } catch (IOException err) {
                        setError("Receiving la error", err);
                    }
                }
                // Always tries to tell the peer that the chat is over, and logs that "/end" as a
                // sent message. If the peer has already closed, the write falls into setError, and
                // finally still closes the socket.
                try {
                    DataOutputStream sender = new DataOutputStream(client.getOutputStream());
                    sender.writeUTF("/end");
                    addMessage("/end",true);
                } catch (IOException err) {
                    setError("Last Message Sending la error", err);
                } finally {
                    destroyAllObjects();
                }
            }
        }

        // Sends the current text of the input field, once per tap.
        private class Send implements Runnable {
            private DataOutputStream sender;

            @Override
            public void run() {
                try {
                    sender = new DataOutputStream(client.getOutputStream());
                } catch (IOException err) {
                    setError("Sender create kartana error", err);
                }
                try {
                    // Does nothing once status is false, so taps after the session ended or failed
                    // send nothing.
                    if (status) {
                        EditText txtV = findViewById(R.id.client_msg);
                        String msg = txtV.getText().toString().trim();
                        // Empty or whitespace-only input is not sent. The field is cleared on the
                        // UI thread before the write.
                        if (msg.length() != 0) {
                            runOnUiThread(() -> txtV.setText(""));
                            sender.writeUTF(msg);
                            sender.flush();
                            addMessage(msg, true);
                        }
                        // Typing a stop word ends the session on this side: status goes false with
                        // errMsg null, so the receive loop leaves quietly at its next check.
                        if (msg.contentEquals("/stop") || msg.contentEquals("/end")) {
                            errMsg = null;
                            status = false;
                        }
                    }
                } catch (IOException err) {
                    setError("Sending la error", err);
                }
            }
        }

    }

}
