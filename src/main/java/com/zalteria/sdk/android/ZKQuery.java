package com.zalteria.sdk.android;

import java.util.ArrayList;

/**
 * Queriable object. All method some has filter and some does not.
 */
public interface ZKQuery<P> {

	/**
	 * Gets the object.
	 */
	public P get();

	/**
	 * There should be a filter set before calling this method.
	 */
	public ArrayList<P> getList();

	/**
	 * There should be a filter set before calling this method.
	 * @param limit final limit
	 */
	public ArrayList<P> getList(int limit);

	/**
	 * There should be a filter set before calling this method.
	 * @param offset first row position
	 * @param limit final limit
	 */
	public ArrayList<P> getList(int offset, int limit);
}
