/*
 * Lets the user share their current position into a chat as a location message with a map snapshot
 * as its preview. The activity reads the chat id, a new-message flag and the participants from the
 * bundle that getBundle builds, then shows ShareLocationScreen. That screen holds the location
 * state, and OptionLocationAndShowMap asks for location permissions and pushes any location it
 * gets back into that state. Once both permissions are granted, ShowMapView centres the marker and
 * camera on the location and keeps the newest map snapshot. Its button hands the snapshot and
 * coordinates to sendLocation, which creates a chat first if needed, sends the message and closes
 * the activity.
 */
package com.belbelio.android.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.belbelio.android.ui.activity.ui.theme.VykeTheme
import com.belbelio.android.util.ChatUtil
import com.belbelio.android.util.MessageUtils
import com.zalteria.sdk.android.ZKMessage
import com.zalteria.sdk.android.ZKParticipant

import java.io.ByteArrayOutputStream
import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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

class ShareLocationActivity : ComponentActivity() {
    /**
     * Read from the launch bundle and used only when sendLocation has to create a new chat.
     */
    private var participants: ArrayList<ZKParticipant>? = null
    /**
     * When true, sendLocation creates the chat itself, then sets RESULT_OK and opens the
     * conversation after sending.
     */
    private var mForNewMsg: Boolean = false
    /**
     * Target chat; onCreate sets it to -1 when the bundle has no id, and in new-message mode
     * sendLocation overwrites it with the created chat's id.
     */
    private var mChatId: Long = 0

    // Crops the bitmap to at most 600x600 around its center and encodes it as a low-quality JPEG.
    @SuppressLint("UseValueOf")
    private fun getThumbnail(thumbnail: Bitmap?): ByteArray? {
        try {
            var bm = thumbnail
            val height = 600
            // The non-null assertion throws on a null bitmap, and the catch below turns that into
            // a null result. Example: a 1000x400 bitmap has a width over 600, so cropWidth is 600
            // and startX is 500 - 300 = 200, while the height stays 400 with startY 0, giving a
            // 600x400 centre strip.
            if (bm!!.height > height || bm.width > 600) {
                var startY = 0
                var startX = 0
                var cropHeight = bm.height
                var cropWidth = bm.width
                if (bm.height > height) {
                    cropHeight = height
                    startY = bm.height / 2 - height / 2
                }
                if (bm.width > 600) {
                    cropWidth = 600
                    startX = bm.width / 2 - 600 / 2
                }
                if (startX < 0) startX = 0
                if (startY < 0) startY = 0
                bm = Bitmap.createBitmap(bm, startX, startY, cropWidth, cropHeight)
            }
            val baos = ByteArrayOutputStream()
            // Quality 25 on the 0–100 JPEG scale keeps the preview bytes small.
            bm.compress(Bitmap.CompressFormat.JPEG, 25, baos)
            return baos.toByteArray()
        } catch (e: Exception) {
            // Any failure is only logged, so the caller gets null and the message goes out with a
            // null preview.
            e.printStackTrace()
        }

        return null
    }

    /**
     * Builds and sends a location message to mChatId. In new-message mode the chat is created
     * first, and a negative id from createChat ends the method early without sending or finishing,
     * so the screen stays open.
     */
    internal fun sendLocation(thumbnail: Bitmap?, latitude: Double, longitude: Double) {
        if (mForNewMsg) {
            mChatId = ChatUtil.createChat(participants, this, false)
            if (mChatId < 0) {
                return
            }
        }
        val util = MessageUtils(mChatId)
        util.setLocation(latitude, longitude)
        // A null thumbnail or a failed encode passes a null preview here.
        util.setAttachmentPreview(getThumbnail(thumbnail))
        util.setAttachmentType(ZKMessage.ZKAttachmentType.LOCATION)
        util.sendMessage()

        // Only a newly created chat gets an OK result and is opened; an existing chat just closes
        // this screen.
        if (mForNewMsg) {
            setResult(Activity.RESULT_OK)
            ChatUtil.openConversationPage(this, mChatId)
        }
        finish()
    }


    @OptIn(ExperimentalPermissionsApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        if (bundle != null) {
            // -1 marks a missing chat id.
            mChatId = bundle.getLong(INTENT_CHAT_ID, -1)
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false)
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false)
            // The cast gives null when the participants key is absent.
            participants =
                bundle.getSerializable(INTENT_FOR_PARTICIPANTS) as ArrayList<ZKParticipant>?
        }
        setContent {
            VykeTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Both callbacks end in finish(): directly for back, and through sendLocation
                    // for a successful share.
                    ShareLocationScreen(sentLocation = { thumbnail, lat, long ->
                        sendLocation(thumbnail, lat, long)
                    }, onBackPress = {
                        finish()
                    })
                }
            }
        }

    }



    companion object {

        private const val INTENT_CHAT_ID = "intent_chat_id"
        private const val INTENT_FOR_NEW_MSG = "intent_for_new_msg"
        private const val INTENT_FOR_PARTICIPANTS = "intent_for_participants"

        /**
         * Produces the extras that onCreate reads back under the same three keys; the caller
         * attaches it to the launching intent.
         */
        fun getBundle(
            chatId: Long,
            forNewMsg: Boolean,
            participants: ArrayList<ZKParticipant>?
        ): Bundle {

            val bundle = Bundle()
            bundle.putLong(INTENT_CHAT_ID, chatId)
            bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg)
            bundle.putSerializable(
                INTENT_FOR_PARTICIPANTS,
                participants
            )
            return bundle
        }


    }
}

/**
 * Asks for coarse and fine location, forwards any location it gets through onLocationUpdated, and
 * shows the map only when both permissions are granted.
 */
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

    // The observer is tied to the current lifecycle owner and launches the permission request on
    // every ON_START, so coming back to the screen asks again; onDispose removes it so a replaced
    // owner is not observed twice.
    DisposableEffect(
        key1 = lifecycleOwner,
        effect = {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        permissionStateCoarse.launchMultiplePermissionRequest()
                    }

                    else -> {}
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)

            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    )
    // A new LocationManager is built and getLastLocation is called on each recomposition of this
    // composable; only non-null results reach the caller.
    val locationProvider = LocationManager(LocalContext.current)
    locationProvider.getLastLocation { it ->
        if(it != null){
            onLocationUpdated(LatLng(it.latitude, it.longitude))
        }
    }
    when {
        // Both permissions must be granted; in every other case the branches below draw no
        // content.
        permissionStateCoarse.allPermissionsGranted ->  {
            ShowMapView(location, location.toString(), sentLocation)
        }
        permissionStateCoarse.shouldShowRationale -> {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            }
        }

        !permissionStateCoarse.allPermissionsGranted && !permissionStateCoarse.shouldShowRationale -> {}
    }
}

/**
 * Owns the shared location state, starting at 0,0, and lays out the top bar with the map area
 * beneath it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@ExperimentalPermissionsApi
@Composable
fun ShareLocationScreen(
    sentLocation: (Bitmap?, Double, Double) -> Unit,
    onBackPress: () -> Unit
) {
    // With enabled set to false this handler does not catch back presses, so only the top bar icon
    // calls onBackPress.
    BackHandler(enabled = false) {
        onBackPress()
    }

    // The 0,0 start value is what ShowMapView treats as unknown, which keeps the share button
    // disabled.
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

/**
 * Shows a map with a marker at latLng, keeps the newest snapshot of the map, and sends it with the
 * marker's coordinates when the button is pressed.
 */
@OptIn(MapsComposeExperimentalApi::class)
@Composable
fun ShowMapView(
    latLng: LatLng,
    title: String,
    sentLocation: (Bitmap?, Double, Double) -> Unit
) {
    // Keyed on title, which the caller passes as location.toString(), so these settings are
    // rebuilt whenever the location changes.
    val properties = remember(title) {
        mutableStateOf(MapProperties(mapType = MapType.NORMAL))
    }
    val uiSettings = remember(title) {
        mutableStateOf(MapUiSettings(mapToolbarEnabled = true, zoomControlsEnabled = true))
    }

    // This block sets only the first camera position; later locations move the camera through the
    // check below.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(latLng, 18f)
    }
    val loc = remember { mutableStateOf(latLng) }
    // Compares coordinates against the remembered value, so a new location moves the marker and
    // recentres the camera at zoom 18.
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
                        // A null snapshot keeps whatever bitmap was stored before.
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
            // The button is disabled if either coordinate is exactly 0.0, which covers the 0,0
            // start value.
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

    // Clears the snapshot whenever latLng changes and when the view leaves composition, so a
    // picture of an older position cannot be sent; the button waits for MapEffect to store a new
    // one.
    DisposableEffect(key1 = latLng){
        mapBitmap.value = null
        onDispose { mapBitmap.value = null }
    }
}
