/*
 * Drives MainActivity through a USB camera session: a device is attached without permission, the
 * permission request is caught and answered as granted, photos taken on the camera must appear as
 * pending rows whose files hold the photo bytes, and detaching must close the connection. Because
 * queueing finishes asynchronously, checks poll the database while idling the main looper.
 */
package com.zalbevel.companion

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkManager
import com.zalbevel.companion.data.AppDatabase
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.PtpCamera

/** A PTP camera on USB, its photos fetched over PTP and queued. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PtpCamera.Connection::class])
class CameraTetheringTest {

    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val dao by lazy { AppDatabase.getDatabase(app).photoDao() }

    /**
     * WorkManager and the Room database outlive each test, so leftover work and rows are cleared;
     * clearAllTables may not run on the main thread, hence the IO dispatcher.
     */
    @Before
    fun resetQueue() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() }
    }

    private fun attach(camera: PtpCamera): MainActivity {
        app.getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:9").putBoolean("bg_sync_enabled", false).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Plays the system's USB service: keeps the PendingIntent that a permission request hands in.
        val usb = app.getSystemService(UsbManager::class.java)
        var request: PendingIntent? = null
        // IUsbManager is a hidden interface, so it is loaded by name and implemented by a dynamic
        // proxy that returns null for every call.
        val service = Class.forName("android.hardware.usb.IUsbManager")
        // args[2] is the PendingIntent passed to requestDevicePermission, kept so the test can
        // answer it later.
        ReflectionHelpers.setField(usb, "mService", Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.name == "requestDevicePermission") request = args[2] as PendingIntent
            null
        })
        // Added without permission first, so the attach event must lead to a request, not a
        // connection.
        shadowOf(usb).addOrUpdateUsbDevice(camera.device, false)
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera)
        assertEquals("No camera detected", text(activity, R.id.tv_camera_status))
        // The user grants it: the system records the grant and fills the device and the answer in.
        shadowOf(usb).addOrUpdateUsbDevice(camera.device, true)
        // Sending the kept PendingIntent delivers the answer as the system would after the user's
        // choice.
        request!!.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, camera.device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun usbEvent(action: String, camera: PtpCamera) {
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, camera.device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A set of file contents, so row order doesn't matter and a duplicated row collapses; the row
     * count is checked separately where that matters.
     */
    private fun queuedBytes() = runBlocking { dao.getPendingPhotos() }.map { String(File(it.filePath).readBytes()) }.toSet()

    private fun waitForQueued(expected: Set<String>) {
        // Polls every 50 ms for up to 15 s, idling the main looper between reads.
        val end = System.currentTimeMillis() + 15_000
        while (queuedBytes() != expected) {
            if (System.currentTimeMillis() > end) throw AssertionError("queued ${queuedBytes()}, expected $expected")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun attachedCameraConnectsAndItsPhotosAreFetchedAndQueued() {
        val camera = PtpCamera(0x04A9, "EOS R6")
        val activity = attach(camera)
        assertEquals("Camera connected", text(activity, R.id.tv_camera_status))
        assertEquals("Model: Canon EOS (PTP Active)", text(activity, R.id.tv_camera_model))

        camera.takePhoto("first-jpeg".toByteArray())
        waitForQueued(setOf("first-jpeg"))
        // Another attach event keeps the one connection.
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera)
        assertEquals(1, camera.openConnections)
        camera.takePhoto("second-jpeg".toByteArray())
        waitForQueued(setOf("first-jpeg", "second-jpeg"))

        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, camera)
        assertEquals("No camera detected", text(activity, R.id.tv_camera_status))
        // Detaching must also close the camera's connection.
        assertEquals(0, camera.openConnections)
    }

    @Test
    fun otherEventsAndShortPacketsFetchNothing() {
        val camera = PtpCamera(0x054C, "ILCE-7M4")
        attach(camera)
        val handle = camera.takePhoto("kept".toByteArray())
        waitForQueued(setOf("kept"))

        // An event with another code and an object-added event cut to 10 bytes must both be
        // ignored; taking the next photo shows event handling continues after them.
        camera.raiseEvent(PtpCamera.event(0x4006, handle))
        camera.raiseEvent(PtpCamera.event(PtpCamera.EVENT_OBJECT_ADDED, handle).copyOf(10))
        camera.takePhoto("next".toByteArray())
        waitForQueued(setOf("kept", "next"))
        // Leaves time for any late fetch caused by the ignored events to add a row.
        Thread.sleep(300)
        assertEquals(2, runBlocking { dao.getPendingPhotos() }.size)
    }
}
