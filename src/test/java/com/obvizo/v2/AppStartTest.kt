/*
 * Boots the app under Robolectric the way the launcher would. It checks that GBApplication stored
 * the application context and that the launch intent opens SplashscreenActivity showing the icon.
 * It also checks that MusicService creates a media session.
 */
package com.obvizo.v2

import android.widget.ImageView
import com.obvizo.v2.core.common.activities.SplashscreenActivity
import com.obvizo.v2.core.common.music.MusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the launcher does: the application, the launcher activity, the music service.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsOnTheSplashscreenAndItsMusicService() {
        val app = RuntimeEnvironment.getApplication()
        // This holds only when the manifest names GBApplication as the application class.
        assertSame(app, GBApplication.getAppContext())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashscreenActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SplashscreenActivity::class.java, launch).setup().get()
        // setContentView places the ImageView as the first child of the content frame.
        val icon = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        assertEquals(R.drawable.icon, shadowOf(icon.drawable).createdFromResId)

        val service = Robolectric.setupService(MusicService::class.java)
        assertNotNull(service.sessionToken)
    }
}
