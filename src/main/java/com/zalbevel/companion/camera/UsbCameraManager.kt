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
import java.io.OutputStream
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
    /**
     * Bulk endpoints of the claimed interface, which carry PTP commands, data and responses.
     */
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null
    private var transactionId = 0

    companion object {
        private const val ACTION_USB_PERMISSION = "com.zalbevel.companion.USB_PERMISSION"
        private const val PTP_CONTAINER_COMMAND: Short = 1
        private const val PTP_CONTAINER_DATA = 2
        private const val PTP_CONTAINER_RESPONSE = 3
        private const val PTP_OP_OPEN_SESSION = 0x1002
        private const val PTP_OP_GET_OBJECT = 0x1009
        private const val PTP_RC_OK = 0x2001
        private const val PTP_RC_SESSION_ALREADY_OPEN = 0x201E
        private const val PTP_TIMEOUT_MS = 5000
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
                // Only the connected camera's detach disconnects.
                if (intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) == usbDevice) disconnect()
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
        // usbReceiver, which connects. The intent is mutable so that the system can add the device
        // and the answer, and names this package, as Android 14 requires of a mutable one.
        if (!usbManager.hasPermission(device)) {
            val permissionIntent = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            usbManager.requestPermission(device, permissionIntent)
        } else {
            connectToCamera(device)
        }
    }

    private fun connectToCamera(device: UsbDevice) {
        // A camera already connected keeps its connection and event loop until it is detached.
        if (usbConnection != null) return
        usbDevice = device
        val brand = detectCameraBrand(device)
        
        // openDevice returns null on failure. Then no connection, callback or event loop follows.
        val connection = usbManager.openDevice(device)
        if (connection != null) {
            usbConnection = connection
            
            // Claim the still-image interface (interface 0 when there is none)
            val usbInterface = (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE } ?: device.getInterface(0)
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

        for (i in 0 until usbInterface.endpointCount) {
            val ep = usbInterface.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.direction == UsbConstants.USB_DIR_IN) bulkIn = ep else bulkOut = ep
            }
        }

        // With no interrupt IN endpoint the camera stays connected but no events are read.
        val endpoint = interruptEndpoint ?: return

        scope.launch {
            // A camera answers only inside a session, so one is opened before events are read.
            if (!openSession(connection)) {
                Log.w(TAG, "PTP OpenSession failed")
            }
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
        // Parse the event container in little endian order: length in bytes 0-3, container type
        // in 4-5, the event code in 6-7, the transaction id in 8-11 and the first parameter, the
        // object handle, in 12-15 when present
        val bb = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        // Packets shorter than a container header (12 bytes) are ignored. The code is masked to
        // unsigned, so bytes 02 40 at offsets 6-7 give 0x4002.
        if (length >= 12) {
            val code = bb.getShort(6).toInt() and 0xFFFF
            
            // Event codes 0x4002 (object added) or 0x4004
            if (code == 0x4002 || code == 0x4004) {
                // Extract Object Handle from container
                val objectHandle = if (length >= 16) bb.getInt(12) else System.currentTimeMillis().toInt()
                
                fetchAndSavePhoto(objectHandle)
            }
        }
    }

    private fun fetchAndSavePhoto(objectHandle: Int) {
        scope.launch {
            // Fetches the object from the camera (GetObject) into a file in the cache directory and
            // reports it as the captured photo
            try {
                val connection = usbConnection ?: return@launch
                // The name comes from the clock, not from objectHandle.
                val fileName = "IMG_${System.currentTimeMillis()}.JPG"
                val cacheFile = File(context.cacheDir, fileName)
                
                val fetched = FileOutputStream(cacheFile).use { fos ->
                    getObject(connection, objectHandle, fos)
                }
                if (!fetched) {
                    cacheFile.delete()
                    Log.w(TAG, "Camera did not send object $objectHandle")
                    return@launch
                }
                
                // Runs on an IO thread, not the main thread.
                listener?.onPhotoCaptured(cacheFile)
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching photo from camera: $e")
            }
        }
    }

    /**
     * Sends a PTP command container on the bulk OUT endpoint. Each command takes the next
     * transaction id.
     */
    private fun sendCommand(connection: UsbDeviceConnection, code: Int, vararg params: Int): Boolean {
        val out = bulkOut ?: return false
        val length = 12 + 4 * params.size
        val bb = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(length).putShort(PTP_CONTAINER_COMMAND).putShort(code.toShort()).putInt(transactionId++)
        params.forEach { bb.putInt(it) }
        return connection.bulkTransfer(out, bb.array(), length, PTP_TIMEOUT_MS) == length
    }

    /**
     * Reads the response container of a transaction and returns its code, or -1 when none came.
     */
    private fun readResponse(connection: UsbDeviceConnection): Int {
        val input = bulkIn ?: return -1
        val buffer = ByteArray(input.maxPacketSize.coerceAtLeast(64))
        val read = connection.bulkTransfer(input, buffer, buffer.size, PTP_TIMEOUT_MS)
        val bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
        if (read < 12 || bb.getShort(4).toInt() != PTP_CONTAINER_RESPONSE) return -1
        return bb.getShort(6).toInt() and 0xFFFF
    }

    /**
     * OpenSession (session id 1). Its transaction id is 0; later commands count up from 1.
     */
    @Synchronized
    private fun openSession(connection: UsbDeviceConnection): Boolean {
        transactionId = 0
        if (!sendCommand(connection, PTP_OP_OPEN_SESSION, 1)) return false
        val code = readResponse(connection)
        return code == PTP_RC_OK || code == PTP_RC_SESSION_ALREADY_OPEN
    }

    /**
     * GetObject: writes the data phase's payload to output and returns true when the camera's
     * response is OK. Transactions are serialised, as they share the bulk endpoints.
     */
    @Synchronized
    private fun getObject(connection: UsbDeviceConnection, handle: Int, output: OutputStream): Boolean {
        val input = bulkIn ?: return false
        if (!sendCommand(connection, PTP_OP_GET_OBJECT, handle)) return false
        val buffer = ByteArray(16 * 1024)
        var read = connection.bulkTransfer(input, buffer, buffer.size, PTP_TIMEOUT_MS)
        val header = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
        // A camera that refuses answers with a response container instead of a data phase.
        if (read < 12 || header.getShort(4).toInt() != PTP_CONTAINER_DATA) return false
        var remaining = (header.getInt(0).toLong() and 0xFFFFFFFFL) - 12
        output.write(buffer, 12, read - 12)
        remaining -= read - 12
        while (remaining > 0) {
            read = connection.bulkTransfer(input, buffer, buffer.size, PTP_TIMEOUT_MS)
            if (read <= 0) return false
            output.write(buffer, 0, read)
            remaining -= read
        }
        return readResponse(connection) == PTP_RC_OK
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
