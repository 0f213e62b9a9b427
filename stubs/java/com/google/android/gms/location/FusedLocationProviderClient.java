/*
 * Stand-in for Play services' FusedLocationProviderClient interface (play-services-location), with
 * the one member the project calls (util/LocationManager.kt). It takes the AAR's interface's place
 * so that the stand-in LocationServices can hand out a client that works without Google Play
 * services; the AAR's own client still implements it.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {

    /** The phone's most recent location fix, or null when it has none. */
    Task<Location> getLastLocation(LastLocationRequest request);
}
