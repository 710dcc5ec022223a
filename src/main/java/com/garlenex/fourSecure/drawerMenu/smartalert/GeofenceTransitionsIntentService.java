/*
 * Turns geofence transition intents from Location Services into local notifications.
 * onHandleIntent runs on the IntentService worker thread and parses the event. When the event
 * reports an error, it only logs the error code. For an enter or exit transition it builds a
 * two-line message: a timestamp in the user's chosen date format, then a localized enter or exit
 * label with the triggering geofence's request id. It passes that message to sendNotification with
 * sound on. sendNotification uses a notification channel on API 26 and above and the compat
 * builder below that.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GeofenceTransitionsIntentService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Log tag for the error branch of onHandleIntent.
     */
    private String TAG = "GeofenceTransitionsIntentService";

    public GeofenceTransitionsIntentService() {
        // Name the worker thread after the class.
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Posts text as an expandable big-text notification, with sound and vibration only when
     * playSound is true.
     */
    public void sendNotification(String text, Boolean playSound) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        String CHANNEL_ID = "my_channel_02";
        // Casting milliseconds to int keeps only the low 32 bits, so each call gets a fresh id and
        // earlier notifications are not replaced, except for two posts in the same millisecond.
        int id = (int) System.currentTimeMillis();
        Notification.Builder builder;
        NotificationCompat.Builder builder2;
        // Notification channels exist only from API 26, so the two branches use different builders
        // and put sound and vibration in different places.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(text))
                    .setChannelId(CHANNEL_ID)
                    .setContentText(text);
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Configure the notification channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Sound, light colour and vibration go on the channel, not the notification. Android
            // keeps these settings from the first time a channel id is created, so later calls
            // with a different playSound do not change them.
            if (playSound) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // Builds an android.resource URI from the package name and the raw resource id, so
                // the sound is played from inside the app.
                Uri notificationSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pike_convert);
                mChannel.setSound(notificationSound, audioAttributes);
                mChannel.setLightColor(Color.RED);
                // Pattern values alternate off and on durations in milliseconds: start at once,
                // vibrate 1000, pause 500, vibrate 1000.
                mChannel.setVibrationPattern(new long[]{
                        0,
                        1000,
                        500,
                        1000});
                mChannel.enableVibration(true);
            }
            mChannel.enableLights(true);
            // Creating a channel that already exists does not fail, so this runs on every
            // notification.
            mNotificationManager.createNotificationChannel(mChannel);
            // notificationId is a unique int for each notification.
            mNotificationManager.notify(id, builder.build());
        } else {
            // Before API 26 there is no channel, so sound and vibration are set on each
            // notification itself.
            builder2 = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text))
                    .setContentText(text)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            if (playSound) {
                builder2.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pike_convert));
                builder2.setVibrate(new long[]{
                        0,
                        1000,
                        500,
                        1000});
            }
            mNotificationManager.notify(id, builder2.build());
        }
    }


    /**
     * Handles geofence transition events.
     *
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            Log.e(TAG, "Location Services error: " + errorCode);
        } else {
            // The timestamp is taken when the intent is handled, and the stored date-format index
            // selects the pattern.
            String timeStamp = getCurrentTimeByFormat(GlobalInfo.INSTANCE.getSUserInfo().mDateFormat);
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
                // Only the first triggering geofence is named, even when several fired in the same
                // event. A dwell or any other transition matches neither branch and produces no
                // notification.
                String geofenceTransitionDetails = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                String msgText = String.format("%s\n%s %s"
                        , timeStamp
                        , getString(R.string.v2_mg_geo_enter)
                        , geofenceTransitionDetails);
                sendNotification(msgText, true);

            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
                String geofenceTransitionDetails = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                String msgText = String.format("%s\n%s %s"
                        , timeStamp
                        , getString(R.string.v2_mg_geo_exit)
                        , geofenceTransitionDetails);
                sendNotification(msgText, true);
            }
        }
    }

    /**
     * Posts to the main looper because onHandleIntent runs on a worker thread and a Toast has to
     * be shown from a Looper thread.
     */
    private void showToast(final Context context, final int msgID) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(msgID), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps a date-format index to a 24-hour pattern: 0 is year first, 1 is day first and 2 is
     * month first. For example, 1 gives dd/MM/yyyy HH:mm:ss. Any other value keeps the year-first
     * pattern set before the switch.
     */
    private String getCurrentTimeByFormat(int iFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        switch (iFormat) {
            case 0:
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                break;
            case 1:
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                break;
            case 2:
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                break;
            default:
                break;
        }
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());

        return sdf.format(cal2.getTime());
    }

    /**
     * The GoogleApiClient callbacks have empty bodies, so connection events have no effect in this
     * service.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
