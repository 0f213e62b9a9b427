/*
 * Fixed English log messages as public string constants; the location helper passes some of them
 * to its debug log calls, and the class holds nothing else.
 */
package com.belbelio.android.util.location;

public class LocationLogMessage
{
	public static final String google_play_services_is_not_available_on_your_device_ = "Google Play services is not available on your device.";
	public static final String play_services_available = "Google Play services is available";
	public static final String periodic_update_stop = "Stopping periodic updates";
	public static final String no_connection = "No connection: Cannot request location";
	public static final String location_updates_stopped = "Periodic updates stopped";
	public static final String no_location_available = "Location not available";
	public static final String stop_updates = "Stop Updates";
	public static final String location_services_disconnected = "Location services disconnected";
	public static final String no_address_found = "No address found for location";
	/**
	 * Logged when Geocoder.isPresent() is false, just before the address lookup falls back to the
	 * web geocoding request on a new thread.
	 */
	public static final String no_geocoder_available = "Cannot get address. No geocoder available.";
	public static final String location_services_connected = "Location services connected";
	public static final String start_updates = "Start Updates";
	/**
	 * Logged only after the location permission check passes and the update request has been sent.
	 */
	public static final String location_requested = "Periodic updates requested";
}
