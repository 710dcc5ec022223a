/*
 * Reports geofence enter and exit events to a server instead of notifying the user. Callers
 * schedule work through enqueueWork, which uses a fixed job id. onHandleWork drops error events
 * and maps enter to status "1" and exit to "2". doPostGeoFencingStatus reads the stored user name,
 * password and panel MAC, decrypts them and posts them as JSON through Volley with the global
 * session token. The answer arrives asynchronously in the two static listeners, which log success
 * or pass the error on. The class also has a date formatter and a notification builder with the
 * same behaviour as the IntentService.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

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

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StringChiperExtKt;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * JobIntentService requires the same job id for every enqueue of this class.
     */
    private static final int JOB_ID = 573;

    // Status values sent to the server.
    private static final String GEO_FENCE_ENTERING = "1";
    private static final String GEO_FENCE_EXITING = "2";

    /**
     * Lets callers schedule work without knowing the service class or its job id.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    private static final String TAG = "GeofenceTransitionsIS";

    /**
     * Handles geofence transition events.
     *
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error events end here without any log or request.
        if (geofencingEvent.hasError()) {
            return;
        }
        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter and exit lead to a request. Dwell and any other transition are ignored.
        if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
            geofencingEvent.getTriggeringGeofences();
            doPostGeoFencingStatus(GEO_FENCE_ENTERING);
        } else if (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
            doPostGeoFencingStatus(GEO_FENCE_EXITING);
        }
    }

    /**
     * Sends one status update. The steps must run in this order: read the stored values, stop if
     * either is missing, decrypt, and then look up the MAC by the decrypted user id.
     */
    private void doPostGeoFencingStatus(String gfStatus) {
        JSONObject jsonRequest = new JSONObject();
        String userId = new SharedPreferencesHelper(this).getLastLoginUserName("");
        String password = new SharedPreferencesHelper(this).getPassword("");
        // The check runs on the stored, still encrypted values with "" as the default, so if
        // nothing is saved, no request is sent.
        if (userId.isEmpty() || password.isEmpty()) {
            return;
        }
        userId = StringChiperExtKt.decryptedWithAES128(userId);
        password = StringChiperExtKt.decryptedWithAES128(password);

        // The panel MAC is keyed by the plain user id, so this lookup must come after decryption.
        // The stored value is itself decrypted before use.
        String mac4Code = new SharedPreferencesHelper(this).getPanelMacByUserID(userId, "");
        mac4Code = StringChiperExtKt.decryptedWithAES128(mac4Code);

        // A JSONException is only logged, and the request is still sent with whichever fields were
        // added before the failure.
        try {
            jsonRequest.put("account", userId);
            jsonRequest.put("password", password);
            jsonRequest.put("mac", mac4Code);

            jsonRequest.put("status", gfStatus);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // The request targets the command prefix plus the geofencing-status path and carries the
        // token held in GlobalInfo. The listeners run after onHandleWork has returned.
        final JsonObjectRequest commandRequest = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(),
                HomePortalCommands.INSTANCE.getGEOFENCING_STATUS_POST(),
                GlobalInfo.INSTANCE.getSToken(),
                jsonRequest,
                new doPostGeoFencingStatusResponseListener(),
                new doPostGeoFencingStatusErrorListener());
        // The queue is obtained with the application instance rather than this service as its
        // context.
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(commandRequest);

    }

    /*
     * Response listener of doPostGeoFencingStatus
     */
    private static class doPostGeoFencingStatusResponseListener
            implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            // When the shared response check fails, the method returns early and the success line
            // is not logged.
            if (!CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                return;
            }
            LogUtils.INSTANCE.d("[GeofenceTransitionsJobIntentService]", "doPostGeoFencingStatus success!");
        }
    }

    /*
     * Error listener of doPostGeoFencingStatus
     */
    private static class doPostGeoFencingStatusErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Error handling is delegated and tagged with the same command path that the request
            // used.
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getGEOFENCING_STATUS_POST(), error);
        }
    }

    /**
     * Same mapping as in the IntentService: 0, 1 and 2 select year-, day- and month-first 24-hour
     * patterns, and any other index keeps year first.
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

    // The id of the channel.
    private static final String CHANNEL_ID = "channel_01";

    /**
     * Same behaviour as the IntentService version, but every system call goes through the supplied
     * context, so it does not depend on this service's own context.
     */
    public void sendNotification(Context context, String text, Boolean playSound) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        String CHANNEL_ID = "my_channel_02";
        // The low 32 bits of the current time give each notification its own id, except for posts
        // in the same millisecond.
        int id = (int) System.currentTimeMillis();
        Notification.Builder builder;
        NotificationCompat.Builder builder2;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(text))
                    .setChannelId(CHANNEL_ID)
                    .setContentText(text);
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Configure the notification channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Sound, red light and vibration are set on the channel and take effect only the first
            // time this channel id is created.
            if (playSound) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pike_convert);
                mChannel.setSound(notificationSound, audioAttributes);
                mChannel.setLightColor(Color.RED);
                // Off and on durations in milliseconds: start at once, vibrate 1000, pause 500,
                // vibrate 1000.
                mChannel.setVibrationPattern(new long[]{
                        0,
                        1000,
                        500,
                        1000});
                mChannel.enableVibration(true);
            }
            mChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(mChannel);
            // notificationId is a unique int for each notification.
            mNotificationManager.notify(id, builder.build());
        } else {
            // Below API 26 there is no channel, so sound and vibration go on each notification.
            builder2 = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text))
                    .setContentText(text)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            if (playSound) {
                builder2.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pike_convert));
                builder2.setVibrate(new long[]{
                        0,
                        1000,
                        500,
                        1000});
            }
            mNotificationManager.notify(id, builder2.build());
        }
    }

}
