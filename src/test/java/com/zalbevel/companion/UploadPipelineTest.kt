/*
 * Runs the upload path end to end inside Robolectric: settings and the health badge against a
 * local event server or a refused address, photos entering the queue from the camera intent or a
 * gallery pick, UploadWorker sending them, and the clear-queue dialog. Each test starts with no
 * work and no rows, launches MainActivity with seeded preferences, and waits by polling while
 * draining the main looper, since database, network and worker results arrive asynchronously.
 */
package com.zalbevel.companion

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalbevel.companion.data.AppDatabase
import com.zalbevel.companion.data.QueuedPhoto
import com.zalbevel.companion.upload.UploadWorker
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.EventServer

/** Settings, health badge, camera and gallery capture, upload queue, clear queue. */
@RunWith(RobolectricTestRunner::class)
class UploadPipelineTest {

    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val dao by lazy { AppDatabase.getDatabase(app).photoDao() }
    /**
     * A fresh temp directory per test instance; the server stores uploads beneath it, one folder
     * per slug.
     */
    private val serverDir: File = Files.createTempDirectory("event-server").toFile()
    private var server: EventServer? = null
    /**
     * Kept so a test can recreate the launched screen.
     */
    private var controller: ActivityController<MainActivity>? = null
    /** Nothing listens here: connections are refused. */
    private val deadUrl = "http://127.0.0.1:9"

    /**
     * WorkManager and Room are process-wide, so earlier work and rows are removed first;
     * clearAllTables is kept off the main thread.
     */
    @Before
    fun resetQueue() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() }
    }

    @After
    fun stopServer() {
        // Null when the test never started a server.
        server?.stop()
    }

    private fun startServer(): String {
        // Port 0 takes any free port, read back to build the URL.
        server = EventServer(0, serverDir.toPath())
        return "http://127.0.0.1:${server!!.port()}"
    }

    private fun launchMain(serverUrl: String): MainActivity {
        // Sync is off, so no service start mixes into these tests.
        app.getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", serverUrl).putString("event_slug", "gala-night")
            .putBoolean("bg_sync_enabled", false).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    }

    /**
     * Polls every 50 ms for up to 15 s, idling the main looper before each check so results posted
     * from background work reach the views.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun pending() = runBlocking { dao.getPendingPhotos() }

    /** Plays the gallery: answers the pick with one content stream per photo. */
    private fun pickFromGallery(activity: MainActivity, vararg photos: ByteArray) {
        activity.findViewById<Button>(R.id.btn_pick_gallery_photos).performClick()
        // The button must start a GET_CONTENT request; the same intent keys the result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Each photo gets its own content URI with its bytes registered, named photo0, photo1 and
        // so on in order.
        val uris = photos.mapIndexed { i, bytes ->
            Uri.parse("content://gallery/photo$i").also {
                shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
            }
        }
        // The first URI creates the ClipData and the rest are appended, the shape of a
        // multi-select result.
        val clip = ClipData.newRawUri(null, uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun settingsLoadLockedRefuseEmptyFieldsAndSaveAndRecheck() {
        val url = startServer()
        // The live server is up but the screen starts on the refused address, so saving the live
        // URL later must flip the badge.
        val activity = launchMain(deadUrl)
        val urlField = activity.findViewById<EditText>(R.id.et_server_url)
        val slugField = activity.findViewById<EditText>(R.id.et_event_slug)
        val save = activity.findViewById<Button>(R.id.btn_save_config)
        assertEquals(deadUrl, urlField.text.toString())
        assertEquals("gala-night", slugField.text.toString())
        // Saved settings load locked.
        assertFalse(urlField.isEnabled)
        waitFor("offline badge") { text(activity, R.id.tv_pipeline_cloud_status).startsWith("Offline") }

        // The first press only unlocks the fields.
        save.performClick()
        assertTrue(urlField.isEnabled && slugField.isEnabled)
        // A URL of only blanks is refused with a field error.
        urlField.setText(" ")
        save.performClick()
        assertEquals(activity.getString(R.string.error_server_url), urlField.error)
        urlField.setText(url)
        slugField.setText("")
        save.performClick()
        assertEquals(activity.getString(R.string.error_event_slug), slugField.error)
        // After a refused save the fields stay editable and the stored URL is unchanged.
        assertTrue(urlField.isEnabled)
        val prefs = app.getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE)
        assertEquals(deadUrl, prefs.getString("server_url", null))

        slugField.setText("wedding")
        // A valid save locks the fields, stores both values and rechecks health against the new
        // URL.
        save.performClick()
        assertFalse(urlField.isEnabled)
        assertEquals(url, prefs.getString("server_url", null))
        assertEquals("wedding", prefs.getString("event_slug", null))
        waitFor("live badge") { text(activity, R.id.tv_pipeline_cloud_status).startsWith("R2 Live") }
    }

    @Test
    fun healthBadgeShowsLiveForTheServer() {
        val activity = launchMain(startServer())
        waitFor("live badge") { text(activity, R.id.tv_pipeline_cloud_status).startsWith("R2 Live") }
    }

    @Test
    fun healthBadgeShowsOfflineForAnErrorOrNoAnswer() {
        val url = startServer()
        val activity = launchMain(url)
        waitFor("live badge") { text(activity, R.id.tv_pipeline_cloud_status).startsWith("R2 Live") }
        // Each failing URL is checked right after the live one, so the badge must go from live to
        // offline: /missing answers with an error status, the refused address not at all.
        for (failing in listOf("$url/missing", deadUrl)) {
            activity.checkCloudHealth(url)
            shadowOf(Looper.getMainLooper()).idle()
            activity.checkCloudHealth(failing)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(failing, text(activity, R.id.tv_pipeline_cloud_status).startsWith("Offline"))
        }
    }

    @Test
    fun phoneCameraAsksPermissionThenQueuesTheWrittenPhoto() {
        val activity = launchMain(deadUrl)
        val capture = activity.findViewById<Button>(R.id.btn_capture_phone_photo)
        capture.performClick()
        // The first press must ask only for CAMERA.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // A denial must show the toast and start no capture.
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Camera permission is required to capture photos directly", ShadowToast.getTextOfLatestToast())
        // Consumes the recorded request so the next read returns the capture intent.
        shadowOf(activity).nextStartedActivityForResult // the permission request

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        capture.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI must use the app's FileProvider authority.
        assertEquals("com.zalbevel.companion.fileprovider", uri.authority)
        // Registers a FileProvider for that authority so the test can write through the URI as a
        // camera app would.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = uri.authority; grantUriPermissions = true })
        val photo = byteArrayOf(1, 2, 3, 4, 5)
        app.contentResolver.openOutputStream(uri)!!.use { it.write(photo) }
        // The screen is recreated, as on a rotation, while the camera app is open.
        val recreated = controller!!.recreate().get()
        // The result reaches the recreated screen, so the capture's output location must survive
        // recreation.
        shadowOf(recreated).receiveResult(request.intent, Activity.RESULT_OK, null)

        waitFor("queued photo") { pending().size == 1 }
        // The queued file holds exactly the bytes written through the URI.
        assertArrayEquals(photo, File(pending()[0].filePath).readBytes())
        waitFor("queued count") { text(recreated, R.id.tv_queued_count) == "1" }
    }

    @Test
    fun galleryPhotosAreCopiedAndQueuedAndEmptyOnesSkipped() {
        val activity = launchMain(deadUrl)
        // The empty middle photo must be skipped, leaving two rows.
        pickFromGallery(activity, "first".toByteArray(), ByteArray(0), "second".toByteArray())
        waitFor("two queued photos") { pending().size == 2 }
        val rows = pending()
        assertEquals(listOf("gala-night", "gala-night"), rows.map { it.eventSlug })
        assertEquals(setOf("first", "second"), rows.map { File(it.filePath).readText() }.toSet())
        // Copies sit under the parent of the app's external files directory, not at the content
        // URIs.
        assertTrue(rows.all { it.filePath.startsWith(app.getExternalFilesDir(null)!!.parent!!) })
        waitFor("queued count") { text(activity, R.id.tv_queued_count) == "2" }
    }

    @Test
    fun queuedPhotosAreUploadedForTheirSlugAndCounted() {
        val activity = launchMain(startServer())
        val photos = listOf("jpeg-one".toByteArray(), "jpeg-two".toByteArray())
        pickFromGallery(activity, *photos.toTypedArray())
        // Waiting on both counters checks the upload and the count Flows together.
        waitFor("counts") { text(activity, R.id.tv_uploaded_count) == "2" && text(activity, R.id.tv_queued_count) == "0" }
        // The server keeps one file per upload in the slug's folder; they are sorted by name
        // before comparing with the pick order.
        val stored = File(serverDir, "gala-night").listFiles()!!.sortedBy { it.name }
        assertEquals(photos.map { it.toList() }, stored.map { it.readBytes().toList() })
        assertTrue(text(activity, R.id.tv_pipeline_cloud_status).startsWith("R2 Live"))
    }

    @Test
    fun failedUploadStaysPendingAndIsRetried() {
        val activity = launchMain(deadUrl)
        pickFromGallery(activity, "photo".toByteArray())
        val workManager = WorkManager.getInstance(app)
        // Back in ENQUEUED with at least one run is what a retry result leaves; WorkManager tags
        // each request with its worker's class name.
        waitFor("a failed attempt") {
            workManager.getWorkInfosByTag(UploadWorker::class.java.name).get()
                .any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount >= 1 }
        }
        // The failed photo remains pending.
        assertEquals(1, pending().size)
    }

    @Test
    fun clearQueueCancelsWorkAndDeletesOnlyPendingRows() {
        val activity = launchMain(deadUrl)
        runBlocking {
            // A completed row is inserted directly, so the clear can be shown to spare it.
            dao.insert(QueuedPhoto(eventSlug = "gala-night", filePath = "/x/a.jpg", fileName = "a.jpg", fileSize = 1, status = "COMPLETED"))
        }
        pickFromGallery(activity, "photo".toByteArray())
        waitFor("counts") { text(activity, R.id.tv_queued_count) == "1" && text(activity, R.id.tv_uploaded_count) == "1" }

        val clear = activity.findViewById<Button>(R.id.btn_clear_queue)
        // Answering this first dialog with negative dismisses it, and the pending row must remain.
        clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pending().size)

        clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming empties the pending count while the completed count stays at 1.
        waitFor("cleared queue") { text(activity, R.id.tv_queued_count) == "0" }
        assertEquals("1", text(activity, R.id.tv_uploaded_count))
        // Every UploadWorker request must end succeeded, failed or cancelled.
        waitFor("cancelled work") {
            WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker::class.java.name).get()
                .none { !it.state.isFinished }
        }
    }
}
