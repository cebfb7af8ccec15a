/*
 * Plays a playlist through one MediaPlayer and publishes it on a media session. The playlist
 * arrives in the extras of playFromMediaId, and the track with the matching id is played. play
 * publishes metadata, may fetch album art and republish it, and prepares the player
 * asynchronously. The prepared listener then starts playback, marks the state playing and hands
 * the track's section and playlist ids to MusicNotificationManager. mPlaylist and mCurrentIndex
 * are the shared state read by the skip limits, the allowed actions and the notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist of tracks through a MediaPlayer, publishes it on a media session and keeps the
 * media notification in step through MusicNotificationManager.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /**
     * Key of the playFromMediaId extras that holds the playlist: an ArrayList of
     * MediaDescriptionCompat.
     */
    public static final String EXTRA_TRACKS = "com.obvizo.v2.music.TRACKS";

    /**
     * These are extras keys that each track description carries. toMetadata copies them into the
     * session metadata under the same names, so controllers can read them back.
     */
    public static final String KEY_SECTION_ID = "__SECTION_ID__";
    public static final String KEY_PLAYLIST_ID = "__PLAYLIST_ID__";
    public static final String KEY_LARGE_THUMBNAIL = "__LARGE_THUMBNAIL__";
    public static final String KEY_UNFORMATTED_ID = "__UNFORMATTED_ID__";

    private static final String TAG = "MusicService";
    /**
     * onGetRoot returns this root to every client, and onLoadChildren ignores the parent id it is
     * asked for.
     */
    private static final String MEDIA_ROOT_ID = "root";

    private MediaSessionCompat mSession;
    private MediaPlayer mMediaPlayer;
    private MusicNotificationManager mNotificationManager;

    /**
     * The whole list is replaced by onPlayFromMediaId. mCurrentIndex stays -1 until the first call
     * to play sets it.
     */
    private final List<MediaDescriptionCompat> mPlaylist = new ArrayList<>();
    private int mCurrentIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());

        mMediaPlayer = new MediaPlayer();
        // The prepareAsync call in play ends here. The player starts and the session reports
        // playing before the notification is started for the current track.
        mMediaPlayer.setOnPreparedListener(player -> {
            player.start();
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            startNotification();
        });

        // A failure here aborts onCreate with an unchecked exception, because onDestroy and the
        // callbacks rely on the manager being set.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    /**
     * These pass straight to startForeground and stopForeground. removeNotification decides
     * whether the foreground notification is also removed.
     */
    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Lists the current playlist as playable items. The list is empty before any
        // playFromMediaId.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaDescriptionCompat track : mPlaylist) {
            items.add(new MediaBrowserCompat.MediaItem(track, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    /**
     * Sets mCurrentIndex first, because the art callback, setPlaybackState and startNotification
     * all read it. index must lie within mPlaylist.
     */
    private void play(int index) {
        mCurrentIndex = index;
        final MediaDescriptionCompat track = mPlaylist.get(index);
        mSession.setMetadata(toMetadata(track));

        final String artUrl = track.getExtras().getString(KEY_LARGE_THUMBNAIL);
        // A fetch starts only for a non-empty URL that is not yet in the cache.
        if (artUrl != null && !artUrl.isEmpty() && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Setting the metadata again rebuilds the notification, now with the art.
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                // This runs on the main thread after the download, and the identity check drops
                // art for a track that is no longer current. Example: play a, then skip to b
                // before a's art arrives. mPlaylist.get(1) is b, not a, so nothing is republished.
                // A replaced playlist also fails the check, because its objects differ.
                if (mCurrentIndex >= 0 && mPlaylist.get(mCurrentIndex) == track) {
                    mSession.setMetadata(toMetadata(track));
                }
            });
        }

        // MediaPlayer accepts setDataSource only in its idle state, and reset returns it there
        // from any earlier track.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(this, track.getMediaUri());
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + track.getMediaUri(), e);
            // Only an IOException lands here. The player stays unprepared and the session reports
            // an error.
            setPlaybackState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * Maps the id, title and subtitle to metadata keys and copies the four extras keys. A key
     * absent from extras is stored as null.
     */
    private static MediaMetadataCompat toMetadata(MediaDescriptionCompat track) {
        Bundle extras = track.getExtras();
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.getSubtitle())
                .putString(KEY_SECTION_ID, extras.getString(KEY_SECTION_ID))
                .putString(KEY_PLAYLIST_ID, extras.getString(KEY_PLAYLIST_ID))
                .putString(KEY_LARGE_THUMBNAIL, extras.getString(KEY_LARGE_THUMBNAIL))
                .putString(KEY_UNFORMATTED_ID, extras.getString(KEY_UNFORMATTED_ID))
                .build();
    }

    private void setPlaybackState(int state) {
        // Play, pause, stop and play-by-id are always offered, and the skip actions depend on the
        // position. Example: with two tracks, index 0 adds only next and index 1 adds only
        // previous. With one track, neither is added.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position comes from the player, and the speed is always 1, even when paused or
        // stopped.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mMediaPlayer.getCurrentPosition(), 1f)
                .build());
    }

    /**
     * mCurrentIndex must point into mPlaylist.
     */
    private void startNotification() {
        Bundle extras = mPlaylist.get(mCurrentIndex).getExtras();
        mNotificationManager.startNotification(extras.getString(KEY_SECTION_ID), extras.getString(KEY_PLAYLIST_ID));
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (extras != null) {
                // The class loader lets the bundle unparcel MediaDescriptionCompat items that came
                // from another process.
                extras.setClassLoader(MediaDescriptionCompat.class.getClassLoader());
                List<MediaDescriptionCompat> tracks = extras.getParcelableArrayList(EXTRA_TRACKS);
                // Without a track list, the id is looked up in the playlist already held.
                if (tracks != null) {
                    mPlaylist.clear();
                    mPlaylist.addAll(tracks);
                }
            }
            // Plays the first track whose id matches. An unknown id leaves the player untouched.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            mMediaPlayer.pause();
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            startNotification();
        }

        @Override
        public void onSkipToNext() {
            if (mCurrentIndex + 1 < mPlaylist.size()) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onStop() {
            // After stop, the player needs the reset and prepare that play performs. The
            // notification is not updated here.
            mMediaPlayer.stop();
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only this action is handled, and any other action is ignored. The player is left
            // idle until play runs again.
            if (MusicNotificationManager.ACTION_RESET.equals(action)) {
                // Reset drops what the player has buffered.
                mMediaPlayer.reset();
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
        }
    }
}
