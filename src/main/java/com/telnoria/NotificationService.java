/*
 * Shows the playback notification and tears down playback and recording, depending on the action
 * of each start intent. The start action posts, on Android 12 and later, a standard notification
 * with a Stop button. On older releases it posts a foreground notification with a custom layout, a
 * close button, and the station name and logo, read from Prefs. The stop action comes from those
 * buttons and from CountDownService. It calls MainActivity to end playback, clears the recording
 * flag, stops RecordService and then stops this service.
 */
package com.telnoria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.telnoria.radio.R;
import com.squareup.picasso.Picasso;

import androidx.core.app.NotificationCompat;

public class NotificationService extends Service {

    Notification notification;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a missing intent, does nothing except return START_STICKY.
        if (intent != null && intent.getAction().equals("com.telnoria.action.startforeground")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                showChannelNotification();
            } else {
                // Android 11 and lower: foreground notification with a custom view
                showForegroundNotification();
            }
        } else if (intent != null && intent.getAction().equals("com.telnoria.action.stopforeground")) {
            // Stop radio
            if (MainActivity.isActivityResumed())
                MainActivity.stopPlayback();
            else
                MainActivity.releasePlayer();
            // Stop record
            Prefs.putBoolean(this, "record_is_running", false);
            // Stopping RecordService runs its onDestroy, which cancels its timer and releases the
            // recorder.
            stopService(new Intent(NotificationService.this, RecordService.class));

            // Passing true also removes the foreground notification.
            stopForeground(true);
            stopSelf();
        }
        // A restart by the system delivers a null intent, which both branches skip.
        return START_STICKY;
    }

    /**
     * Posts the notification with notify under id 2706. Tapping it opens MainActivity in a fresh
     * task, and Stop sends the stop action back to this service.
     */
    private void showChannelNotification() {
        Intent actIntent = new Intent(this, MainActivity.class);
        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Apps targeting Android 12 or later must give every PendingIntent a mutability flag. The
        // activity and service PendingIntents can share request code 0 because they are of
        // different kinds.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                actIntent, PendingIntent.FLAG_IMMUTABLE);

        // Stop intent
        Intent stopIntent = new Intent(this, NotificationService.class);
        stopIntent.setAction("com.telnoria.action.stopforeground");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,
                stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        // This channel id differs from the one in showForegroundNotification, so the two paths use
        // separate channels, one of high and one of default importance.
        String id = "notification_channel_187_12";
        String title = "Radio Kurdish";
        String message = Prefs.getString(MyApplication.getAppContext(), "station_name");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id)
                .setSmallIcon(R.drawable.ic_radio).setContentTitle(getString(R.string.app_name))
                .setContentText(message).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_radio, "Stop", stopPendingIntent);


        // Always true here, since onStartCommand calls this method only on Android 12 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    id, title, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            notificationChannel.setDescription("Listen to Kurdish Radios Online");
            notificationChannel.setSound(null, null);

            //Set up the notification notificationManager
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second channel.
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(2706 /* Request Code */, builder.build());
        }
    }

    /**
     * Fills the view_notification layout with the station name and logo, wires its close button to
     * the stop action, and runs the service in the foreground under id 101.
     */
    private void showForegroundNotification() {
        //Initialize View
        final RemoteViews nView = new RemoteViews(getPackageName(),
                R.layout.view_notification);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.telnoria.action.main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Close button stops the service
        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.telnoria.action.stopforeground");
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0,
                closeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nView.setOnClickPendingIntent(R.id.btn_close_noti, closePendingIntent);

        nView.setTextViewText(R.id.txt_name_noti, Prefs.getString(MyApplication.getAppContext(), "station_name"));

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "notification_channel_187";
            String channelName = "Radio Kurdish";
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            // Configure the notification channel.
            notificationChannel.setDescription("Listen to Kurdish Radios Online");
            notificationChannel.setSound(null, null);

            //Set up the notification notificationManager
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(this);
        }

        // The builder sets only the icon; the layout, flags and tap intent are assigned to fields
        // of the built object afterwards.
        notification = builder.setSmallIcon(R.drawable.ic_radio)
                .build();
        notification.contentView = nView;
        // This assignment replaces any flags the builder set.
        notification.flags = android.app.Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = pendingIntent;

        String path = Prefs.getString(MyApplication.getAppContext(), "station_logo");

        // A null path, an empty path or the literal text "null" falls back to the launcher icon.
        if (path != null && !path.equals("") && !path.equals("null")) {
            // Picasso loads the logo asynchronously, scales down only images larger than 96 px and
            // crops them to fill. It then sets the image and reposts notification 101, the id
            // passed to startForeground below.
            Picasso.get().load(path).resize(96, 96)
                    .onlyScaleDown().centerCrop().into(nView, R.id.img_logo_noti, 101, notification);
        } else {
            nView.setImageViewResource(R.id.img_logo_noti, R.mipmap.ic_launcher);
        }

        startForeground(101,
                notification);
    }
}
