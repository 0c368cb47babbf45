/*
 * Checks WelcomeActivity, which saves the served settings into Prefs and then opens MainActivity.
 * A force_update of 1004 shows a dialog: its positive button opens the store page and finishes,
 * and its negative button only finishes. Another value, a failed fetch and a recreate before
 * loading each lead to MainActivity, the recreate case exactly once. Missing keys take defaults,
 * and a failed fetch keeps earlier prefs.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

public class WelcomeActivityTest extends AppTestBase {

    @Test
    public void settingsGoToPrefsAndMainActivityOpens() {
        MainActivity main = launch();
        assertEquals(3, Prefs.getInt(app, "interstitial_count"));
        assertEquals(1, Prefs.getInt(app, "radio_click_enable"));
        assertEquals("admob-banner", Prefs.getString(app, "admob_banner"));
        // Ad rows appear as [ad] in shown(); without them the seven stations remain.
        assertEquals(7, shown(main).stream().filter(n -> !n.equals("[ad]")).count());
    }

    private WelcomeActivity welcome() {
        // Keeps the earlier dialog so one left by a previous call is not taken as this activity's;
        // the wait ends when this screen finishes or a newer dialog appears.
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> welcome.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != earlier);
        return welcome;
    }

    @Test
    public void forceUpdateInAnyCaseBlocksEntry() throws Exception {
        settings("\"force_update\": \"1004\"");
        WelcomeActivity welcome = welcome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(welcome).getNextStartedActivity();
        assertEquals("market://details?id=com.telnoria.radio", store.getDataString());
        assertTrue(welcome.isFinishing());

        WelcomeActivity second = welcome();
        // The negative button finishes the second screen and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(null, shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void otherForceUpdateValuesOpenMainActivity() throws Exception {
        // 10045 is not taken as a forced update, so MainActivity opens directly.
        settings("\"force_update\": \"10045\"");
        WelcomeActivity welcome = welcome();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreenRecreatedBeforeTheSettingsLoadOpensMainActivityOnce() {
        // The paused executor holds the settings load until runAll, so the recreate happens before
        // the load finishes; exactly one MainActivity start must follow.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.buildActivity(WelcomeActivity.class).setup().recreate();
        background.runAll();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingKeysTakeDefaults() throws Exception {
        // Settings with only ad_type: the other keys fall back to 3, 2 and fan-native.
        serve("config/Ku_logo.json", "{\"ad_type\": 1}");
        welcome();
        assertEquals(1, Prefs.getInt(app, "ad_type"));
        assertEquals(3, Prefs.getInt(app, "interstitial_count"));
        assertEquals(2, Prefs.getInt(app, "banner_position"));
        assertEquals("fan-native", Prefs.getString(app, "fan_native"));
    }

    @Test
    public void failedFetchKeepsEarlierPrefsAndOpensMain() throws Exception {
        // A failed fetch leaves the earlier 7 in place and still opens MainActivity.
        Prefs.putInt(app, "interstitial_count", 7);
        serve("config/Ku_logo.json", null);
        WelcomeActivity welcome = welcome();
        assertEquals(7, Prefs.getInt(app, "interstitial_count"));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
