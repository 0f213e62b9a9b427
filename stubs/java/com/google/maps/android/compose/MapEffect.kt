/*
 * Stand-in for maps-compose's MapEffect (see GoogleMap.kt here): runs the block with the
 * GoogleMap box's PlainMap each time key1 changes. Written for this project from
 * ShareLocationActivity's call.
 */
package com.google.maps.android.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope

@MapsComposeExperimentalApi
@Composable
fun MapEffect(key1: Any?, block: suspend CoroutineScope.(PlainMap) -> Unit) {
    val map = LocalPlainMap.current
    LaunchedEffect(key1) {
        block(map)
    }
}
