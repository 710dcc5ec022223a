/*
 * Wraps the fused location provider and the platform LocationManager in a singleton whose client
 * and context are fixed on first use. Last-location lookups report through a (Location?,
 * Exception?) callback, where an exception always comes with a null location but a null location
 * can also come without one. Continuous updates are built with createLocationRequest, started with
 * registerLocationUpdates and stopped by passing the same LocationCallback to
 * unregisterLocationUpdates. isLocationEnable checks the providers and may open the system
 * settings as a side effect.
 */
package com.garlenex.fourSecure.services.location

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.garlenex.fourSecure.MyApplication
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

object LocationService {
    private val TAG: String = this.javaClass.simpleName

    /**
     * Kotlin runs this initializer on first access to the object, so MyApplication.instance must
     * already be set by then.
     */
    private val applicationContext: Context = MyApplication.instance.applicationContext
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(applicationContext)

    fun getLastLocationIfApiAvailable(callback: (Location?, Exception?) -> Unit) {
        val googleApi = fusedLocationClient
        // Asks Play services whether the API behind this client is available on the device; only
        // on success is the last location fetched, otherwise the failure goes to the callback with
        // a null location.
        GoogleApiAvailability.getInstance().checkApiAvailability(googleApi)
            .addOnSuccessListener {
                getLastLocation(callback)
            }
            .addOnFailureListener {
                Log.e(TAG, it.toString(), it)
                callback(null, it)
            }
    }

    /**
     * A missing location permission throws SecurityException, which is logged and passed to the
     * callback. On success the location itself can still be null.
     */
    fun getLastLocation(callback: (Location?, Exception?) -> Unit) {
            try {
                // The try only catches a SecurityException thrown synchronously by this call;
                // failures of the returned task arrive through the failure listener instead.
                fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    Log.d(TAG, "location = $location")
                    callback(location , null)
                }.addOnFailureListener {
                    Log.e(TAG, it.toString(), it)
                    callback(null, it)
                }
            } catch (e : SecurityException) {
                Log.e(TAG, e.toString(), e)
                callback(null, e)
            }
    }


    /**
     * Intervals are in milliseconds, so the defaults ask for an update every 10 s, never faster
     * than every 5 s, at high accuracy.
     */
    fun createLocationRequest(interval: Long = 10000L,
                                  fastInterval: Long = 5000L,
                                  priority: Int = LocationRequest.PRIORITY_HIGH_ACCURACY): LocationRequest {
        val locationRequest = LocationRequest.create()
            .setInterval(interval)
            .setFastestInterval(fastInterval)
            .setPriority(priority)
        return locationRequest
    }

    fun registerLocationUpdates(locationRequest: LocationRequest = createLocationRequest(),
                                    locationCallback: LocationCallback,
                                    looper: Looper = Looper.getMainLooper()) {
        // A SecurityException here is only logged, so the caller is not notified and its callback
        // simply never receives updates.
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, looper)
        } catch (e: SecurityException) {
            Log.e(TAG, e.toString(), e)
        }
    }

    fun unregisterLocationUpdates(callback: LocationCallback) {
        // Removal matches the callback instance, so it must be the same object that was passed to
        // registerLocationUpdates.
        fusedLocationClient.removeLocationUpdates(callback)
    }


    fun isLocationEnable() : Boolean {
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Returns false only when both GPS and network providers are off, and then also opens the
        // location settings screen; with GPS off but network on it returns true and opens nothing.
        return if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Started from the application context, so a new task is required
            applicationContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            false
        } else {
            true
        }
    }
}
