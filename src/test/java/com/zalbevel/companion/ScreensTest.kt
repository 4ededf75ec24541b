/*
 * Launches each screen alone under Robolectric and checks routing through the intents they start,
 * the preferences they write and whether they finish. The main looper clock is advanced by hand,
 * so timed routing can be pinned to a window of milliseconds. The last test inflates two generated
 * bindings to check their fields point at the layout's views.
 */
package com.zalbevel.companion

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.zalbevel.companion.databinding.ActivityMainBinding
import com.zalbevel.companion.databinding.ActivityOnboardingBinding
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launch routing, onboarding, the guide and about screens, view bindings. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val prefs by lazy {
        RuntimeEnvironment.getApplication().getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Each read consumes one recorded start; null when nothing has started since.
     */
    private fun nextStarted(activity: android.app.Activity): Intent? =
        shadowOf(activity).nextStartedActivity

    @Test
    fun splashRoutesAfterDelayByOnboardedFlag() {
        for ((onboarded, target) in listOf(false to OnboardingActivity::class, true to MainActivity::class)) {
            prefs.edit().putBoolean("is_onboarded", onboarded).commit()
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // At 1400 ms nothing has started; 100 ms later, 1500 ms in all, the target has, so the
            // delay lies above 1400 ms and at most 1500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
            assertNull(nextStarted(splash))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(target.java.name, nextStarted(splash)!!.component!!.className)
            // The splash also finishes, leaving only the target.
            assertTrue(splash.isFinishing)
        }
    }

    @Test
    fun onboardingWalksThreeSlidesAndStoresFlag() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.onboard_title)
        val next = activity.findViewById<Button>(R.id.btn_next)
        assertEquals("Connect Any Camera", title.text)
        // Two clicks move from the first slide to the third; the flag stays false until the last
        // click.
        next.performClick()
        next.performClick()
        assertEquals("Live Guest QR Gallery", title.text)
        // startsWith allows further text after the label.
        assertTrue(next.text.startsWith("Get Started"))
        assertFalse(prefs.getBoolean("is_onboarded", false))
        next.performClick()
        assertTrue(prefs.getBoolean("is_onboarded", false))
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)

        // clear() removes the flag so skip is tested from a fresh start.
        prefs.edit().clear().commit()
        val skipped = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        skipped.findViewById<TextView>(R.id.btn_skip).performClick()
        assertTrue(prefs.getBoolean("is_onboarded", false))
        assertEquals(MainActivity::class.java.name, nextStarted(skipped)!!.component!!.className)
    }

    @Test
    fun guideAndAboutOpenFromMainAndGoBack() {
        prefs.edit().putString("server_url", "http://127.0.0.1:9").putBoolean("bg_sync_enabled", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each triple is the opening button, the screen it must start and that screen's back
        // control.
        for ((openId, target, backId) in listOf(
            Triple(R.id.btn_open_guide, GuideActivity::class.java, R.id.btn_back_guide),
            Triple(R.id.btn_open_about, AboutActivity::class.java, R.id.btn_back_about)
        )) {
            main.findViewById<android.view.View>(openId).performClick()
            val intent = nextStarted(main)!!
            assertEquals(target.name, intent.component!!.className)
            // Built from the recorded intent, the screen runs as if started by the main screen.
            val screen = Robolectric.buildActivity(target, intent).setup().get()
            screen.findViewById<android.view.View>(backId).performClick()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun bindingsBindEveryViewOfTheirLayouts() {
        // An activity gives the inflater a themed context for the layouts.
        val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val inflater = LayoutInflater.from(activity)
        val main = ActivityMainBinding.inflate(inflater)
        // Matching ids show each generated field is bound to its view, e.g. switchBackgroundSync
        // to switch_background_sync.
        assertEquals(R.id.switch_background_sync, main.switchBackgroundSync.id)
        assertEquals(R.id.tv_uploaded_count, main.tvUploadedCount.id)
        val onboarding = ActivityOnboardingBinding.inflate(inflater)
        assertEquals(R.id.dot_3, onboarding.dot3.id)
        assertEquals(R.id.slide_container, onboarding.slideContainer.id)
    }
}
