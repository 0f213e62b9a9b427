/*
 * Supplies one shared ZKEventsHandler whose boot-completed hook does nothing.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKEventsHandler;

public class ZKEventsHandlerImpl implements ZKEventsHandler {
    /**
     * Built when the class initializes, so getInstance needs no null check or lock.
     */
    private static final ZKEventsHandlerImpl mInstance = new ZKEventsHandlerImpl();

    private ZKEventsHandlerImpl() {
    }

    /**
     * Get singleton instance
     *
     * @return singleton instance
     */
    public static ZKEventsHandlerImpl getInstance() {
        return mInstance;
    }

    /**
     * @see com.zalteria.sdk.android.ZKEventsHandler#onDeviceBootCompleted()
     */
    @Override
    public void onDeviceBootCompleted() {

    }

}
