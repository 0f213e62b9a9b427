/*
 * Stand-in for Play services' LocationServices (play-services-location), whose fused location
 * client asks Google Play services on the phone for the position and so gets none without them.
 * Written for this project from its calls. getFusedLocationProviderClient (util/LocationManager.kt)
 * hands out a client that answers the last known position of the phone's own location service
 * (android.location.LocationManager): the newest fix among its enabled providers. API and
 * FusedLocationApi, which util/location/LocationUtils uses through a GoogleApiClient, are the AAR's
 * own objects, so that path still needs Google Play services, as before.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LocationServices {

    @SuppressWarnings("unchecked")
    public static final Api<Api.ApiOptions.NoOptions> API = com.google.android.gms.internal.location.zzbp.zzb;

    public static final FusedLocationProviderApi FusedLocationApi = new com.google.android.gms.internal.location.zzau();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return new FusedLocationProviderClient() {
            @Override
            public Task<Location> getLastLocation(LastLocationRequest request) {
                Location newest = null;
                try {
                    for (String provider : manager.getProviders(true)) {
                        Location fix = manager.getLastKnownLocation(provider);
                        if (fix != null && (newest == null || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                            newest = fix;
                        }
                    }
                } catch (SecurityException e) {
                    // no location permission: the task fails, as the fused client's does
                    return Tasks.forException(e);
                }
                return Tasks.forResult(newest);
            }
        };
    }
}
