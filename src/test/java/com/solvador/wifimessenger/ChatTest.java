package com.solvador.wifimessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvador.wifimessenger.history.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The peer is a plain socket on 127.0.0.1 port 8100; the client finds it through src/test/resources/arp. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final int PORT = 8100;

    /** Runs the main looper until the condition holds, failing after 30 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static ServerSocket listen() throws IOException {
        ServerSocket listener = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(30000);
        return listener;
    }

    private static String text(LinearLayout list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    /** Receives, sends, ignores an empty Send, ends with "/end" from the peer, and checks the stored chat. */
    private static void chat(Activity activity, Socket peer, int listId, int msgId, int sendId) throws Exception {
        peer.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        LinearLayout list = activity.findViewById(listId);
        EditText msg = activity.findViewById(msgId);
        TextView send = activity.findViewById(sendId);
        waitFor(() -> send.isEnabled() && send.hasOnClickListeners());

        out.writeUTF("hello");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("hello", text(list, 0, R.id.receive_msg));

        msg.setText("hi");
        send.performClick();
        assertEquals("hi", in.readUTF());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("hi", text(list, 1, R.id.send_msg));

        send.performClick();
        Thread.sleep(200);
        out.writeUTF("/end");
        assertEquals("/end", in.readUTF());
        waitFor(() -> !send.isEnabled());
        assertEquals(-1, in.read());

        DatabaseHandler DB = new DatabaseHandler(activity);
        try (Cursor chats = DB.getMainTableData()) {
            assertTrue(chats.moveToFirst());
            assertEquals(1, chats.getCount());
            ArrayList<String> stored = new ArrayList<>();
            try (Cursor messages = DB.getChatData(chats.getString(0))) {
                while (messages.moveToNext()) stored.add(messages.getString(0) + " " + messages.getString(2));
            }
            assertEquals("[hello 1, hi 0, /end 1, /end 0]", stored.toString());
        }
    }

    @Test
    public void chatAsServer() throws Exception {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        Socket peer = null;
        for (int tries = 0; peer == null; tries++) {
            try {
                peer = new Socket(InetAddress.getLoopbackAddress(), PORT);
            } catch (IOException notListeningYet) {
                assertTrue("server never listened", tries < 300);
                Thread.sleep(100);
            }
        }
        try (Socket s = peer) {
            chat(activity, s, R.id.server_linear_layout, R.id.server_msg, R.id.server_send_btn);
        }
    }

    @Test
    public void chatAsClient() throws Exception {
        try (ServerSocket listener = listen()) {
            ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
            try (Socket peer = listener.accept()) {
                chat(activity, peer, R.id.client_linear_layout, R.id.client_msg, R.id.client_send_btn);
            }
        }
    }

    @Test
    public void clientWithoutServerShowsTheErrorAndCloses() throws Exception {
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Server is not available",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheChatWithEnd() throws Exception {
        try (ServerSocket listener = listen()) {
            ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
            TextView send = activity.findViewById(R.id.client_send_btn);
            try (Socket peer = listener.accept()) {
                waitFor(send::isEnabled);
                activity.onBackPressed();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                peer.setSoTimeout(30000);
                assertEquals("/end", new DataInputStream(peer.getInputStream()).readUTF());
                assertEquals(MainActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            waitFor(() -> !send.isEnabled());
        }
    }

}
