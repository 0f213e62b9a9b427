/*
 * Stand-in for maps-compose's GoogleMap composable (com.google.maps.android:maps-compose), whose map
 * is the Maps SDK's MapView, drawn by Google Play services on the phone: without them it shows only
 * an error. Written for this project from ShareLocationActivity's call. The map here is a plain box
 * with no tiles (so the camera, properties and UI settings change nothing on it); its content runs
 * on it, and MapEffect hands that content the box's PlainMap, whose snapshot is a plain bitmap of
 * the box. onMapLoaded is called once the box is laid out.
 */
package com.google.maps.android.compose

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

/** The map a [GoogleMap] box shows. */
class PlainMap internal constructor(internal val color: Int) {
    private val waiting = mutableListOf<(Bitmap?) -> Unit>()

    internal var size: IntSize = IntSize.Zero
        set(value) {
            field = value
            waiting.toList().also { waiting.clear() }.forEach { snapshot(it) }
        }

    /** Calls back with a bitmap of the box, in its colour and at its size, once it is laid out. */
    fun snapshot(callback: (Bitmap?) -> Unit) {
        if (size.width == 0 || size.height == 0) {
            waiting += callback
            return
        }
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        callback(bitmap)
    }
}

internal val LocalPlainMap = staticCompositionLocalOf<PlainMap> { error("not inside a GoogleMap") }

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    onMapLoaded: () -> Unit = {},
    content: @Composable () -> Unit = {}
) {
    val map = remember { PlainMap(android.graphics.Color.rgb(0xE5, 0xE3, 0xDF)) }
    Box(modifier.background(Color(map.color)).onSizeChanged {
        val loaded = map.size == IntSize.Zero
        map.size = it
        if (loaded) onMapLoaded()
    }) {
        CompositionLocalProvider(LocalPlainMap provides map) {
            content()
        }
    }
}
