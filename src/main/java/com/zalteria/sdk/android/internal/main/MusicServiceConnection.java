/*
 * Holds a media controller field and a browser connection callback, but both constructors have
 * empty bodies, so creating one connects nothing and the controller stays null.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

public class MusicServiceConnection {

    private MediaControllerCompat mediaController;

    public MusicServiceConnection(Context context, ComponentName serviceComponent) {

    }

    class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        public MediaBrowserConnectionCallback(Context context) {

        }
    }
}
