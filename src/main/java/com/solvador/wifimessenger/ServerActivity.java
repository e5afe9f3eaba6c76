/*
 * Runs the hosting side of the two-device chat. A Server runnable on its own thread opens a
 * ServerSocket on port 8100 and blocks until one peer connects. From then on there is one Receive
 * thread reading UTF strings, plus a new Send thread for each tap of the send button. The threads
 * share the Server's sockets, status flag and errMsg, and every message shown is stored through
 * DatabaseHandler after newHistory opens a chat. Only one connection is accepted per activity, and
 * ending the chat closes both the peer socket and the listening socket.
 */
package com.solvador.wifimessenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class ServerActivity extends AppCompatActivity {
    private Server server;
    DatabaseHandler DB;

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. On Yes, status is cleared and "/end" is written on
        // a separate thread, because socket writes are not allowed on the main thread. When no
        // peer has connected the write is skipped, and onDestroy later closes the listening
        // socket.
        runOnUiThread(() -> new AlertDialog.Builder(ServerActivity.this)
                .setTitle("Confirm")
                .setMessage("Are You Sure? Close This Window?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    server.status = false;
                    if (server.client != null) new Thread(() -> {
                        try {
                            DataOutputStream sender = new DataOutputStream(server.client.getOutputStream());
                            sender.writeUTF("/end");
                        } catch (IOException err) {
                            server.setError("Last Message Sending la error", err);
                        }
                    }).start();
                    finish();
                    startActivity(new Intent(ServerActivity.this, MainActivity.class));
                })
                .show()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        DB = new DatabaseHandler(ServerActivity.this);

        // accept blocks, so the server runs on a background thread.
        server = new Server();
        new Thread(server).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (server.server != null) server.server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void runToast(String msg, int length) {
        runOnUiThread(() -> Toast.makeText(ServerActivity.this, msg, length).show());
    }

    /**
     * Returns 12-hour time such as "09:30 PM", or "00:00 AM" if formatting fails. The same string
     * is both displayed and stored.
     */
    protected String getTime() {
        String time = "00:00 AM";
        try {
            time = LocalTime.now().format(DateTimeFormatter.ofPattern("hh:mm a"));
        } catch (Exception ignored) {}
        return time;
    }

    /**
     * Posts a one-button dialog to the UI thread, skipped while the window is closing.
     */
    protected void runAlertDialog(String title, String msg, String btnName) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(ServerActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnName, null)
                .show();
        });
    }

    @SuppressLint({"InflateParams", "NotifyDataSetChanged"})
    private class Server implements Runnable {
        private Socket client;
        private ServerSocket server;
        // Same port that ClientActivity connects to.
        private final static int PORT = 8100;
        private boolean status;
        private String errMsg;
        private LinearLayout msg_linearLayout;
        private ScrollView msg_scrollView;

        @Override
        public void run() {
            try {
                runToast("Waiting For Client To Connect...", Toast.LENGTH_SHORT);
                // If binding the port fails, status stays false and run only shows the error.
                server = new ServerSocket(PORT);
                // Only the first peer is taken; accept is never called again for this activity.
                client = server.accept(); //blocked mode
                runAlertDialog("Client Connected Successfully", "You Can Start Chatting Now", "Ok");
                status = true;
            } catch (IOException err) {
                setError("ServerSocket Connection la error", err);
            }

            // newHistory is queued on the UI thread before the Receive thread starts, so it runs
            // ahead of any message insert.
            if (status) {
                runOnUiThread(() -> {
                    DB.newHistory();
                    findViewById(R.id.server_send_btn).setEnabled(true);
                });

                new Thread(new Receive()).start();
                findViewById(R.id.server_send_btn).setOnClickListener(v -> new Thread(new Send()).start());
            } else {
                // A failed start leaves this window open behind a plain error dialog.
                runAlertDialog("Error", errMsg, "Ok");
            }

        }

        // Adds a bubble on the UI thread and stores it with the displayed timestamp: chat_type "0"
        // for sent, "1" for received.
        protected void addMessage(String msg, boolean sent) {
            runOnUiThread(() -> {
                msg_linearLayout = findViewById(R.id.server_linear_layout);
                msg_scrollView = findViewById(R.id.server_scroll_view);

                TextView msgTV, timeTV;
                LinearLayout layout;
                String chat_type;

                if (sent) {
                    layout = (LinearLayout) LayoutInflater.from(ServerActivity.this).inflate(R.layout.send_layout, null);
                    msgTV = layout.findViewById(R.id.send_msg);
                    timeTV = layout.findViewById(R.id.send_time);
                    chat_type = "0";
                } else {
                    layout = (LinearLayout) LayoutInflater.from(ServerActivity.this).inflate(R.layout.receive_layout, null);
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
        // message, joined by " .. ". Clearing status makes the receive loop and later sends stop.
        private void setError(String s, Exception err) {
            errMsg = s + ": " + err.toString() + " .. " + err.getMessage() + " .. " + err.getLocalizedMessage();
            status = false;
        }

        // Closes the peer socket and then the listening socket. If the first close throws, the
        // second is skipped and the error is shown instead.
        private void destroyAllObjects() {
            try {
                client.close();
                server.close();
                runAlertDialog("Message", "Connection Destroyed", "Ok");
                runOnUiThread(() -> findViewById(R.id.server_send_btn).setEnabled(false));
            } catch (IOException e) {
                e.printStackTrace();
                runAlertDialog("Error", "at destroyAllObjects : " + e.toString(), "Ok");
            }
        }

        // Reads messages until the session ends, then sends a closing "/end" and tears both
        // sockets down.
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
                            // The stop words are checked before the next read, so a received
                            // "/stop" or "/end" is shown and saved first. The loop then ends with
                            // errMsg null, so no dialog appears.
                            if (msg.contentEquals("/stop") || msg.contentEquals("/end")) {
                                errMsg = null;
                                status = false;
                                run = false;
                                break;
                            }
                            // A failed read goes to setError; the next pass sees status false,
                            // shows errMsg and exits.
                            msg = receiver.readUTF();
                            addMessage(msg, false);
                        } else {
                            if (errMsg != null) {
                                runAlertDialog("Error", errMsg, "OK");
                            }
                            break;
                        }
                    } catch (IOException err) {
                        setError("Receiving la error", err);
                    }
                }
                // Always sends "/end" to the peer and logs it as sent before teardown. finally
                // ensures destroyAllObjects runs even if that write fails.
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
                    // Send failures on this side are reported right away with a dialog titled
                    // "Error S".
                    runAlertDialog("Error S", errMsg, "OK");
                }
                try {
                    // Does nothing once the session has ended or failed.
                    if (status) {
                        EditText txtV = findViewById(R.id.server_msg);
                        String msg = txtV.getText().toString().trim();
                        // Input that is blank after trimming is not sent.
                        if (msg.length() != 0) {
                            runOnUiThread(() -> txtV.setText(""));
                            sender.writeUTF(msg);
                            sender.flush();
                            addMessage(msg, true);
                        }
                        // Typing a stop word sends it, then marks the session ended with no error,
                        // so the receive loop exits quietly at its next check.
                        if (msg.contentEquals("/stop") || msg.contentEquals("/end")) {
                            errMsg = null;
                            status = false;
                        }
                    }
                } catch (IOException err) {
                    setError("Sending la error", err);
                    runAlertDialog("Error S", errMsg, "OK");
                }

            }

        }

    }

}
