/*
 * Fetches the fused provider's last known location and hands it to a callback; the provider client
 * is created lazily on first use.
 */
package com.belbelio.android.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationServices

class LocationManager(private val context: Context) {

    private val fusedLocationProvide: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(context) }

    /**
     * Permission is not checked here, so the caller must already hold location permission.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(lastLocation: (Location?) -> Unit) {
        val lastLocationRequest = LastLocationRequest.Builder().build()
        val request = fusedLocationProvide
            .getLastLocation(lastLocationRequest)
            .addOnFailureListener {
                // A failed request only prints its stack trace; the callback is not called.
                it.printStackTrace()
            }

        request.addOnSuccessListener { location ->
            println("AAAAA -> $location")
            // The location may be null when the provider has none stored.
            lastLocation(location)
        }
    }

}
