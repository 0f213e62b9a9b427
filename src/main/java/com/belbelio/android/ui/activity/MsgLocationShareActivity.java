/*
 * Shows a map, tracks the device's location, and shares that position as a chat message with a
 * snapshot of the map attached. onCreate reads the chat extras, asks for the map and requests
 * location permission. onMapReady and onRequestPermissionsResult both call setUpMap to turn on the
 * my-location layer. Location fixes arrive in onLocationChanged, which stores the coordinates and
 * redraws the marker through updateMarker. The share button runs sendLocation, which creates a
 * chat first if needed, then sends from inside the map snapshot callback. onStart connects the
 * location service and onStop disconnects it.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belbelio.android.R;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.location.AddressListener;
import com.belbelio.android.util.location.LocationUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/*
 * The MsgLocationShareActivity has a map that shows the current location of the user.
 * It shows a marker at the current location, which the user can share as a message.
 */
public class MsgLocationShareActivity extends BaseActivity implements
        LocationListener, OnMapReadyCallback {

    /**
     * Keys under which getBundle stores the extras and onCreate reads them back, so both sides
     * must use the same strings.
     */
    private final static String INTENT_CHAT_ID = "intent_chat_id";
    private final static String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private final static String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    /**
     * Request code sent with the permission request in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 20;

    /**
     * Marker for the latest fix; each updateMarker call replaces it, and the address lookup writes
     * its snippet.
     */
    private Marker mMarker;

    private GoogleMap mMap;
    /**
     * Last known coordinates, set only by onLocationChanged; sendLocation treats both still being
     * 0.0 as having no location yet.
     */
    private Double mLatitude = 0.0, mLongitude = 0.0;
    private boolean mForNewMsg;
    /**
     * Target chat; for a new message it is overwritten with the id that ChatUtil.createChat
     * returns.
     */
    private long mChatId;

    LocationUtils locationUtil;
    /**
     * Set on every onResume so the next marker update also moves the camera. It is then cleared,
     * so later fixes move only the marker and leave the user's panning alone.
     */
    private boolean needToZoom = false;
    private ArrayList<ZKParticipant> participants;

    /**
     * Use this factory method to create a new bundle with all the parameters
     *
     * @return A bundle with the extras for this activity.
     */
    public static Bundle getBundle(long chatId, boolean forNewMsg, ArrayList<ZKParticipant> participants) {
        // The participants list is stored as a Serializable, so onCreate reads it back with
        // getSerializable and a cast.
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    /**
     * Crops the bitmap to at most 600 by 600 pixels around its centre, JPEG-encodes it at quality
     * 25, and returns null if anything throws. For a 1080 by 1920 snapshot, width and height
     * become 600, xFrom = 540 - 300 = 240 and yFrom = 960 - 300 = 660, which keeps the centred
     * block. A 500 by 900 bitmap keeps its full width, with xFrom = 0 and yFrom = 450 - 300 = 150.
     */
    @SuppressLint("UseValueOf")
    private byte[] getThumbnail(Bitmap bmp) {
        try {
            byte[] byteArray = null;
            if ((bmp.getHeight()) > (600) || (bmp.getWidth()) > (600)) {
                int yFrom = 0, xFrom = 0;
                int height, width;
                height = bmp.getHeight() > 600 ? 600 : bmp.getHeight();
                width = bmp.getWidth() > 600 ? 600 : bmp.getWidth();
                if (bmp.getHeight() > 600) {
                    yFrom = bmp.getHeight() / 2 - 300;
                }
                if (bmp.getWidth() > 600) {
                    xFrom = bmp.getWidth() / 2 - 300;
                }
                if (xFrom < 0) {
                    xFrom = 0;
                }
                if (yFrom < 0) {
                    yFrom = 0;
                }
                // bmp now refers to the cropped bitmap, so the compression below encodes only the
                // crop.
                bmp = Bitmap.createBitmap(bmp, xFrom, yFrom, width, height);
            }
            {
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                // Quality 25 on the 0 to 100 scale gives a heavily compressed preview.
                bmp.compress(Bitmap.CompressFormat.JPEG, 25, boas);
                byteArray = boas.toByteArray();
            }

            return byteArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /*
     * Takes a snapshot of the map displayed on the screen and sends
     * it as a location message
     */
    private void sendLocation() {
        // Both coordinates still at their initial 0.0 means no fix has arrived; the alert's OK
        // button closes the activity instead of sending.
        if (mLatitude == 0 && mLongitude == 0) {
            DialogUtil.showAlert(this,
                    Utility.getStringResource(R.string.WARNING_no_internet_connection),
                    Utility.getStringResource(R.string.WARNING_no_internet_connection_body),
                    Utility.getStringResource(R.string.COMMON_ok),
                    new ZalteriaDialog.OnPositiveButtonClickListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }, null, null);
            return;
        }
        // When sharing into a conversation that does not exist yet, the chat is created first from
        // the passed participants. A negative id means creation failed, and nothing is sent.
        if (mForNewMsg) {
            mChatId = ChatUtil.createChat(participants,
                    this, false);
            if (mChatId < 0) {
                return;
            }
        }
        // The message is built and sent only inside the snapshot callback, so its preview shows
        // the map as displayed at that moment. The coordinates are read when the callback runs.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                MessageUtils util = new MessageUtils(mChatId);
                util.setLocation(mLatitude, mLongitude);
                // If getThumbnail fails it returns null, and that null becomes the attachment
                // preview.
                byte[] mapThumbnail = getThumbnail(snapshot);
                util.setAttachmentPreview(mapThumbnail);
                util.setAttachmentType(ZKMessage.ZKAttachmentType.LOCATION);
                util.sendMessage();

                // For a new chat, the caller receives RESULT_OK and the new conversation opens
                // before this screen finishes.
                if (mForNewMsg) {
                    setResult(RESULT_OK);
                    ChatUtil.openConversationPage(MsgLocationShareActivity.this, mChatId);
                }
                finish();
            }
        };
        mMap.snapshot(callback);
    }

    /*
     * Enables the my-location layer of the map once location access is granted
     */
    private void setUpMap() {
        // setMyLocationEnabled needs the location permission, and mMap stays null until
        // onMapReady. Because both onMapReady and onRequestPermissionsResult call this, whichever
        // runs second turns the layer on.
        if (mMap == null || PermissionUtil.hasLocationAccessPermission(this) == false) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /*
     * Requests the map asynchronously from the map fragment
     */
    private void setUpMapIfNeeded() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady receives the map later; until then updateMarker returns without drawing.
        mapFragment.getMapAsync(this);
    }

    /*
     * Utility method that updates the marker on the map indicating current location
     */
    private void updateMarker(double latitude, double longitude) {

        if (mMap == null) {
            return;
        }
        // Clearing removes the previous marker, so only the current fix is marked.
        mMap.clear();
        // The looked-up address goes into mMarker's snippet. Lookup errors are ignored, which
        // leaves the marker without a snippet.
        locationUtil.getAddressFromLocation(latitude, longitude, new AddressListener() {

            @Override
            public void getAddress(String address) {
                mMarker.setSnippet(address);

            }

            @Override
            public void errorMessage(String s) {
            }
        });
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title("Current Location")
                .icon((BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
        if (needToZoom) {
            needToZoom = false;
            // Centres on the fix at zoom level 15.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                    15));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.msg_location_share);

        /* Disabling screen rotation */
        if (!ZalteriaUIUtil.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView title = findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.SHARELOCATION_title));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        // Without extras, mChatId stays 0, mForNewMsg stays false and participants stays null.
        // With extras present, a missing chat id defaults to -1.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mChatId = extras.getLong(INTENT_CHAT_ID, -1);
            mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);
            mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);
            participants = (ArrayList<ZKParticipant>) extras.getSerializable(INTENT_FOR_PARTICIPANTS);
        }

        // locationUtil must exist before onStart connects it. onStop disconnects it, so fixes
        // arrive only while the activity is started.
        locationUtil = new LocationUtils(this, this);
        setUpMapIfNeeded();

        ZalteriaButton shareButton = (ZalteriaButton) findViewById(R.id.share_button);
        ZalteriaColorButton colorButton = new ZalteriaColorButton(this);
        colorButton.setBottomRound();
        Utility.setBackground(shareButton, colorButton.getDrawable());

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });

        /* Checks for the Location access permission; the result
         * is handled in onRequestPermissionsResult
         * */
        PermissionUtil.hasLocationAccessPermission(this, REQUEST_LOCATION_PERMISSION);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground re-arms the one-time camera zoom in updateMarker.
        needToZoom = true;
    }


    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the stored coordinates that sendLocation will send, and redraws the
        // marker.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            mLatitude = latitude;
            mLongitude = longitude;
            updateMarker(mLatitude, mLongitude);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Check if we were successful in obtaining the map.
        if (mMap != null) {
            setUpMap();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the Up/Home button closes the activity.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                /* Set up the map once the permission for using
                 * the location service has been granted
                 */
                if (PermissionUtil.hasLocationAccessPermission(this)) {
                    setUpMap();
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        locationUtil.connectLocationService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationUtil.disconnectLocationService();
    }
}
