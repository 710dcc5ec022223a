/*
 * Replaces LocationServices' static factories under Robolectric. Every call, whether given an
 * Activity or a Context, returns the same shared geofencing client and the same settings client.
 * The geofencing client keeps request ids in the order they were registered, and tests read that
 * list to see which fences the app currently has. Because the list is static, a test has to clear
 * it before relying on it. The settings client answers every check with a task that has already
 * succeeded with a null response.
 */
package com.garlenex.fourSecure.brpd;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's location service for tests (Google Play services can't run under Robolectric): a
 * geofencing client that keeps the fences registered with it, and location settings that are on.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    /**
     * One static instance serves all callers and all tests, so its list keeps its contents until
     * something clears it.
     */
    public static final Geofences GEOFENCES = new Geofences();

    @Implementation
    public static GeofencingClient getGeofencingClient(Activity activity) { return GEOFENCES; }

    @Implementation
    public static GeofencingClient getGeofencingClient(Context context) { return GEOFENCES; }

    @Implementation
    public static SettingsClient getSettingsClient(Activity activity) { return SETTINGS; }

    @Implementation
    public static SettingsClient getSettingsClient(Context context) { return SETTINGS; }

    /**
     * checkLocationSettings succeeds at once with a null response, so a settings check never
     * reports that location is off.
     */
    private static final SettingsClient SETTINGS = new SettingsClient() {
        @Override
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) { return Tasks.forResult(null); }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
    };

    /** Registered fences by request id, as the location service keeps them. */
    public static final class Geofences implements GeofencingClient {
        public final List<String> registered = new ArrayList<>();

        @Override
        public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            for (com.google.android.gms.location.Geofence g : request.getGeofences()) {
                // Removing before adding keeps one entry per id and moves a re-registered id to
                // the end: [enter, exit] plus enter gives [exit, enter].
                registered.remove(g.getRequestId());
                registered.add(g.getRequestId());
            }
            return Tasks.forResult(null);
        }

        @Override
        public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
            // The PendingIntent is never compared, so removing by intent drops every registered
            // fence, whichever intent registered it.
            registered.clear();
            return Tasks.forResult(null);
        }

        @Override
        public synchronized Task<Void> removeGeofences(List<String> ids) {
            // Ids that are not registered are ignored, and the task succeeds either way.
            registered.removeAll(ids);
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
    }
}
