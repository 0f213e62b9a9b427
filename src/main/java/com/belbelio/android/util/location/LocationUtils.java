package com.belbelio.android.util.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.belbelio.android.util.PermissionUtil;
import com.jaltebex.VykeApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationUtils
{

	private static final String TAG = LocationUtils.class.getSimpleName();

	/**
	 * Compile-time switch: while true, every Log.d call and stack-trace print in this class runs.
	 */
	private static final boolean DBG = true;
	private LocationRequest mLocationRequest;
	private Context mContext;
	private LocationListener mLocationListener;

	// Holds the location client
	private GoogleApiClient mGoogleApiClient;

	private List<Geofence> mGeofenceList;

	/**
	 * Builds the client and the request but does not connect. Updates start only after
	 * connectLocationService() succeeds and onConnected runs.
	 */
	public LocationUtils(Context context, LocationListener locationListener)
	{
		mContext = context;
		mLocationListener = locationListener;

		// Attach the location client to this object
		buildGoogleApiClient(context);
		// The request must exist before onConnected uses it in startLocationUpdates. The callback
		// fields are instance initializers, so they are already set when buildGoogleApiClient
		// runs.
		create();
		isLocationServiceEnabled();
	}

	private synchronized void buildGoogleApiClient(Context context)
	{
		mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mConnectionFailedListener).addApi(LocationServices.API).build();
	}

	private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
	{

		@Override
		public void onConnectionSuspended(int i)
		{
			if (DBG) Log.d(TAG, LocationLogMessage.location_services_disconnected);
		}

		@Override
		public void onConnected(Bundle bundle)
		{
			// Updates start only if Play services reports SUCCESS. Otherwise an error dialog is
			// shown and the client stays connected with no updates.
			if (servicesConnected())
			{
				startLocationUpdates();
			}
			if (DBG) Log.d(TAG, LocationLogMessage.location_services_connected);
		}
	};

	private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
	{
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{

			/*
			 * Google Play services can resolve some errors it detects.
			 * If the error has a resolution, try sending an Intent to
			 * start a Google Play services activity that can resolve
			 * error.
			 */
			if (connectionResult.hasResolution())
			{
				try
				{

					// Start an Activity that tries to resolve the error
					connectionResult.startResolutionForResult((Activity) mContext, CONNECTION_FAILURE_RESOLUTION_REQUEST);

				}
				catch (IntentSender.SendIntentException e)
				{

					// Log the error
					if (DBG) e.printStackTrace();
				}
			}
			else
			{

				/*
				 * If no resolution is available, do not retry; log the error code.
				 */
				if (DBG) Log.d(TAG, "Connection failed with error code: " + connectionResult.getErrorCode());
			}
		}
	};

	/**
	 * Request code that the hosting Activity receives in onActivityResult, for both the resolution
	 * and the error dialog.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 900;

	private boolean servicesConnected()
	{

		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode)
		{
			// In debug mode, log the status
			if (DBG) Log.d(TAG, LocationLogMessage.play_services_available);
			return true;

			// Google Play services was not available for some reason
		}
		else
		{
			// Display an error dialog
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) mContext, CONNECTION_FAILURE_RESOLUTION_REQUEST);

			dialog.show();

			if (DBG) Log.d(TAG, LocationLogMessage.google_play_services_is_not_available_on_your_device_);
			return false;
		}
	}

	/*
	 * Constants for location update parameters
	 */
	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;

	// The update interval
	private static final int UPDATE_INTERVAL_IN_SECONDS = 5;

	// A fast interval ceiling
	private static final int FAST_CEILING_IN_SECONDS = 1;

	// Update interval in milliseconds
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

	// A fast ceiling of update intervals
	private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

	/**
	 * Create the location request parameters.
	 */
	private void create()
	{
		// Create a new global location parameters object
		mLocationRequest = LocationRequest.create();
		/*
		 * Set the update interval
		 */
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		// Use low power
		mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		// Set the interval ceiling to one second
		mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
	}

	/**
	 * Send a request for location updates
	 */
	private void startLocationUpdates()
	{
		// Without location permission this returns silently and no updates are requested.
		if (!PermissionUtil.hasLocationAccessPermission(VykeApplication.getApplication())) return;

		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);

		if (DBG) Log.d(TAG, LocationLogMessage.location_requested);
	}

	public Location getLocation()
	{
		// Returns null when permission is missing, the client is not connected, or no last fix
		// exists.
		if (!PermissionUtil.hasLocationAccessPermission(VykeApplication.getApplication())) return null;
		if (mGoogleApiClient.isConnected())
		{
			// Get the current location's latitude & longitude
			Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (currentLocation != null) return currentLocation;
		}
		return null;
	}

	/**
	 * Send a request to remove location updates
	 */
	private void stopLocationUpdates()
	{
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);

		if (DBG) Log.d(TAG, LocationLogMessage.location_updates_stopped);
	}

	public void connectLocationService()
	{
		mGoogleApiClient.connect();
	}

	public void disconnectLocationService()
	{
		// Updates can only be removed through a connected client, so removal must come before
		// disconnect.
		if (mGoogleApiClient.isConnected()) stopLocationUpdates();
		mGoogleApiClient.disconnect();
	}

	@SuppressLint("NewApi")
	public void getAddressFromLocation(final double lat, final double lon, final AddressListener mAddressListener)
	{
		// The Geocoder path can still fall back to the web service inside GetAddressTask when it
		// yields no address.
		if (Geocoder.isPresent())
			new GetAddressTask(mAddressListener, false, lat, lon).execute();
		else
		{

			if (DBG) Log.d(TAG, LocationLogMessage.no_geocoder_available);
			// Fall back to the web geocoding service on a background thread
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String address = findAddressUsingGoogleApi(lat, lon, mAddressListener);
					// An empty or null result is dropped, so getAddress is not called. This
					// listener runs on the worker thread.
					if (!TextUtils.isEmpty(address)) mAddressListener.getAddress(address);
				}
			});
			thread.start();
		}
	}

	public boolean isLocationServiceEnabled()
	{
		boolean isLocationServiceEnabled = false;
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// otherwise getting network status
		if (isGPSEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) isLocationServiceEnabled = true;

		if (DBG) Log.d(TAG, "Location service enabled is : " + isLocationServiceEnabled);
		return isLocationServiceEnabled;
	}

	@SuppressLint("NewApi")
	public void getAddressFromLocation(AddressListener addressListener, boolean isShowProgressDialog)
	{
		// With no permission, no connected client, or no last known fix, the listener is never called.
		if (!PermissionUtil.hasLocationAccessPermission(VykeApplication.getApplication())) return;
		if (Geocoder.isPresent())
		{
			// Uses the last cached fix only, and does not wait for a fresh one.
			Location currentLocation = getLocation();
			if (currentLocation != null)
				new GetAddressTask(addressListener, isShowProgressDialog, currentLocation.getLatitude(), currentLocation.getLongitude()).execute();
		}
		else
		{
			addressListener.errorMessage("Service not available");
		}
	}

	private String findAddressUsingGoogleApi(double latitude, double longitude, AddressListener addressListener)
	{
		// The language is Locale.toString(), for example "en_US".
		String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + Locale.getDefault();
		if (DBG) Log.d(TAG, "Geolocation URl :" + url);
		String formattedAddress = null;
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try
		{
			URL theUrl = new URL(url);

			urlConnection = (HttpURLConnection) theUrl.openConnection();
			InputStream stream = new BufferedInputStream(urlConnection.getInputStream());

			int status = urlConnection.getResponseCode();

			reader = new BufferedReader(new InputStreamReader(stream));
			StringBuffer buffer = new StringBuffer("");
			String line = "";

			String NL = System.getProperty("line.separator");

			// A non-200 status returns null without calling errorMessage.
			if (status == HttpURLConnection.HTTP_OK)
			{
				while ((line = reader.readLine()) != null)
				{
					buffer.append(line + NL);
				}

				JSONObject jsonObject = new JSONObject(buffer.toString());
				JSONArray results = (JSONArray) jsonObject.get("results");
				// Take the first non-empty formatted address
				for (int i = 0, n = results.length(); i < n; i++)
				{
					JSONObject resultObject = results.getJSONObject(i);
					formattedAddress = resultObject.getString("formatted_address");
					// If every result is empty, the last value read is returned, which may be
					// empty.
					if (!TextUtils.isEmpty(formattedAddress))
					{
						break;
					}
				}
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
			// Called on whichever thread runs this method, which is never the main thread here.
			addressListener.errorMessage(x.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					if (DBG) e.printStackTrace();
				}
			}
			if (urlConnection != null) urlConnection.disconnect();
		}
		return formattedAddress;
	}

	private class GetAddressTask extends AsyncTask<Void, Void, String>
	{

		private ProgressDialog mProgressDialog;
		private AddressListener addressListener;
		private boolean isShowProgressDialog;
		private double latitude;
		private double longitude;

		public GetAddressTask(AddressListener addressListener, boolean isShowProgressDialog, double latitude, double longitude)
		{
			this.addressListener = addressListener;
			this.isShowProgressDialog = isShowProgressDialog;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected void onPreExecute()
		{
			if (isShowProgressDialog)
				mProgressDialog = ProgressDialog.show(mContext, "", "Please wait..");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			List<Address> addresses = null;

			/*
			 * Return 1 address.
			 */
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

			try
			{
				// Asks for at most one result. IOException is logged, and the code falls through
				// to the web lookup.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			}
			catch (IOException e1)
			{
				if (DBG) Log.d(TAG, "Error in getting address" + e1.getMessage());
			}

			/*
			 * If the reverse geocode returned an address
			 */
			if (addresses != null && addresses.size() > 0)
			{

				/*
				 * Get the first address
				 */
				Address address = addresses.get(0);
				return String.format("%s, %s, %s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "", address.getLocality(), address.getCountryName());
			}
			else
			{
				return findAddressUsingGoogleApi(latitude, longitude, addressListener);

			}
		}

		@Override
		protected void onPostExecute(String address)
		{
			if (isShowProgressDialog)
				mProgressDialog.dismiss();
			// Unlike the thread path, the listener is always called, with "" when nothing was
			// found.
			if (TextUtils.isEmpty(address)) address = "";

			if (!TextUtils.isEmpty(address)) if (DBG) Log.d(TAG, "Address: " + address);
			addressListener.getAddress(address);
		}
	}

	public void setExpirationTime(long expirationTime)
	{
		mLocationRequest.setExpirationTime(expirationTime);
	}

	public void setExpirationDuration(long expirationDuration)
	{
		mLocationRequest.setExpirationDuration(expirationDuration);
	}

	public void setInterval(long interval)
	{
		mLocationRequest.setInterval(interval);
	}

	public void setFastestInterval(long millis)
	{
		mLocationRequest.setFastestInterval(millis);
	}

	/**
	 * Set the number of location updates.
	 *
	 * @param numUpdates
	 */
	public void setNumUpdates(int numUpdates)
	{
		// Zero or negative counts are ignored, and the previous setting is kept.
		if (numUpdates > 0) mLocationRequest.setNumUpdates(numUpdates);
	}

	/**
	 * Set the minimum displacement between location updates to include location updates for a
	 * particular setting of {@code priority}
	 *
	 * @param smallestDisplacementMeters
	 *            the minimum displacement between location updates in meters.
	 */
	public void setSmallestDisplacement(float smallestDisplacementMeters)
	{
		mLocationRequest.setSmallestDisplacement(smallestDisplacementMeters);
	}

	/**
	 * Set the priority of the request. Use with a priority constant such as
	 * {@link LocationRequest#PRIORITY_HIGH_ACCURACY},
	 * {@link LocationRequest#PRIORITY_BALANCED_POWER_ACCURACY},
	 * {@link LocationRequest#PRIORITY_LOW_POWER},
	 * or {@link LocationRequest#PRIORITY_NO_POWER}.
	 * <p/>
	 * Note that
	 * these constants are implemented as different (positive) integers, so that greater values
	 * correspond to faster/more accurate/more power-hungry requests, and lesser values to
	 * slower/less accurate/low power requests. Therefore if you are interested in a low power
	 * request with coarse accuracy, the more correct way to do so is to call:
	 * {@code request.setPriority(Math.min(LocationRequest.PRIORITY_LOW_POWER,
	 * LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))}.
	 *
	 * @param priority
	 *            a constant such as {@link LocationRequest#PRIORITY_HIGH_ACCURACY},
	 *            {@link LocationRequest#PRIORITY_BALANCED_POWER_ACCURACY},
	 *            {@link LocationRequest#PRIORITY_LOW_POWER}, or
	 *            {@link LocationRequest#PRIORITY_NO_POWER}.
	 */
	public void setPriority(int priority)
	{
		mLocationRequest.setPriority(priority);
	}

	public void stopReceivingLocationUpdates()
	{
		// Stops updates but leaves the client connected. Use disconnectLocationService() to also
		// disconnect.
		if (mGoogleApiClient.isConnected()) LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
	}
}
