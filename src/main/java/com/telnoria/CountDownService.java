/*
 * Counts down a number of minutes given in the start intent, and once a minute broadcasts the
 * milliseconds left and stores the whole minutes left in Prefs. When the countdown ends it turns
 * the sleep timer off in MainActivity, zeroes the stored minutes, sends the stop action to
 * NotificationService, which halts playback and recording, and broadcasts a finished flag. Each
 * start command cancels and replaces the running timer, and destroying the service cancels it
 * without running the finish steps.
 */
package com.telnoria;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class CountDownService extends Service {

    /**
     * One Intent is reused for every broadcast, and each send overwrites the same two extras.
     */
    Intent broadcastIntent = new Intent("com.telnoria.countdown_br");

    int countdownMinutes;
    /**
     * At most one countdown runs at a time; this is null before the first start and after
     * onDestroy.
     */
    CountDownTimer timer = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BroadcastService", "Starting timer...");
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.i("BroadcastService", "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A restart with a null intent runs a zero-minute timer, whose onFinish resets the
            // stored state.
            if (intent == null)
                countdownMinutes = 0;
            else
                countdownMinutes = intent.getIntExtra("countdown_minutes", 0);

            // Without this cancel, a second start would leave the old countdown ticking and
            // finishing alongside the new one.
            if (timer != null)
                timer.cancel();

            // Minutes become milliseconds with a one-minute tick interval, so 30 minutes gives
            // 1,800,000 ms and about one onTick per minute.
            timer = new CountDownTimer(countdownMinutes * 60 * 1000, 1000 * 60) {
                public void onTick(long millisUntilFinished) {
                    try {
                        Log.i("BroadcastService", "Countdown seconds remaining: " + millisUntilFinished / 1000);
                        broadcastIntent.putExtra("countdown_remaining", millisUntilFinished);
                        broadcastIntent.putExtra("countdown_finished", false);
                        // Stored in whole minutes, truncated: with 1,739,000 ms left, that is 1739
                        // s, stored as 28.
                        Prefs.putInt(MyApplication.getAppContext(), "countdown_remaining", (int)(millisUntilFinished / 1000 / 60));
                        sendBroadcast(broadcastIntent);
                    } catch (Exception ignored) {
                        // Do nothing
                    }
                }

                public void onFinish() {
                    try {
                        Log.i("BroadcastService", "Timer finished");
                        MainActivity.setSleepTimerActive(false);
                        Prefs.putInt(MyApplication.getAppContext(), "countdown_remaining", 0);
                        Intent notice = new Intent(CountDownService.this, NotificationService.class);
                        notice.setAction("com.telnoria.action.stopforeground");
                        startService(notice);
                        broadcastIntent.putExtra("countdown_finished", true);
                        broadcastIntent.putExtra("countdown_remaining", 0);
                        sendBroadcast(broadcastIntent);
                    } catch (Exception ignored) {
                        // Do nothing
                    }
                }
            }.start();
        } catch (Exception ignored) {
            // Do nothing
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
