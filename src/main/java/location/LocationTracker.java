/*
 * Tracks device location through the fused location provider and caches the newest fix in a static
 * field and two preferences. start creates one shared tracker and requests updates when no fix has
 * been recorded, or when the last one is more than eight minutes old; stop removes updates and
 * resets that timestamp, so the next start reconnects. Updates ask for high accuracy every two
 * minutes, no faster than one minute. sendMyLocation separately fetches the last known location
 * and sends the chat a map link, or an alert when none is available.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import chats.Chat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import privalia.outputmessenger.MyApplication;

public class LocationTracker {

    /**
     * Created on the first start and kept, with the context from that first call.
     */
    private static LocationTracker locationTracker;

    public static void start(Context context) {
        if ( locationTracker == null ) {
            locationTracker = new LocationTracker( context );
        }

        locationTracker.trackLocation();// Start tracking the location
    }

    public static void stop() {
        if ( locationTracker != null ) {
            locationTracker.stopTrackLocation();
        }
    }

    /**
     * Requires start to have run first, since the instance is used without a null check.
     */
    public static void sendMyLocation(final Chat chat) {
        locationTracker.sendLastKnownLocation( chat );
    }

    /**
     * Null until the first fix arrives; written from a background thread.
     */
    public static Location myLocation;

    /**
     * 120000 ms between requested updates.
     */
    private final long UPDATE_INTERVAL = 2 * 60 * 1000;
    private final long FASTEST_INTERVAL = 60000;

    private Context myContext = null;
    private Location mLocation = null;
    private LocationRequest mLocationRequest = null;
    /**
     * Zero means no fix since creation or since the last stop.
     */
    private long last_tracked_time_in_millis = 0;

    public LocationTracker(Context context) {
        myContext = context;
    }

    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable( myContext );

        return resultCode == ConnectionResult.SUCCESS;
    }

    // Reconnects only if the last location is more than 8 minutes old
    private void trackLocation() {
        // Zero means no fix has arrived yet or tracking was stopped, so this connects immediately.
        if ( last_tracked_time_in_millis == 0 ) {
            connect();
        } else {

            // Integer division truncates: a fix 9 minutes old gives 540000 ms, then 540 s, then 9
            // min, which exceeds 8 and reconnects, while 8 min 59 s counts as 8 and does not.
            long diff_millis = System.currentTimeMillis() - last_tracked_time_in_millis;
            long diff_sec = diff_millis / 1000;
            long diff_min = diff_sec / 60;

            if ( diff_min > 8) {
                connect();
            }
        }
    }


    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();

            if ( location != null) {
                // Each fix starts a new thread that records it and writes the coordinates to
                // preferences.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        myLocation = location;
                        // Only a non-null fix updates the timestamp that trackLocation checks.
                        last_tracked_time_in_millis = System.currentTimeMillis();
                        MyApplication.appInstance.saveToPreference( "pref_location_lattitude", "" + myLocation.getLatitude() );
                        MyApplication.appInstance.saveToPreference( "pref_location_longitude", "" + myLocation.getLongitude() );

                    }
                });
                thread.start();
            }
        }
    };

    private void connect() {
        // Without Play Services no updates are requested and the timestamp stays zero, so every
        // later start tries again.
        if ( checkPlayServices() ) {
            startLocationUpdate();
        }
    }

    private void stopTrackLocation( ) {
        try {
            // Errors while removing updates are ignored so the timestamp is still reset.
            stopLocationUpdate();
        } catch (Exception ignored) {}
        last_tracked_time_in_millis = 0;
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdate() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient( myContext );
        // Results are delivered to locationCallback on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates( mLocationRequest, locationCallback, Looper.myLooper() );
    }

    private void stopLocationUpdate() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient( myContext );
        // Removing by the same callback object cancels the updates started above.
        fusedLocationClient.removeLocationUpdates( locationCallback );
    }

    @SuppressLint("MissingPermission")
    private void sendLastKnownLocation( final Chat chat ) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient( myContext );
        // A one-shot read of the provider's last location, not the cached myLocation, so it works
        // whether or not tracking is running.
        fusedLocationClient.getLastLocation().addOnSuccessListener( location -> {
            if ( location != null ) {
                // The link carries the coordinates as "latitude,longitude".
                String link = "https://www.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude();
                chat.sendMyLocation( link );

            } else {
                chat.sendMessageBoxAlertToUser( "Unable to retrieve your current location. Please ensure location services are enabled." );
            }
        });
    }
}
