/*
 * Seeds two stored chats, then checks MainActivity's history list, opening one chat in
 * HistoryActivity, deleting one chat with a long press, and deleting all chats from the menu.
 * Because insertMsg files each message under the newest history row, the order of calls in
 * storeTwoChats decides ownership: "hi" and "hello" belong to the first chat and "other chat" to
 * the second.
 */
package com.solvador.wifimessenger.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.wifimessenger.MainActivity;
import com.solvador.wifimessenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private DatabaseHandler DB;
    private MainActivity activity;

    @Before
    public void storeTwoChats() {
        // The handler opens the same named database file that the app's activities read.
        DB = new DatabaseHandler(RuntimeEnvironment.getApplication());
        DB.newHistory();
        // Type "0" marks a sent message and "1" a received one, as HistoryActivity draws them.
        DB.insertMsg("hi", "10:00 AM", "0");
        DB.insertMsg("hello", "10:01 AM", "1");
        DB.newHistory();
        DB.insertMsg("other chat", "11:00 AM", "0");
        // The activity is built after seeding, so its list shows both chats.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Button historyButton(MainActivity main, int index) {
        LinearLayout list = main.findViewById(R.id.history_Linearlayout);
        // Each list child holds one chat's button under the id history_title.
        return list.getChildAt(index).findViewById(R.id.history_title);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int count(Cursor cursor) {
        // The cursor is closed after counting, so no cursor stays open past the assertion.
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    @Test
    public void mainScreenListsEveryChat() {
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.history_Linearlayout)).getChildCount());
        // Row 1 is the second chat. Its label is "On : " followed by the newHistory date, which
        // the regex checks as two digits, slash, two digits, slash, four digits, then the time.
        assertTrue(historyButton(activity, 1).getText().toString().matches("On : \\d\\d/\\d\\d/\\d{4} .+"));
    }

    @Test
    public void tapOpensThatChatOnly() {
        // Row 0 is the first chat, so its history screen must show exactly its two messages: hi as
        // a sent bubble, then hello as a received one.
        historyButton(activity, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, started).setup().get();
        LinearLayout messages = history.findViewById(R.id.history_linear_layout);
        assertEquals(2, messages.getChildCount());
        assertEquals("hi", text(messages.getChildAt(0), R.id.send_msg));
        assertEquals("10:00 AM", text(messages.getChildAt(0), R.id.send_time));
        assertEquals("hello", text(messages.getChildAt(1), R.id.receive_msg));
        assertEquals("10:01 AM", text(messages.getChildAt(1), R.id.receive_time));
    }

    @Test
    public void longPressDeletesOneChatAndItsMessages() {
        historyButton(activity, 0).performClick();
        // Tapping first records the id this row opens. Reading the intent also consumes it, so the
        // later getNextStartedActivity call returns the restart instead.
        String deletedId = shadowOf(activity).getNextStartedActivity().getStringExtra("id");
        historyButton(activity, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click's work runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The deleted chat's messages must be gone, not just its history row.
        assertEquals(0, count(DB.getChatData(deletedId)));
        // After a delete, the main screen starts a new MainActivity. Building from that intent
        // shows one row left, and that chat still has its single message.
        MainActivity reloaded = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(1, ((LinearLayout) reloaded.findViewById(R.id.history_Linearlayout)).getChildCount());
        historyButton(reloaded, 0).performClick();
        String keptId = shadowOf(reloaded).getNextStartedActivity().getStringExtra("id");
        assertEquals(1, count(DB.getChatData(keptId)));
    }

    @Test
    public void menuDeletesAllChats() {
        shadowOf(activity).clickMenuItem(R.id.deleteAll);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming is expected to clear both tables; this test counts only history rows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(DB.getMainTableData()));
    }

}
