/*
 * Lifecycle observer that tells the SDK the app went to background on stop and to foreground on
 * start, and that deletes the temporary encrypted-attachment folder on destroy.
 */
package com.zalteria.sdk.android.internal.main;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;

public class ZKApplicationStateHandler implements LifecycleObserver {

    public ZKApplicationStateHandler(){
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        InnerZalteriaSDK.notifyAppState(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(){
        EncryptionUtil.deleteAttachmentTempEncFolder();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        InnerZalteriaSDK.notifyAppState(false);

        // Legacy files are encrypted on each return to foreground, and only once no registration
        // is pending.
        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            ZKFileStorage.encryptAllLegacyFiles();
        }
    }
}
