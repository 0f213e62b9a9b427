/*
 * Runs a media-browser service that exists to own one media session. The session is held in a
 * static field so the nested receiver and getMediaSession can reach it from outside the service
 * instance. onCreate builds and activates the session and publishes its token, and onDestroy
 * deactivates it, releases it and clears the field. Media-button intents that arrive through
 * onStartCommand or StepDetailMediaReceiver are handed to that session, whose callback consumes
 * them.
 */
package com.belbelio.android.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.Collections;
import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    private static final String TAG = "MediaPlaybackService";
    private static final boolean DBG = false;
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    /**
     * Null before onCreate and after onDestroy; it is read by getMediaSession and
     * StepDetailMediaReceiver.
     */
    private static MediaSessionCompat mediaSession;
    private static PlaybackStateCompat.Builder stateBuilder;

    static MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    private void initializeMediaSession() {
        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        // Clears the session's media-button pending intent, so the system holds no intent for
        // restarting this session once it is inactive.
        mediaSession.setMediaButtonReceiver(null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        // The action bits tell controllers which commands are enabled; the state reports playing
        // at position 0 with speed 0.
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_REWIND)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, 0);

        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(new MySessionCallback());
        mediaSession.setActive(true);

        // Browser clients need this token to build a controller for the session.
        setSessionToken(mediaSession.getSessionToken());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initializeMediaSession();
    }

    @Override
    public void onDestroy() {
        // The null check lets destroy run even when no session exists.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    /**
     * When onGetRoot returns null the framework refuses the connection; a granted client gets the
     * empty root, and onLoadChildren answers every parent id with an empty list.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 @Nullable Bundle rootHints) {
        // Only this app's own process may connect
        if (clientUid == android.os.Process.myUid()) {
            return new BrowserRoot(MY_EMPTY_MEDIA_ROOT_ID, null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        //  Browsing not allowed
        result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The KeyEvent in a media-button start intent is dispatched to the session's controller
        // before default start handling.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Media Button intent listener class.
     */
    public static class StepDetailMediaReceiver extends BroadcastReceiver {
        public StepDetailMediaReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
    }

    private class MySessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onFastForward() {
        }

        @Override
        public void onRewind() {
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Returning true on every path marks each event handled, so the base callback never
            // maps a key to onPlay or onPause.
            if (!mediaButtonEvent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                return true;
            }
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            return true;
        }
    }

}
