package com.belbelio.android.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Scaffold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapEffect
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MapsComposeExperimentalApi
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.belbelio.android.util.LocationManager

@OptIn(ExperimentalMaterialApi::class)
@SuppressLint("MissingPermission")
@ExperimentalPermissionsApi
@Composable
fun OptionLocationAndShowMap(
    location: LatLng,
    sentLocation: (Bitmap?, lat: Double, lng: Double) -> Unit,
    onLocationUpdated: (LatLng) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionStateCoarse = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    )

    DisposableEffect(
        key1 = lifecycleOwner,
        effect = {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        // Asks again each time the lifecycle reaches ON_START, so returning to the
                        // screen repeats the request while permissions are missing.
                        permissionStateCoarse.launchMultiplePermissionRequest()
                    }

                    else -> {}
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)

            onDispose {
                // Removes the observer on dispose or when lifecycleOwner changes, so old owners do
                // not keep triggering requests.
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    )
    val locationProvider = LocationManager(LocalContext.current)
    // Runs on every recomposition of this composable; a null last location leaves the current
    // position unchanged.
    locationProvider.getLastLocation { it ->
        if(it != null){
            onLocationUpdated(LatLng(it.latitude, it.longitude))
        }
    }
    when {
        // Requires both coarse and fine location; the map is not shown with coarse alone.
        permissionStateCoarse.allPermissionsGranted ->  {
            // The title is the location's string form, so state remembered with the title as key
            // in ShowMapView is rebuilt when the location changes.
            ShowMapView(location, location.toString(), sentLocation)
        }
        permissionStateCoarse.shouldShowRationale -> {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            }
        }

        // Nothing is rendered when permission is denied and no rationale is to be shown.
        !permissionStateCoarse.allPermissionsGranted && !permissionStateCoarse.shouldShowRationale -> {}
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@ExperimentalPermissionsApi
@Composable
fun ShareLocationScreen(
    sentLocation: (Bitmap?, Double, Double) -> Unit,
    onBackPress: () -> Unit
) {
    // With enabled = false the system back press is not intercepted; only the toolbar icon calls
    // onBackPress.
    BackHandler(enabled = false) {
        onBackPress()
    }

    // Starts at (0.0, 0.0) until a fix arrives, which keeps the share button disabled.
    val location = remember { mutableStateOf(LatLng(0.0, 0.0)) }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = "Share Live Location") },
                navigationIcon = {
                    IconButton(onClick = onBackPress) {
                        Icon(Icons.Filled.ArrowBack, "backIcon")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        content = { padding ->
            Surface(
                modifier = Modifier.padding(padding)
            ) {
                OptionLocationAndShowMap(
                    location = location.value,
                    sentLocation = sentLocation,
                    onLocationUpdated = {
                        if(location.value.latitude != it.latitude || location.value.longitude != it.longitude) {
                            location.value = LatLng(it.latitude, it.longitude)
                        }
                    }
                )
            }
    })
}

@OptIn(MapsComposeExperimentalApi::class)
@Composable
fun ShowMapView(
    latLng: LatLng,
    title: String,
    sentLocation: (Bitmap?, Double, Double) -> Unit
) {
    // Re-created whenever title changes.
    val properties = remember(title) {
        mutableStateOf(MapProperties(mapType = MapType.NORMAL))
    }
    val uiSettings = remember(title) {
        mutableStateOf(MapUiSettings(mapToolbarEnabled = true, zoomControlsEnabled = true))
    }

    val cameraPositionState = rememberCameraPositionState {
        // Zoom level 18 is used both here and when the camera is moved below.
        position = CameraPosition.fromLatLngZoom(latLng, 18f)
    }
    val loc = remember(title) { mutableStateOf(latLng) }
    // rememberCameraPositionState runs its initializer only once, so the camera is moved here when
    // latLng differs from loc.
    if(loc.value.latitude != latLng.latitude || loc.value.longitude != latLng.longitude) {
        loc.value = latLng
        cameraPositionState.position = CameraPosition.fromLatLngZoom(loc.value, 18f)
    }

    val mapBitmap: MutableState<Bitmap?> = remember { mutableStateOf(null) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = properties.value,
                uiSettings = uiSettings.value,
                onMapLoaded = {}
            ) {
                Marker(
                    state = MarkerState(position = loc.value),
                    title = title
                )
                // Keyed on the current time so a fresh snapshot is taken on each recomposition
                MapEffect(key1 = System.currentTimeMillis().toString()) { map ->
                    map.snapshot {
                        // A null snapshot leaves any earlier bitmap in place.
                        if (it == null) return@snapshot
                        mapBitmap.value = it
                    }
                }
            }
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
        ) {
            // Disabled while either coordinate is exactly 0.0, which covers the LatLng(0.0, 0.0)
            // placeholder used before the first location arrives.
            val enabled = (loc.value.latitude != 0.0 && loc.value.longitude != 0.0)
            Button(shape = RectangleShape, modifier = Modifier.fillMaxWidth(), enabled = enabled,
                onClick = {
                mapBitmap.value?.let{
                    sentLocation(it, loc.value.latitude, loc.value.longitude)
                }
            }, content = { Text("Share Location", fontSize = 18.sp, modifier = Modifier.padding(10.dp)) }
            )
        }
    }

    // Clearing the bitmap whenever latLng changes keeps a snapshot of the previous position from
    // being shared with the new coordinates; it is cleared again on dispose.
    DisposableEffect(key1 = latLng){
        mapBitmap.value = null
        onDispose { mapBitmap.value = null }
    }
}
