/*
 * Checks the sync switch, exit dialog and minimise button by their effects outside the screen:
 * preferences seeded before launch, service starts and stops recorded by the application shadow,
 * the notification text the service posts, and the state of an upload request in WorkManager.
 * Helpers consume recorded starts and stops, so each assertion reads only what happened since the
 * previous read.
 */
package com.zalbevel.companion

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalbevel.companion.service.CameraLiveService
import com.zalbevel.companion.upload.UploadWorker
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowDialog

/** The background sync switch and service, the exit dialog and minimise. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {

    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val prefs by lazy { app.getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE) }

    private fun launchMain(syncOn: Boolean): MainActivity {
        // commit writes synchronously, so the activity built next reads these values; the local
        // URL refuses connections, so no network call succeeds.
        prefs.edit().putString("server_url", "http://127.0.0.1:9").putBoolean("bg_sync_enabled", syncOn).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs a started service intent through the service and reads its notification's text. */
    private fun notificationText(started: Intent?): String {
        assertEquals(CameraLiveService::class.java.name, started!!.component!!.className)
        // create then startCommand runs onStartCommand, which posts the foreground notification
        // read below.
        val service = Robolectric.buildService(CameraLiveService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    /**
     * Each read consumes one recorded stop; null means none since the last read.
     */
    private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

    @Test
    fun syncSwitchStoresChoiceAndStartsOrStopsTheService() {
        launchMain(syncOn = false)
        assertNull(shadowOf(app).nextStartedService)

        val activity = launchMain(syncOn = true)
        assertEquals("Live Camera Ready", notificationText(shadowOf(app).nextStartedService))
        val switch = activity.findViewById<SwitchCompat>(R.id.switch_background_sync)
        val appStatus = activity.findViewById<TextView>(R.id.tv_pipeline_app_status)
        assertTrue(switch.isChecked)

        val workManager = WorkManager.getInstance(app)
        // The one-hour delay keeps the worker from running, so CANCELLED can only come from the
        // switch turning sync off.
        val upload = OneTimeWorkRequest.Builder(UploadWorker::class.java).setInitialDelay(1, TimeUnit.HOURS).build()
        // result.get() waits until the request is stored, so the later cancel finds it.
        workManager.enqueue(upload).result.get()
        switch.performClick()
        assertFalse(prefs.getBoolean("bg_sync_enabled", true))
        assertEquals(CameraLiveService::class.java.name, stoppedService())
        assertEquals("Paused", appStatus.text.toString())
        // Cancelling finishes asynchronously, so the state is polled every 20 ms for up to 5 s.
        val end = System.currentTimeMillis() + 5_000
        while (workManager.getWorkInfoById(upload.id).get()!!.state != WorkInfo.State.CANCELLED) {
            assertTrue("upload work not cancelled", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }

        // Switching back on must start the service again, now with a different text than at
        // launch.
        switch.performClick()
        assertTrue(prefs.getBoolean("bg_sync_enabled", false))
        assertEquals("Live Camera Sync Active", notificationText(shadowOf(app).nextStartedService))
        assertEquals("Active", appStatus.text.toString())
    }

    @Test
    fun backAlwaysAsksAndEachExitChoiceActs() {
        val activity = launchMain(syncOn = true)
        // Drops the launch's recorded start so the neutral choice can be shown to start nothing.
        shadowOf(app).clearStartedServices()

        // Presses back, clicks one button of the newest dialog, then idles the main looper so
        // posted work runs before the checks.
        fun choose(button: Int) {
            activity.onBackPressedDispatcher.onBackPressed()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        choose(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(activity.isFinishing || shadowOf(activity).isTaskMovedToBack)
        assertNull(shadowOf(app).nextStartedService)

        // Positive minimises: task to back, service restarted with the background text, activity
        // kept.
        choose(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertEquals("Live Camera Sync Running in Background", notificationText(shadowOf(app).nextStartedService))
        assertFalse(activity.isFinishing)

        // Negative stops the service and finishes the screen.
        choose(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(CameraLiveService::class.java.name, stoppedService())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun minimiseMovesTheTaskBackAndRestartsTheServiceOnlyWithSyncOn() {
        // Each round relaunches with the flag set and clears recorded starts, so only the minimise
        // click's effect is counted.
        for (syncOn in listOf(true, false)) {
            val activity = launchMain(syncOn)
            shadowOf(app).clearStartedServices()
            activity.findViewById<Button>(R.id.btn_minimize_app).performClick()
            assertTrue(shadowOf(activity).isTaskMovedToBack)
            assertEquals(syncOn, shadowOf(app).nextStartedService != null)
        }
    }
}
