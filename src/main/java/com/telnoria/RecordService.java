/*
 * Records microphone audio to a file named in the start intent, and stops after the number of
 * minutes the intent gives. Below Android 10 the file goes to a PURecord folder on external
 * storage; from Android 10 on it is a MediaStore entry under Music/PURecord. A CountDownTimer,
 * started once recording begins, ends it: it clears the record_is_running preference, broadcasts a
 * finished flag and releases the recorder. onDestroy does the same except for the broadcast, for
 * example when NotificationService stops this service.
 */
package com.telnoria;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.telnoria.radio.R;

import java.io.File;
import java.io.IOException;

import unnamed.StorageUtils;

public class RecordService extends Service {

    Intent broadcastIntent = new Intent("com.telnoria.record_countdown_br");

    String fileName;
    int countdownMinutes;
    CountDownTimer timer = null;

    /**
     * Owned by this service; every path that ends a recording frees it through stopRecorder, which
     * leaves it null.
     */
    MediaRecorder recorder;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Prefs.putBoolean(this, "record_is_running", false);

        // Cancelled so that onFinish cannot run after the service is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        stopRecorder();

        super.onDestroy();
    }

    /**
     * Stops and releases the recorder. stop() throws when the recorder never started or recorded
     * nothing; it is released all the same.
     */
    private void stopRecorder() {
        if (recorder == null)
            return;
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
            // Nothing was recorded
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Declared outside the try block so the finally block can close it.
        ParcelFileDescriptor file = null;
        try {
            // With a null intent the countdown is 0, and start() runs onFinish at once, so the
            // recording that has just begun is stopped right away.
            if (intent == null) {
                countdownMinutes = 0;
                fileName = "Unknown";
            } else {
                countdownMinutes = intent.getIntExtra("record_countdown_minutes", 0);
                fileName = intent.getStringExtra("record_file_name");
            }

            // The previous countdown is cancelled before setup, so the time limit of an earlier
            // recording no longer applies.
            if (timer != null)
                timer.cancel();

            // 30 minutes gives 1,800,000 ms; the ticks do nothing, and only onFinish acts.
            timer = new CountDownTimer(countdownMinutes * 60 * 1000, 1000 * 60) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    try {
                        Prefs.putBoolean(RecordService.this, "record_is_running", false);

                        broadcastIntent.putExtra("record_countdown_finished", true);
                        sendBroadcast(broadcastIntent);

                        stopRecorder();
                    } catch (Exception ignored) {
                        // Do nothing
                    }
                }
            };

            if (StorageUtils.isStorageAvailable()) {
                // A recording that is still running is saved before the new one starts.
                stopRecorder();
                // MediaRecorder needs this order: audio source, then output format, then encoder
                // and output file, then prepare and start.
                recorder = new MediaRecorder();
                recorder.reset();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    File folder = Environment.getExternalStorageDirectory();
                    String outputDir = folder.getAbsolutePath() + "/PURecord/";

                    File output = new File(outputDir);
                    //noinspection ResultOfMethodCallIgnored
                    output.mkdir();

                    recorder.setOutputFile(outputDir + fileName + ".mp3");
                } else {
                    ContentValues values = new ContentValues(4);
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName + ".mp3");
                    // DATE_ADDED is counted in seconds, hence the division by 1000.
                    values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/PURecord/");

                    Uri audioUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    //noinspection ConstantConditions
                    file = getContentResolver().openFileDescriptor(audioUri, "w");

                    recorder.setOutputFile(file.getFileDescriptor());
                }

                recorder.prepare();
                recorder.start();

                // Started only after recording begins, so failed setup or missing storage never
                // runs onFinish.
                timer.start();
            } else {
                Toast.makeText(this, getString(R.string.storage_not_available_toast), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A setup failure releases the recorder and tells the user that nothing is recorded.
            stopRecorder();
            Prefs.putBoolean(this, "record_is_running", false);
            Toast.makeText(this, getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
        } finally {
            // Once prepared, the recorder holds its own copy of the descriptor.
            if (file != null)
                try {
                    file.close();
                } catch (IOException ignored) {
                    // Do nothing
                }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
