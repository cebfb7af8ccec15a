/*
 * Drives MusicService through a MediaControllerCompat on its session and through the
 * PendingIntents of the posted notification's actions. It checks the shadow player, the session
 * state and metadata, and the notification's labels, icons, extras and deep link. setUp creates a
 * fresh service and captures its player. Tests that need a second service destroy the first and
 * call setUp again. The main looper is idled after each action, so prepared listeners and posted
 * work run before the asserts.
 */
package com.obvizo.v2.core.common.music

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obvizo.v2.CommonConstants
import com.obvizo.v2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Drives MusicService as a client does, through the session's transport controls, and the
 * notification's own buttons.
 */
@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var serviceController: ServiceController<MusicService>
    private lateinit var player: ShadowMediaPlayer
    private lateinit var controller: MediaControllerCompat

    @Before
    fun setUp() {
        // Every MediaPlayer created afterwards hands its shadow here, so player ends up as the one
        // the service built in onCreate.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        serviceController = Robolectric.buildService(MusicService::class.java).create()
        // Transport controls on this controller reach the service's SessionCallback.
        controller = MediaControllerCompat(app, serviceController.get().sessionToken!!)
    }

    private fun track(id: String, section: String, art: String? = null, playlist: String = "list-$section"): MediaDescriptionCompat {
        val uri = Uri.parse("https://media.example.com/$id.mp3")
        // Registers a 60 second duration and no preparation delay for the URI, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
        val extras = Bundle().apply {
            // These literal keys match MusicService's KEY_ constants. The playlist defaults to
            // "list-" plus the section.
            putString("__SECTION_ID__", section)
            putString("__PLAYLIST_ID__", playlist)
            putString("__LARGE_THUMBNAIL__", art)
            putString("__UNFORMATTED_ID__", "item-$id")
        }
        return MediaDescriptionCompat.Builder().setMediaId(id).setTitle("Title $id").setSubtitle("Artist $id")
            .setMediaUri(uri).setExtras(extras).build()
    }

    private fun play(vararg tracks: MediaDescriptionCompat) {
        val extras = Bundle().apply { putParcelableArrayList(MusicService.EXTRA_TRACKS, arrayListOf(*tracks)) }
        // The first track's id is requested, so index 0 plays. Idling runs the prepared listener.
        controller.transportControls.playFromMediaId(tracks[0].mediaId, extras)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * singleOrNull yields null when there is no notification or more than one.
     */
    private fun notification(): Notification? =
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
            .singleOrNull()?.notification

    private fun labels() = notification()!!.actions.map { it.title.toString() }

    private fun tap(label: String) {
        // single fails unless exactly one action has that title.
        notification()!!.actions.single { it.title == label }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun playingId() = controller.metadata.description.mediaId

    @Test
    fun playingATrackPostsTheForegroundNotification() {
        play(track("a", "podcasts"), track("b", "podcasts"))

        val posted = shadowOf(serviceController.get()).lastForegroundNotification
        assertEquals("Title a", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Artist a", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // This is index 0 of two tracks, so there is no Previous.
        assertEquals(listOf("Pause", "Next"), posted.actions.map { it.title.toString() })
        assertTrue(posted.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // Expects the deep link to carry the section id and the track's unformatted id, item-a.
        assertEquals(
            CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=podcasts&item=item-a",
            shadowOf(posted.contentIntent).savedIntent.data.toString()
        )
        assertEquals(State.STARTED, player.state)
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(posted.channelId)
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.importance)
    }

    @Test
    fun liveSectionGetsStopAndNoChronometerAndADisabledSectionPostsNothing() {
        play(track("live", "radio"))
        val posted = notification()!!
        assertEquals(R.drawable.ic_stop_white_24dp, posted.actions.single().icon)
        assertFalse(posted.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))

        // Destroying stops the notification and releases the player. setUp then builds a new
        // service and captures a new player shadow.
        serviceController.destroy()
        setUp()
        // Expects the ambiance section to play with no notification at all.
        play(track("quiet", "ambiance"))
        assertEquals(State.STARTED, player.state)
        assertNull(notification())
    }

    @Test
    fun notificationButtonsControlThePlaylist() {
        play(track("a", "podcasts"), track("b", "podcasts"))

        tap("Pause")
        assertEquals(State.PAUSED, player.state)
        assertEquals(listOf("Play", "Next"), labels())

        tap("Play")
        assertEquals(State.STARTED, player.state)
        assertEquals("a", playingId())

        tap("Next")
        assertEquals("b", playingId())
        // At the last of two tracks, Next is gone and Previous comes first.
        assertEquals(listOf("Previous", "Pause"), labels())

        tap("Previous")
        assertEquals("a", playingId())
    }

    @Test
    fun liveStopStopsOrResetsWhereNoBufferIsKept() {
        play(track("live", "radio"))
        tap("Pause")
        // In the radio section, Pause is expected to stop the player rather than pause it.
        assertEquals(State.STOPPED, player.state)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.playbackState.state)

        play(track("live2", "radio_nobuffer"))
        tap("Pause")
        // In radio_nobuffer, the test expects the idle state that MusicService's reset action
        // leaves behind.
        assertEquals(State.IDLE, player.state)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.playbackState.state)
    }

    @Test
    fun liveStopIsDeliveredWhenTheSamePlaylistMovesToALiveSection() {
        // Both tracks share the playlist id mix, but the second track lies in a live section.
        play(track("a", "podcasts", playlist = "mix"), track("live", "radio", playlist = "mix"))
        tap("Next")
        tap("Pause")
        assertEquals(State.STOPPED, player.state)
    }

    @Test
    fun fetchedArtBecomesTheLargeIconAndDestroyRemovesTheNotification() {
        // A file URI lets URL.openStream read the image without a network.
        val art = File("src/main/res/drawable/icon.png").toURI().toString()
        play(track("a", "podcasts", art))
        var icon = notification()!!.getLargeIcon().loadDrawable(app) as BitmapDrawable
        // The fetch runs on a background thread and then posts to the main looper. So the test
        // polls up to 200 times at 10 ms, idling each time, until the large icon has the fetched
        // image's width.
        for (i in 0 until 200) {
            if (icon.bitmap.width == 48) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            icon = notification()!!.getLargeIcon().loadDrawable(app) as BitmapDrawable
        }
        assertEquals(48, icon.bitmap.width)

        serviceController.destroy()
        assertNull(notification())
    }
}
