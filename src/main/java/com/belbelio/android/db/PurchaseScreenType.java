package com.belbelio.android.db;

/**
 * This enum is used for the type of screen from which a product order is created. 
 * I am using the index of the same in the topup database.
 */
public enum PurchaseScreenType {
	//NOTE: Don't change the order. There would be already topups in the database and create problems
	TOP_UP,
	/**
	 * Stored as ordinals: TOP_UP 0, NEW_PROFILE 1, RENEW_PROFILE 2. Add new values only at the
	 * end.
	 */
	NEW_PROFILE,
	RENEW_PROFILE
}
