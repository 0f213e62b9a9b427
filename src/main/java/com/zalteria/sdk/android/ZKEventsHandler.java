package com.zalteria.sdk.android;

/**
 * An interface that can be implemented in order to listen to certain device events like OS HardBoot events.
 * 
 */
public interface ZKEventsHandler {
    /**
     * Callback method that will trigger the notification once the Operating device hardBoot is completed.
     */
    public void onDeviceBootCompleted();
}
