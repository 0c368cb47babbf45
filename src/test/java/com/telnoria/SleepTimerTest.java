/*
 * Checks the sleep timer dialog opened from the clock icon. A preset or an accepted typed minute
 * count starts CountDownService with a countdown_minutes extra and turns the clock yellow. The
 * countdown_remaining pref then counts down, and at the end playback stops and the icons reset.
 * Typed values of 9, 301 or a non-number are refused. A running timer shows its remaining minutes
 * as hours and minutes, and switching it off stops the service and clears the pref.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.telnoria.radio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class SleepTimerTest extends AppTestBase {

    /**
     * Opens the timer through the clock icon and returns the newest dialog, which is the timer.
     */
    private Dialog openTimer(MainActivity main) {
        click(main, R.id.img_clock);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void chosenMinutesCountDownAndTheEndStopsPlayback() throws Exception {
        MainActivity main = launch();
        play(main, "Radio Zagros");
        runServices();
        Dialog dialog = openTimer(main);
        dialog.findViewById(R.id.rab10).performClick();
        // The 10-minute preset reads 00:09' in the dialog, though the service is sent 10 minutes
        // below.
        assertEquals("00:09'", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.sleep_timer_on_toast), lastToast());
        assertEquals(R.drawable.ic_clock_yellow, art(main.findViewById(R.id.img_clock)));
        assertEquals(10, shadowOf(app).peekNextStartedService().getIntExtra("countdown_minutes", 0));
        runServices();

        // 270 s is 4.5 minutes into the 10 and the pref reads 6, so it counts in whole minutes;
        // the next 6 minutes run past the end.
        ShadowLooper.idleMainLooper(270, TimeUnit.SECONDS);
        assertEquals(6, Prefs.getInt(app, "countdown_remaining"));
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        runServices();
        // At the end the player is idle, the clock and play icons are reset and the pref is 0.
        assertEquals(Player.STATE_IDLE, main.getPlayer().getPlaybackState());
        assertEquals(R.drawable.ic_clock, art(main.findViewById(R.id.img_clock)));
        assertEquals(R.drawable.ic_play, art(main.findViewById(R.id.btn_play_pause)));
        assertEquals(0, Prefs.getInt(app, "countdown_remaining"));
    }

    @Test
    public void typedMinutesOutside10To300AreRefused() {
        MainActivity main = launch();
        Dialog dialog = openTimer(main);
        // 9 is below the range, 301 is above it and abc is not a number; each keeps the dialog
        // open and shows the same toast.
        for (String typed : new String[]{"9", "301", "abc"}) {
            ((EditText) dialog.findViewById(R.id.edt_edit)).setText(typed);
            dialog.findViewById(R.id.btn_ok).performClick();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.sleep_timer_duration_toast), lastToast());
        }
        ((EditText) dialog.findViewById(R.id.edt_edit)).setText("300");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(300, shadowOf(app).getNextStartedService().getIntExtra("countdown_minutes", 0));
    }

    @Test
    public void runningTimerShowsItsTimeAndSwitchingOffStopsIt() {
        MainActivity main = launch();
        // Sets the static active flag and the pref directly, so the dialog shows a running timer
        // without the service being started.
        MainActivity.setSleepTimerActive(true);
        Prefs.putInt(app, "countdown_remaining", 7);
        Dialog dialog = openTimer(main);
        assertEquals("00:07'", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
        dialog.dismiss();
        Prefs.putInt(app, "countdown_remaining", 75);
        dialog = openTimer(main);
        // 75 minutes shows as 01:15', hours then minutes, just as 7 showed as 00:07'.
        assertEquals("01:15'", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());

        // Switching the toggle off before OK stops CountDownService, resets the clock icon and
        // zeroes the pref.
        dialog.findViewById(R.id.tog_timer).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.sleep_timer_off_toast), lastToast());
        assertEquals(CountDownService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_clock, art(main.findViewById(R.id.img_clock)));
        assertEquals(0, Prefs.getInt(app, "countdown_remaining"));
    }
}
