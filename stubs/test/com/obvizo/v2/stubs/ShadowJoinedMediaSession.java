// Stand-in for the Android host, on the test class path only: under Robolectric a MediaController
// made from a session token is not joined to its session. These shadows join them as Android does:
// the controller reads the session's metadata, hears of its changes and of its release, and its
// transport controls reach the session's callback. Nothing more.
package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@Implements(MediaSession.class)
public class ShadowJoinedMediaSession {

    private static final Map<MediaSession.Token, ShadowJoinedMediaSession> SESSIONS = new HashMap<>();

    @RealObject
    private MediaSession realSession;
    private MediaMetadata metadata;
    private final List<ShadowMediaController> controllers = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        reflector(SessionReflector.class, realSession).__constructor__(context, tag, sessionInfo);
        SESSIONS.put(realSession.getSessionToken(), this);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        for (ShadowMediaController controller : controllers) {
            controller.executeOnMetadataChanged(metadata);
        }
    }

    @Implementation
    protected void release() {
        SESSIONS.remove(realSession.getSessionToken());
        for (ShadowMediaController controller : controllers) {
            controller.executeOnSessionDestroyed();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);
    }

    @Implements(MediaController.class)
    public static class ShadowJoinedMediaController extends ShadowMediaController {

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            ShadowJoinedMediaSession session = SESSIONS.get(token);
            if (session != null) {
                session.controllers.add(this);
                setMetadata(session.metadata);
            }
        }
    }

    /**
     * Posts each call to the session's callback on the session's handler, as the session binder
     * does.
     */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowJoinedTransportControls {

        @RealObject
        private MediaController.TransportControls realControls;

        /**
         * This shadow forwards only pause, playFromMediaId, skipToNext, skipToPrevious, stop and
         * sendCustomAction to the session's callback. Other transport controls, such as play or
         * seekTo, are not routed to the callback by this shadow. On Android, by contrast, every
         * transport control call reaches the session's callback.
         */
        private void send(Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
            ShadowJoinedMediaSession session = SESSIONS.get(controller.getSessionToken());
            Handler handler = session == null ? null : ReflectionHelpers.getField(session.realSession, "mCallback");
            if (handler != null) {
                MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
                handler.post(() -> call.accept(callback));
            }
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(callback -> callback.onCustomAction(action, args));
        }
    }
}
