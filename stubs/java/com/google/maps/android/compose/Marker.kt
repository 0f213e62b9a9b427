/*
 * Stand-in for maps-compose's Marker (see GoogleMap.kt here), which adds a marker to the Maps SDK's
 * map. Written for this project from ShareLocationActivity's call. On the plain box map the marker
 * is a pin with its title (else its position) at the box's centre, where the camera holds it.
 */
package com.google.maps.android.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun Marker(state: MarkerState, title: String?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("\u25BC " + (title ?: state.position.toString()))
    }
}
