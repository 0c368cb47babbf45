/*
 * Checks recording of the playing stream through MainActivity and RecordService. Pressing record
 * with nothing playing only shows a toast. While a station plays, the name dialog refuses an empty
 * name and starts nothing; a real name turns the icon red, sets the record_is_running pref and
 * creates a MediaStore audio row. A second start releases the earlier MediaRecorder, a click stops
 * everything, and a recording ends on its own near sixty minutes. The Records category lists saved
 * files once reading storage is granted.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.telnoria.radio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class RecordTest extends AppTestBase {

    /**
     * Grants both permissions before launching, then starts a station, because record is refused
     * with a toast while nothing plays.
     */
    private MainActivity playing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        play(main, "Radio Zagros");
        return main;
    }

    private void record(MainActivity main, String name) {
        click(main, R.id.layout_record);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the caller's assertions see its effects.
        idle();
    }

    @Test
    public void recordingGoesIntoMediaStoreUntilStopped() throws Exception {
        MainActivity main = launch();
        click(main, R.id.layout_record);
        assertEquals(app.getString(R.string.main_activity_before_start_recording_toast), lastToast());
        main = playing();
        runServices();

        record(main, "");
        assertEquals(app.getString(R.string.main_activity_enter_record_name), lastToast());
        // An empty name leaves the started-service queue empty and the record icon white.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(R.drawable.ic_record_white, art(main.findViewById(R.id.img_record)));

        record(main, "Morning Show");
        assertEquals(R.drawable.ic_record_red, art(main.findViewById(R.id.img_record)));
        assertTrue(Prefs.getBoolean(app, "record_is_running"));
        runServices();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.RELATIVE_PATH}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The typed name gets .mp3 appended and the row is filed under Music/PURecord/.
            assertEquals("Morning Show.mp3", cursor.getString(0));
            assertEquals("Music/PURecord/", cursor.getString(1));
        }
        // a second start saves and releases the running recorder
        MediaRecorder first = ((RecordService) service(RecordService.class)).recorder;
        // Called directly, without the dialog, while the first recording still runs.
        main.startRecording(60, "Evening Show");
        runServices();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        click(main, R.id.layout_record);
        assertEquals(app.getString(R.string.stop_recording_toast), lastToast());
        assertEquals(R.drawable.ic_record_white, art(main.findViewById(R.id.img_record)));
        assertFalse(Prefs.getBoolean(app, "record_is_running"));
        runServices();
        // Stopping also ends RecordService once services have run.
        assertNull(service(RecordService.class));
    }

    @Test
    public void recordingEndsAfterSixtyMinutes() throws Exception {
        MainActivity main = playing();
        record(main, "Long Show");
        runServices();
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES);
        assertTrue(Prefs.getBoolean(app, "record_is_running"));
        // The recording is still running 59 minutes in. After 61 seconds more (60 min 1 s in
        // total) the pref clears, the icon turns white and the maximum-time toast shows, so the
        // limit falls inside that window.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(Prefs.getBoolean(app, "record_is_running"));
        assertEquals(R.drawable.ic_record_white, art(main.findViewById(R.id.img_record)));
        assertEquals(app.getString(R.string.main_activity_maximum_time_toast), lastToast());
    }

    /**
     * Inserts a MediaStore audio row directly, as a saved recording would appear.
     */
    private Uri addRecord(String name, String folder) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, folder);
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void recordsAreListedAfterTheStoragePermissionAndPlay() throws Exception {
        Uri show = addRecord("Morning Show.mp3", "Music/PURecord/");
        // Only this row gets audio bytes, copied from the served tone, because it is the one
        // played at the end.
        try (OutputStream out = app.getContentResolver().openOutputStream(show)) {
            out.write(Files.readAllBytes(served.resolve("media/tone.wav")));
        }
        addRecord("clip.wav", "Music/PURecord/");
        addRecord("Elsewhere.mp3", "Music/Other/");
        MainActivity main = launch();
        pick(main, R.id.img_category, "- Records");
        // Choosing Records asks to read storage with request code 102; the grant is delivered by
        // calling onRequestPermissionsResult by hand.
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The list fills later, so waitFor polls until both records appear.
        assertTrue(waitFor(() -> stations(main).size() == 2));
        // Elsewhere.mp3, under Music/Other/, is left out; .mp3 is cut from the name, but clip.wav
        // keeps its extension.
        assertEquals(Arrays.asList("Morning Show", "clip.wav"), stations(main));
        play(main, "Morning Show");
        // Playing a record stores its content Uri as the station_url pref.
        assertEquals(show.toString(), Prefs.getString(app, "station_url"));
    }
}
