package com.belbelio.android.util.location;

/**
 * Callbacks may arrive on a background thread rather than the main thread.
 */
public interface AddressListener
{

	/**
	 * Called with the address string
	 * @param address
	 */
	void getAddress(String address);

	/**
	 *  Called with an error message
	 *  @param errorMessage
	 */
	void errorMessage(String errorMessage);
}
