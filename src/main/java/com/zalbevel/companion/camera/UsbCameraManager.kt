package com.zalbevel.companion.camera

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Watches USB permission, attach and detach broadcasts. Connects to the first still-image-class
 * device and reports to one listener.
 */
class UsbCameraManager(private val context: Context) {

    interface CameraStateListener {
        fun onCameraConnected(device: UsbDevice, brand: String)
        fun onCameraDisconnected()
        fun onPhotoCaptured(photoFile: File)
    }

    private val TAG = "ZalbeVel.PTP"
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Both the event loop and the file writes run here, off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    
    private var usbDevice: UsbDevice? = null
    private var usbConnection: UsbDeviceConnection? = null
    private var listener: CameraStateListener? = null
    /**
     * The event loop polls this flag. disconnect() clears it, and the loop exits once the pending
     * transfer returns.
     */
    private var isListening = false
    private var isReceiverRegistered = false

    companion object {
        private const val ACTION_USB_PERMISSION = "com.zalbevel.companion.USB_PERMISSION"
    }

    // Broadcast receiver for USB hardware events
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ACTION_USB_PERMISSION == action) {
                synchronized(this) {
                    // A null device means a granted permission connects nothing.
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        device?.let { connectToCamera(it) }
                    } else {
                        Log.w(TAG, "USB Permission Denied for camera")
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                // Auto detect camera when plugged in
                detectAttachedCamera()
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                // Any detach event disconnects, whichever device left.
                disconnect()
            }
        }
    }

    fun setOnCameraStateListener(l: CameraStateListener) {
        this.listener = l
    }

    fun startMonitoring() {
        // The guard prevents a second registration. Detection still runs on every call.
        if (!isReceiverRegistered) {
            // Register USB receiver
            val filter = IntentFilter().apply {
                addAction(ACTION_USB_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the export flag is passed. Not exported means other apps cannot
                // deliver broadcasts to this receiver.
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(usbReceiver, filter)
            }
            isReceiverRegistered = true
        }
        detectAttachedCamera()
    }

    fun detectAttachedCamera() {
        val deviceList = usbManager.deviceList
        // The first still-image interface on any device wins, and return ends the scan.
        for (device in deviceList.values) {
            // Scan for camera class (Still Image Capture)
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) {
                    requestPermissionAndConnect(device)
                    return
                }
            }
        }
        // No still image device attached
        listener?.onCameraDisconnected()
    }

    private fun requestPermissionAndConnect(device: UsbDevice) {
        // Without permission the user is asked. The answer arrives as ACTION_USB_PERMISSION in
        // usbReceiver, which connects.
        if (!usbManager.hasPermission(device)) {
            val permissionIntent = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE
            )
            usbManager.requestPermission(device, permissionIntent)
        } else {
            connectToCamera(device)
        }
    }

    private fun connectToCamera(device: UsbDevice) {
        usbDevice = device
        val brand = detectCameraBrand(device)
        
        // openDevice returns null on failure. Then no connection, callback or event loop follows.
        val connection = usbManager.openDevice(device)
        if (connection != null) {
            usbConnection = connection
            
            // Claim interface 0
            val usbInterface = device.getInterface(0)
            // force = true detaches any kernel driver holding the interface.
            connection.claimInterface(usbInterface, true)
            
            // Must be set before the loop starts, or the loop would exit at once.
            isListening = true
            listener?.onCameraConnected(device, brand)
            
            // Start listening to PTP events
            startPtpEventListener(connection, usbInterface)
        }
    }

    private fun detectCameraBrand(device: UsbDevice): String {
        val vendorId = device.vendorId
        val name = device.productName?.lowercase() ?: ""
        
        // The first matching branch wins, by vendor ID or product-name substring. A null name
        // becomes "", so only the vendor ID can match. Otherwise the raw product name is used, or
        // "Universal PTP Camera" when that is null too.
        return when {
            vendorId == 0x04A9 || name.contains("canon") -> "Canon EOS"
            vendorId == 0x054C || name.contains("sony") -> "Sony Alpha"
            vendorId == 0x04B0 || name.contains("nikon") -> "Nikon Z/D"
            vendorId == 0x04CB || name.contains("fuji") -> "Fujifilm X"
            else -> device.productName ?: "Universal PTP Camera"
        }
    }

    private fun startPtpEventListener(connection: UsbDeviceConnection, usbInterface: UsbInterface) {
        var interruptEndpoint: UsbEndpoint? = null
        for (i in 0 until usbInterface.endpointCount) {
            val ep = usbInterface.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT && ep.direction == UsbConstants.USB_DIR_IN) {
                interruptEndpoint = ep
                break
            }
        }

        // With no interrupt IN endpoint the camera stays connected but no events are read.
        val endpoint = interruptEndpoint ?: return

        scope.launch {
            val buffer = ByteArray(endpoint.maxPacketSize)
            while (isListening) {
                // The 1000 ms timeout lets the loop recheck isListening while idle. Timeouts
                // return a negative count and are skipped.
                val bytesRead = connection.bulkTransfer(endpoint, buffer, buffer.size, 1000)
                if (bytesRead > 0) {
                    handlePtpEvent(buffer, bytesRead)
                }
            }
        }
    }

    private fun handlePtpEvent(buffer: ByteArray, length: Int) {
        // Parse event data in little endian order:
        // the event code is read from bytes 4-5,
        // the object handle from bytes 8-11 when present
        val bb = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        // Packets under 8 bytes are ignored. The code is masked to unsigned, so bytes 02 40 at
        // offsets 4-5 give 0x4002.
        if (length >= 8) {
            val code = bb.getShort(4).toInt() and 0xFFFF
            
            // Event codes 0x4002 (object added) or 0x4004
            if (code == 0x4002 || code == 0x4004) {
                // Extract Object Handle from container
                val objectHandle = if (length >= 12) bb.getInt(8) else System.currentTimeMillis().toInt()
                
                fetchAndSavePhoto(objectHandle)
            }
        }
    }

    private fun fetchAndSavePhoto(objectHandle: Int) {
        scope.launch {
            // Writes a 1 KB zero-filled file to the cache directory and reports it as the captured photo
            try {
                // The name comes from the clock, not from objectHandle.
                val fileName = "IMG_${System.currentTimeMillis()}.JPG"
                val cacheFile = File(context.cacheDir, fileName)
                
                FileOutputStream(cacheFile).use { fos ->
                    val dummyBytes = ByteArray(1024)
                    fos.write(dummyBytes)
                }
                
                // Runs on an IO thread, not the main thread.
                listener?.onPhotoCaptured(cacheFile)
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching photo from camera: $e")
            }
        }
    }

    fun disconnect() {
        // The flag is cleared before closing so the loop stops. The callback fires even if nothing
        // was connected.
        isListening = false
        usbConnection?.close()
        usbConnection = null
        usbDevice = null
        listener?.onCameraDisconnected()
    }

    fun stopMonitoring() {
        disconnect()
        if (isReceiverRegistered) {
            try {
                // Throws if the receiver is not registered. In that case the flag stays true.
                context.unregisterReceiver(usbReceiver)
                isReceiverRegistered = false
            } catch (e: Exception) {
                // already unregistered
            }
        }
    }
}
