/*
 * Runs a media browser service whose only job is to own an active media session that claims media
 * buttons and transport controls. The session is created in onCreate and kept in a static field,
 * so getMediaSession and StepDetailMediaReceiver can reach it; it is released in onDestroy.
 * Browsing is allowed only for this app's own uid and always yields an empty list. The session
 * callback logs and consumes events without playing anything.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zalteria.sdk.android.internal.common.ZKLog;

import java.util.Collections;
import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
    /**
     * Static so the receiver can reach it; it is null until the first onCreate runs.
     */
    private static MediaSessionCompat mediaSession;
    private static PlaybackStateCompat.Builder stateBuilder;
    private static final String TAG = "MediaPlaybackService";
    private static final boolean DBG = false;

    static MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Each callback here only logs when DBG is on; none of them changes the playback state.
     */
    private class MySessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            if (DBG) {
                ZKLog.d(TAG, "MySessionCallback() onPlay ");
            }
        }

        @Override
        public void onPause() {
            if (DBG) {
                ZKLog.d(TAG, "MySessionCallback() onPause ");
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            String data = mediaButtonEvent.getAction();

            if (data.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            }
            // Returning true for every intent marks the event as handled, so the base class never
            // turns buttons into onPlay or onPause calls.
            return true;
        }

        @Override
        public void onFastForward() {
            if (DBG) {
                ZKLog.d(TAG, "MySessionCallback() onFastForward ");
            }
        }

        @Override
        public void onRewind() {
            if (DBG) {
                ZKLog.d(TAG, "MySessionCallback() onRewind ");
            }
        }
    }

    private void initializeMediaSession() {
        if (DBG) {
            ZKLog.d(TAG, "initializeMediaSession() ");
        }

        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        // These flags ask the system to route media buttons and transport controls to this
        // session.
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setMediaButtonReceiver(null);

        // These actions advertise what controllers may request; the playback state itself stays at
        // the builder's default.
        stateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        mediaSession.setPlaybackState(stateBuilder.build());

        mediaSession.setCallback(new MySessionCallback());
        mediaSession.setActive(true);
        // Publishing the token lets connected browser clients build a controller for this session.
        setSessionToken(mediaSession.getSessionToken());
    }


    @Override
    public void onCreate() {
        if (DBG) {
            ZKLog.d(TAG, "onCreate() ");
        }
        super.onCreate();
        initializeMediaSession();
    }

    @Override
    public void onDestroy() {
        if (DBG) {
            ZKLog.d(TAG, "onDestroy() ");
        }
        super.onDestroy();
        // Releases the session after the base class teardown.
        mediaSession.release();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 @Nullable Bundle rootHints) {

        if (DBG) {
            ZKLog.d(TAG, "onGetRoot() ");
        }

        // Only callers running under this app's uid get a root; any other client gets null, which
        // refuses the connection.
        boolean isAllowBrowsing = clientUid == Process.myUid();
        if (isAllowBrowsing) {
            return new BrowserRoot(MY_EMPTY_MEDIA_ROOT_ID, null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (DBG) {
            ZKLog.d(TAG, "onLoadChildren() ");
        }

        // Always sends an empty list, whatever parentId is.
        result.sendResult(Collections.emptyList());
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        if (DBG) {
            ZKLog.d(TAG, "onStartCommand() ");
        }

        // Feeds the start intent to the session's media-button handling; START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
        return START_NOT_STICKY;
    }

    /**
     * A static nested receiver that forwards any intent it gets to the shared session from
     * getMediaSession.
     */
    public static class StepDetailMediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            MediaButtonReceiver.handleIntent(getMediaSession(), intent);
        }

    }
}
