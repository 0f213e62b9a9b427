package com.belbelio.android.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.jaltebex.VykeApplication;

/**
 * Read-only view of the call audio routes for the in-call screens: which outputs exist (earpiece,
 * wired headset, Bluetooth headset) and which one is in use. Switching routes goes through
 * ZalteriaCallManager.updateCallState and the SDK telephony.
 */
public class ZalteriaAudioManager {

    private static ZalteriaAudioManager sInstance;

    private final AudioManager mAudioManager;

    private ZalteriaAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Created on first use with the application context.
     */
    public static synchronized ZalteriaAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new ZalteriaAudioManager(VykeApplication.getApplication());
        }
        return sInstance;
    }

    /**
     * The first output device of one of the given types, or null.
     */
    private AudioDeviceInfo findOutput(int... types) {
        for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (device.getType() == type) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * From Android 12 the route is the communication device; before that the SCO flag.
     */
    @SuppressWarnings("deprecation")
    public boolean isBluetoothScoOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = mAudioManager.getCommunicationDevice();
            return device != null && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        }
        return mAudioManager.isBluetoothScoOn();
    }

    @SuppressWarnings("deprecation")
    public boolean isSpeakerphoneOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = mAudioManager.getCommunicationDevice();
            return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Tablets often have no earpiece, so the speaker is their only built-in route.
     */
    public boolean hasEarpiece(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                return true;
            }
        }
        return false;
    }

    public boolean isWiredHeadsetOn() {
        return findOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET) != null;
    }

    /**
     * True when a Bluetooth device that can carry call audio (SCO) is connected.
     */
    public boolean hasBluetoothHeadSetConnected() {
        return findOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO) != null;
    }

    /**
     * The product name of the connected Bluetooth call device, or null when there is none or it
     * reports no name.
     */
    public String connectedDeviceName() {
        AudioDeviceInfo device = findOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        if (device == null || TextUtils.isEmpty(device.getProductName())) {
            return null;
        }
        return device.getProductName().toString();
    }
}
