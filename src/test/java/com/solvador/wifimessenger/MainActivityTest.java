/*
 * Checks MainActivity's help button and menu, its share action and its back confirmation under
 * Robolectric. JUnit creates a new test instance for each test, so each test gets its own freshly
 * set-up activity from the field initializer.
 */
package com.solvador.wifimessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void helpAndMenuStartHowToUseWhichShowsTheInstructions() {
        activity.findViewById(R.id.help).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // intent the menu click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HowToUseActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.how_to_use);
        assertEquals(HowToUseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The activity is built from the recorded intent. The check looks for words the
        // instructions must mention, and the assertion message prints the whole text if it fails.
        HowToUseActivity howTo = Robolectric.buildActivity(HowToUseActivity.class, started).setup().get();
        String text = ((TextView) howTo.findViewById(R.id.how_to_use_text)).getText().toString();
        assertTrue(text, text.contains("hotspot") && text.contains("/end"));
    }

    @Test
    public void shareSendsTheLinkThroughAChooser() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT. That intent must be plain
        // text whose body holds the app's store listing id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.solvador.wifimessenger"));
    }

    @Test
    public void backAsksThenLeavesTheApp() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back does not leave at once. It shows this confirmation, and the positive button
        // finishes the activity once the main looper runs the click's work.
        assertEquals("Are You Sure? Close This Window?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

}
