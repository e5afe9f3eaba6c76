/*
 * Runs the server and client chat screens against a real loopback socket, with the test playing
 * the other side by hand. Uncaught exceptions from any thread are collected between @Before and
 * @After, so a crash on the app's network thread fails the test that caused it. waitFor pumps the
 * paused main looper while polling, because work the app posts from background threads reaches the
 * views only when that looper is idled. chat is the shared conversation script; the remaining
 * tests cover a missing server and leaving with back at each stage.
 */
package com.solvador.wifimessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvador.wifimessenger.history.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The peer is a plain socket on 127.0.0.1 port 8100; the client finds it through src/test/resources/arp. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final int PORT = 8100;
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * This list is synchronized because background threads add to it while the test thread reads
     * it.
     */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void catchCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noThreadCrashed() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // Comparing the list's text to "[]" puts the crashes themselves in the failure message.
        assertEquals("[]", crashes.toString());
    }

    /** Runs the main looper until the condition holds, failing after 30 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs every task posted to the main looper so far, including view updates
            // posted by the app's socket threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true at
            // the last moment still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static ServerSocket listen() throws IOException {
        // The listener has a backlog of 1 and binds to loopback only. The accept timeout keeps a
        // client that never connects from hanging the test.
        ServerSocket listener = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(30000);
        return listener;
    }

    /** True while something listens on the port: a plain socket can't bind it then, and binding it stops no listener. */
    private static boolean listening() {
        try (Socket probe = new Socket()) {
            // Address reuse lets the probe bind despite connections from earlier tests lingering
            // in TIME_WAIT, so only a live listener makes the bind fail.
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress(PORT));
            return false;
        } catch (IOException inUse) {
            return true;
        }
    }

    /** Presses back and confirms; returns the Confirm dialog. */
    private static Dialog confirmBack(Activity activity) {
        activity.onBackPressed();
        // The newest dialog is taken to be the confirmation that back opened.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so idling is needed before the activity has
        // reacted.
        shadowOf(Looper.getMainLooper()).idle();
        return confirm;
    }

    private static String text(LinearLayout list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    /** Receives, sends, ignores an empty Send, ends with "/end" from the peer, and checks the stored chat. */
    private static void chat(Activity activity, Socket peer, int listId, int msgId, int sendId) throws Exception {
        // Without a timeout, a readUTF that the app never answers would block forever.
        peer.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        LinearLayout list = activity.findViewById(listId);
        EditText msg = activity.findViewById(msgId);
        TextView send = activity.findViewById(sendId);
        // The button becomes usable only once the connection is up, so nothing is sent before
        // then.
        waitFor(() -> send.isEnabled() && send.hasOnClickListeners());

        // Both sides use writeUTF/readUTF framing: a two-byte length followed by modified UTF-8.
        out.writeUTF("hello");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("hello", text(list, 0, R.id.receive_msg));

        msg.setText("hi");
        send.performClick();
        assertEquals("hi", in.readUTF());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("hi", text(list, 1, R.id.send_msg));

        // This second click has empty text. The expected stored list holds no empty message, and
        // the peer's next read must be "/end", which proves nothing was sent. The sleep gives a
        // wrongly sent message time to arrive first.
        send.performClick();
        Thread.sleep(200);
        out.writeUTF("/end");
        // The app answers the peer's "/end" with an "/end" of its own.
        assertEquals("/end", in.readUTF());
        waitFor(() -> !send.isEnabled());
        // read returning -1 shows that the app closed its end of the socket after ending the chat.
        assertEquals(-1, in.read());

        DatabaseHandler DB = new DatabaseHandler(activity);
        try (Cursor chats = DB.getMainTableData()) {
            assertTrue(chats.moveToFirst());
            assertEquals(1, chats.getCount());
            ArrayList<String> stored = new ArrayList<>();
            try (Cursor messages = DB.getChatData(chats.getString(0))) {
                while (messages.moveToNext()) stored.add(messages.getString(0) + " " + messages.getString(2));
            }
            // One chat produced exactly one history row. Its messages are, in order: received
            // hello (type 1), sent hi (type 0), the peer's /end (type 1) and the app's /end (type
            // 0).
            assertEquals("[hello 1, hi 0, /end 1, /end 0]", stored.toString());
        }
    }

    @Test
    public void chatAsServer() throws Exception {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        Socket peer = null;
        // The loop allows up to 300 tries at 100 ms apart, about 30 seconds, for the server screen
        // to start listening.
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
        // The listener exists before the client screen starts, so the client's first connection
        // attempt can succeed.
        try (ServerSocket listener = listen()) {
            ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
            try (Socket peer = listener.accept()) {
                chat(activity, peer, R.id.client_linear_layout, R.id.client_msg, R.id.client_send_btn);
            }
        }
    }

    @Test
    public void clientWithoutServerShowsTheErrorAndCloses() throws Exception {
        // With nothing listening on the port, the client's connection fails and the app shows this
        // error dialog.
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Server is not available",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the error dialog's positive button closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheChatWithEnd() throws Exception {
        try (ServerSocket listener = listen()) {
            ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
            TextView send = activity.findViewById(R.id.client_send_btn);
            Dialog confirm;
            try (Socket peer = listener.accept()) {
                // Waiting for the enabled button ensures back is pressed on a connected chat.
                waitFor(send::isEnabled);
                confirm = confirmBack(activity);
                peer.setSoTimeout(30000);
                // Leaving a connected chat sends "/end" to the peer and starts MainActivity.
                assertEquals("/end", new DataInputStream(peer.getInputStream()).readUTF());
                assertEquals(MainActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            // The peer socket closes at the end of the try block, and the screen must notice by
            // disabling its send button.
            waitFor(() -> !send.isEnabled());
            // No new dialog, such as a lost-connection error, may appear after the screen was
            // left, so the confirmation is still the latest one.
            assertSame("no dialog on the closed screen", confirm, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void backWhileConnectingStopsTheClient() throws Exception {
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        // The test waits for the toast ending in "(4)" so that back is pressed while the client is
        // still trying to connect.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("(4)"));
        Dialog confirm = confirmBack(activity);
        try (ServerSocket listener = listen()) {
            // A client still retrying would connect within these five seconds, so the accept
            // timing out proves that it stopped.
            listener.setSoTimeout(5000);
            assertThrows("connected after leaving", SocketTimeoutException.class, listener::accept);
        }
        // Idling runs anything the stopped client posted, so a late dialog would show up in the
        // check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("no dialog on the closed screen", confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backBeforeAClientConnectsFreesThePort() throws Exception {
        ActivityController<ServerActivity> server = Robolectric.buildActivity(ServerActivity.class).setup();
        // Waiting here ensures the server has bound the port before back is pressed.
        waitFor(ChatTest::listening);
        Dialog confirm = confirmBack(server.get());
        // The full teardown runs after back is confirmed. The port must be free once destroy
        // returns.
        server.pause().stop().destroy();
        assertFalse("still listening", listening());
        // The sleep gives a background thread time to post anything late, and the idle that
        // follows runs it before the dialog check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("no dialog on the closed screen", confirm, ShadowDialog.getLatestDialog());
    }

}
