/*
 * Plays stations through MainActivity's real player and checks what the user and the system see.
 * This covers the title, the saved station prefs, row colours, the notification and its stop
 * action, and HLS handling. It also covers store links for app entries, error toasts, the
 * play/pause button with a recording running, and pausing during a ringing call. Services run only
 * through runServices, so the notification exists only after that call.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.telnoria.radio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTestBase {

    @Test
    public void tappingAStationPlaysItAndShowsTheNotification() throws Exception {
        MainActivity main = launch();
        play(main, "Newroz FM");
        assertEquals("Newroz FM", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        // play waits for the pause icon, so these prefs are read while the station plays.
        assertEquals("https://radio-data.example/media/tone.mp3", Prefs.getString(app, "station_url"));
        assertEquals("https://radio-data.example/logos/blue.png", Prefs.getString(app, "station_logo"));
        // A plain mp3 stream has no manifest, unlike the HLS case.
        assertNull(main.getPlayer().getCurrentManifest());
        // cell lays each row out first, so its background reflects the playing state.
        assertEquals(app.getColor(R.color.item_playing), ((ColorDrawable) cell(main, "Newroz FM").getBackground()).getColor());
        assertEquals(app.getColor(R.color.item_day), ((ColorDrawable) cell(main, "City Talk").getBackground()).getColor());
        runServices();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Newroz FM", notification.extras.getString(Notification.EXTRA_TEXT));

        // the notification's stop action stops playback, recording and the service
        Prefs.putBoolean(app, "record_is_running", true);
        // Sending the first action's PendingIntent and then running services must idle the player,
        // clear record_is_running and stop NotificationService.
        notification.actions[0].actionIntent.send();
        runServices();
        assertTrue(waitFor(() -> main.getPlayer().getPlaybackState() == Player.STATE_IDLE));
        assertFalse(Prefs.getBoolean(app, "record_is_running"));
        assertNull(service(NotificationService.class));
        assertEquals(R.drawable.ic_play, art(main.findViewById(R.id.btn_play_pause)));
    }

    @Test
    public void hlsUrlsPlayThroughAnHlsSource() throws Exception {
        MainActivity main = launch();
        play(main, "Stran Live");
        // An HlsManifest shows that the url went through an HLS media source.
        assertTrue(main.getPlayer().getCurrentManifest() instanceof HlsManifest);
    }

    @Test
    public void appEntriesOpenTheirStoreListing() {
        MainActivity main = launch();
        cell(main, "Radio Player App").performClick();
        // An app entry opens a market link for its package id instead of playing.
        assertEquals("market://details?id=com.example.radioplayer", lastStarted(main).getDataString());
    }

    @Test
    public void playerErrorsToastOfflineOrNoNetwork() throws Exception {
        // Removing the served tone.wav makes Radio Zagros fail, which must toast the offline
        // message and leave the play icon.
        serve("media/tone.wav", null);
        MainActivity main = launch();
        cell(main, "Radio Zagros").performClick();
        assertTrue(waitFor(() -> app.getString(R.string.radio_offline_message).equals(lastToast())));
        assertEquals(R.drawable.ic_play, art(main.findViewById(R.id.btn_play_pause)));

        // Counted so the next check can prove that exactly one new toast appears.
        int toasts = ShadowToast.shownToastCount();
        cell(main, "dilan radio").performClick();
        // Dropping the active network after the tap turns the same failure into the no-network
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(waitFor(() -> app.getString(R.string.no_network_connection_toast).equals(lastToast())));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        cell(main, "City Talk").performClick();
        // While offline, another tap toasts at once and the title stays on dilan radio, so the
        // station is not switched.
        assertEquals(app.getString(R.string.no_network_connection_message), lastToast());
        assertEquals("dilan radio", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void playPauseButtonTogglesAndAsksBeforeStoppingARecording() throws Exception {
        MainActivity main = launch();
        play(main, "Radio Zagros");
        click(main, R.id.btn_play_pause);
        // The tap pauses by clearing playWhenReady, so a second tap resumes the same stream.
        assertFalse(main.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, art(main.findViewById(R.id.btn_play_pause)));
        click(main, R.id.btn_play_pause);
        assertTrue(main.getPlayer().getPlayWhenReady());

        play(main, "dilan radio");
        Prefs.putBoolean(app, "record_is_running", true);
        // With a recording running the tap only asks; confirming pauses playback, clears the flag
        // and stops RecordService.
        click(main, R.id.btn_play_pause);
        assertTrue(main.getPlayer().getPlayWhenReady());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(main.getPlayer().getPlayWhenReady());
        assertFalse(Prefs.getBoolean(app, "record_is_running"));
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ringingPausesAndIdleResumes() throws Exception {
        MainActivity main = launch();
        // Launch asks for READ_PHONE_STATE under request code 101; calling
        // onRequestPermissionsResult directly grants it.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        play(main, "Radio Zagros");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback and shows the play icon; going back to idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(main.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, art(main.findViewById(R.id.btn_play_pause)));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(main.getPlayer().getPlayWhenReady());
    }
}
