/*
 * Names three audio states: speaker, phone and Bluetooth.
 */
package com.zalteria.sdk.android;

public enum ZKSupportAudioState {
    SPEAKER,
    PHONE,
    BLUETOOTH
}
