/*
 * Location helpers: toLatLng copies the coordinates into a maps LatLng, and toAddress
 * reverse-geocodes them in the device locale, returning the first address or null.
 */
package com.belbelio.android.util

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

fun Location.toLatLng() = LatLng(latitude, longitude)

fun Location.toAddress(context: Context): Address? {
    val location = toLatLng()
    val geocoder = Geocoder(context, Locale.getDefault())
    try {
        // Asks for at most one address; the call is synchronous, so it blocks the calling thread.
        val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)

        println("address result $addresses lat ${location.latitude} long ${location.longitude}")

        if (addresses != null && addresses.isNotEmpty()) {
            return addresses[0]
        }
    } catch (_: Exception) {}

    // Reached when the result is null or empty, or when the geocoder threw.
    return null
}
