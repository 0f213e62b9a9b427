/*
 * Shows a fixed pair of coordinates, passed in through the bundle from getBundle, as a marker on a
 * map. It has no share action, hides the navigation layout, and ignores live location fixes.
 * onCreate reads the coordinates and asks for the map and for location permission. setUpMap runs
 * from onMapReady and from the permission result, and draws the marker and address snippet through
 * updateMarker. The location service is connected in onStart and disconnected in onStop.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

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
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.location.AddressListener;
import com.belbelio.android.util.location.LocationUtils;
import com.belbelio.android.widget.ZalteriaTextView;

public class ShowMapActivty extends BaseActivity implements
        LocationListener, OnMapReadyCallback {

    /**
     * Extra keys shared by getBundle and onCreate.
     */
    private final static String INTENT_LATITUDE = "intent_latitude";
    private final static String INTENT_LONGITUDE = "intent_longitude";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 20;

    private Marker mMarker;

    private GoogleMap mMap;
    /**
     * Coordinates to show. They stay 0.0 without extras, and getDouble also returns 0.0 for a
     * missing key.
     */
    private Double mLatitude = 0.0, mLongitude = 0.0;

    private LocationUtils locationUtil;


    /**
     * Use this factory method to create a new bundle with all the parameters
     *
     * @return A bundle with the extras for this activity.
     */
    public static Bundle getBundle(double latitude, double longitude) {
        Bundle bundle = new Bundle();
        bundle.putDouble(INTENT_LATITUDE, latitude);
        bundle.putDouble(INTENT_LONGITUDE, longitude);
        return bundle;
    }

    /*
     * Enables the my-location layer once location access is granted
     * and shows the marker at the given coordinates
     */
    private void setUpMap() {
        // Without permission, the my-location layer is not enabled here;
        // onRequestPermissionsResult retries after the permission is granted.
        if (PermissionUtil.hasLocationAccessPermission(this)) {
            mMap.setMyLocationEnabled(true);
        }
        // The marker is drawn whether or not permission was granted, because it shows the passed
        // coordinates rather than the device position.
        updateMarker(mLatitude, mLongitude);
    }

    /*
     * Requests the map asynchronously from the map fragment
     */
    private void setUpMapIfNeeded() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, which calls setUpMap.
        mapFragment.getMapAsync(this);
    }

    /*
     * Utility method that updates the marker on the map indicating the location
     */
    private void updateMarker(double latitude, double longitude) {
        if (mMap == null) {
            return;
        }
        // Clearing first leaves a single marker on the map.
        mMap.clear();
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title("Current Location")
                .icon((BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
        // The address returned through the listener becomes the marker's snippet; lookup errors
        // are ignored.
        if (locationUtil != null) {
            locationUtil.getAddressFromLocation(latitude, longitude, new AddressListener() {

                @Override
                public void getAddress(String address) {
                    if (mMarker != null) {
                        mMarker.setSnippet(address);
                    }
                }

                @Override
                public void errorMessage(String s) {
                }
            });
        }

        // Unlike the sharing screen, this moves the camera to zoom 15 on every call.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                15));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.msg_location_share);

        Toolbar toolbar = findViewById(R.id.toolbar);

        /* Disabling screen rotation */
        if (!ZalteriaUIUtil.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView title = findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.SHARELOCATION_title));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // These values are the only coordinates this screen ever displays.
            mLatitude = extras.getDouble(INTENT_LATITUDE);
            mLongitude = extras.getDouble(INTENT_LONGITUDE);
        }

        // The service is connected in onStart and disconnected in onStop, so it must be created
        // here first.
        locationUtil = new LocationUtils(this, this);
        setUpMapIfNeeded();

        LinearLayout navLayout = (LinearLayout) findViewById(R.id.nav_layout);
        // The shared msg_location_share layout includes nav_layout, which is hidden on this
        // screen.
        navLayout.setVisibility(View.GONE);

        // If the map has not been delivered yet, this returns without drawing; setUpMap draws the
        // marker once onMapReady runs.
        updateMarker(mLatitude, mLongitude);
        /* Checks for the Location access permission; the result
         * is handled in onRequestPermissionsResult
         * */
        PermissionUtil.hasLocationAccessPermission(this, REQUEST_LOCATION_PERMISSION);
    }


    /**
     * Fixes are ignored, so the view stays on the passed coordinates.
     */
    @Override
    public void onLocationChanged(Location location) {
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
        // Every item is reported as handled, but only Up/Home finishes the activity.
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
                if (mMap != null && PermissionUtil.hasLocationAccessPermission(this)) {
                    // setUpMap uses mMap directly, and the permission result can arrive before
                    // onMapReady, hence the null check.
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
