/*
 * Builds and maintains the media notification that keeps MusicService in the foreground, and turns
 * taps on its buttons into transport-control calls on the service's media session. A
 * MediaControllerCompat bound to the service's session token supplies metadata and playback state,
 * from which a MediaStyle notification with previous, play/pause or stop, and next actions is
 * built and handed to the service. The buttons fire package-scoped broadcasts that this same
 * object receives once startNotification registers it, and onReceive maps each action to a
 * transport call. A controller callback keeps the cached state and metadata current and reposts
 * the notification when metadata changes. The mNotificationDisplayed flag, shared by start, stop,
 * the callback and the builder, decides what gets registered and whether timing details are
 * applied.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Fixed id, so each foreground start, repost through notify and cancel addresses the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five action broadcasts share this request code; they remain separate PendingIntents
     * because their intent actions differ.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Actions fired by the notification buttons; the receiver filter built in startNotification
     * lists these same strings.
     */
    private static final String ACTION_PAUSE = "com.obvizo.sampleapp.pause";
    private static final String ACTION_PLAY = "com.obvizo.sampleapp.play";
    private static final String ACTION_STOP = "com.obvizo.sampleapp.stop";
    private static final String ACTION_PREV = "com.obvizo.sampleapp.prev";
    private static final String ACTION_NEXT = "com.obvizo.sampleapp.next";
    /**
     * Sent through sendCustomAction when stop is tapped and the section asks for no buffering
     * after stop.
     */
    static final String ACTION_RESET = "ACTION_RESET";

    /**
     * Appended to the deep-link scheme and filled with section id, then item id; section "s1" and
     * item "42" give the scheme followed by "#!section=s1&item=42".
     */
    private static final String DEEPLINK_ITEM = "#!section=%s&item=%s";

    private MusicService mMusicService;
    private NotificationManagerCompat mNotificationManager;

    /**
     * Compared with the service's current token in updateSessionToken to decide whether the
     * controller must be rebuilt.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Cached from the controller in startNotification and by the callback; createNotification
     * returns null while either is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * Built once in the constructor and reused by every rebuilt notification.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent; //For live stream
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Gates callback registration in updateSessionToken, re-registration in startNotification and
     * the timing section of setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;

    /**
     * Overwritten from metadata on every createNotification, so onReceive and startNotification
     * see the latest metadata's values.
     */
    private String mSectionId;
    private String mPlaylistId;

    /**
     * Live sections show a stop button instead of pause and get no chronometer.
     */
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;

        // Binds the controller first; if the service has no session token yet, mController and
        // mTransportControls stay null.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();

        // The same flags serve all five broadcast PendingIntents below.
        int pendingFlags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);

        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), pendingFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), pendingFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), pendingFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), pendingFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), pendingFlags);

        // Cancel all notifications
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String section_id, String playlist_id) {
        // Both ids are required; a null one leaves any current notification untouched.
        if (section_id == null || playlist_id == null) {
            return;
        }
        // A section can turn the notification player off through settings, in which case nothing
        // is posted.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(section_id)) {
            return;
        }

        // Reads fresh values directly, since the callback may not be registered yet.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // createNotification has just overwritten mPlaylistId from the current metadata, so this
        // compares the argument with the metadata's playlist id; registration happens on a first
        // display or when they differ.
        if (!mNotificationDisplayed || !playlist_id.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // addPlayPauseAction attaches the stop intent for a live stream and the pause intent
                // otherwise; both stay in the filter, as the section can change within a playlist.
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);

                // Not exported, so only broadcasts from inside the app reach onReceive.
                ContextCompat.registerReceiver(mMusicService, this, filter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        if (notification != null) {
            // Set only after building, so on a first start (flag false unless setStarted set it)
            // the builder skipped the timing and ongoing settings of setNotificationPlaybackState.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }

    }

    private String createNotificationChannel(final String channelID, final String channelName) {
        // Low importance keeps the channel silent; private visibility hides content on a secure
        // lock screen. Returns the id so the caller can hand it straight to the builder.
        NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channelID;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Acts only while displayed, so a second call does nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // Passing true also removes the notification when leaving the foreground state.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Throws IllegalArgumentException if the receiver is not registered, which the
                // catch below absorbs.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                //Ignore the exception when the receiver has already been unregistered
            }
        }
    }

    /**
     * This will set up the starting state when a controller wants to play the music for the first time.
     */
    public void setStarted(boolean notification) {
        // Lets the service mark the notification as shown without posting it, which changes
        // whether startNotification re-registers and whether updateSessionToken registers the
        // callback.
        mNotificationDisplayed = notification;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Play restarts the current item by its media id from cached metadata; an id that
                // fails the validity check does nothing.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // Reset the player if this setting is enable.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction(ACTION_RESET, null);
                } else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Rebinds only on a change: null to a token, or a token to a different one or to null.
        // When the fresh token is null the callback is removed but mController and
        // mTransportControls keep the old instances.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // Single-top, so an existing splash activity on top receives the intent instead of a new
        // instance.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink()));
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    //When clicked on the notification, the activity will be opened at the appropriate item detail.
    private String createInternalLink() {
        // Returns an empty string unless both section and item ids are present.
        String item_id = mMetadata.getString(MusicService.KEY_UNFORMATTED_ID);
        return !TextUtils.isEmpty(mSectionId) && !TextUtils.isEmpty(item_id) ? String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + DEEPLINK_ITEM, mSectionId, item_id) : "";
    }

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }
        mSectionId = mMetadata.getString(MusicService.KEY_SECTION_ID);
        mPlaylistId = mMetadata.getString(MusicService.KEY_PLAYLIST_ID);
        // String.valueOf turns a missing section id into the text "null" before the settings
        // lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        // Channels exist from API 26; below that the id is passed as it is.
        String channelId = Utils.hasOreo_API26() ? createNotificationChannel("media_channel", "gb_media_channel") : "media_channel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

        MediaDescriptionCompat description = mMetadata.getDescription();
        Bitmap art;

        // Falls back to the app icon without a thumbnail URL, and to a generic track icon when the
        // cache has no bitmap for the URL.
        String artUrl = mMetadata.getString(MusicService.KEY_LARGE_THUMBNAIL);
        if (artUrl == null || artUrl.isEmpty()) {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        } else {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        }

        // Counts only the previous action, and the count is passed to setShowActionsInCompactView
        // as one index: 0 without previous points at play/pause, 1 with previous also points at
        // play/pause, so the compact view shows only that button.
        int nbCompactActions = 0;

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            nbCompactActions++;
        }

        addPlayPauseAction(notificationBuilder);

        // Next is not counted because it follows play/pause.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }


        notificationBuilder.setColorized(true);

        // The session token lets system media controls attach to the session; the cancel button
        // sends a media stop key.
        notificationBuilder.setStyle(new MediaStyle()
                .setShowActionsInCompactView(nbCompactActions)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // May be cleared again by setNotificationPlaybackState when not playing.
        if (!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }
        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        // Broadcasts a stop key-down as a media button event within this package; request code 0
        // keeps it apart from the action intents.
        Intent stopIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        stopIntent.setPackage(mMusicService.getPackageName());
        stopIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, stopIntent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Playing shows the pause label with a stop icon and intent for live streams, a pause icon
        // and intent otherwise; any other state shows play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When not displayed, demotes the service from the foreground while keeping the
        // notification and skips timing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Back-dates the timestamp by the position so a chronometer shows elapsed time;
            // position 30000 ms sets when to now minus 30 s, reading 0:30.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Registered while the notification is displayed; state changes only update the cache, and
     * metadata changes rebuild and repost.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or none demotes the service from the foreground but leaves the notification
            // posted.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;

            // The rebuild uses the latest state cached by onPlaybackStateChanged.
            Notification notification = createNotification();
            if (notification == null)
                return;

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Rebinds to the service's current token if it has a new one; a RemoteException is
                // dropped, leaving the previous binding.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };
}
