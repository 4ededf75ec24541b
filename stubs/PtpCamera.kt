// Stand-in (stubs/): a PTP camera on USB for Robolectric, the device that can't be had here; see README.
package stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for a PTP still-image camera on USB, the device that can't be had here. [device] has a
 * still-image interface with bulk-in, bulk-out and interrupt-in endpoints. The camera answers
 * OpenSession and GetObject from the objects it holds (GetObject only inside a session), and
 * [takePhoto] stores the bytes under a new handle and raises ObjectAdded on the interrupt
 * endpoint. Use it under Robolectric with `@Config(shadows = [PtpCamera.Connection::class])`
 * and hand [device] to ShadowUsbManager.
 */
class PtpCamera(vendorId: Int, productName: String) {

    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/${cameras.size + 2}", vendorId, 0x0001, 0, 0, 0, null, productName, "1.0",
        arrayOf(UsbConfiguration(1, null, 0, 0).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, null, UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1).apply {
                setEndpoints(arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10)
                ))
            }))
        }),
        null, false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "0"
    })

    private val objects = HashMap<Int, ByteArray>()
    private var nextHandle = 1
    private var sessionOpen = false
    private val events = LinkedBlockingDeque<ByteArray>()
    private val toHost = LinkedBlockingDeque<ByteArray>()
    /** Connections the host has open to this camera. */
    @Volatile var openConnections = 0

    init {
        cameras[device.deviceName] = this
    }

    /** A photo taken on the camera: stored under a new handle and announced with ObjectAdded. */
    @Synchronized
    fun takePhoto(bytes: ByteArray): Int {
        val handle = nextHandle++
        objects[handle] = bytes
        raiseEvent(event(EVENT_OBJECT_ADDED, handle))
        return handle
    }

    /** Puts raw bytes on the interrupt endpoint, as the camera sends an event. */
    fun raiseEvent(bytes: ByteArray) {
        events.put(bytes)
    }

    private fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            // Each OUT transfer is parsed as one whole command and always reports its full length.
            // A command split over two transfers is not joined, and a data phase sent by the host
            // is dropped.
            command(ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN), length)
            return length
        }
        val queue = if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) events else toHost
        // A timeout of 0 makes pollFirst return at once, so the call gives -1 when nothing is
        // queued. Android's bulkTransfer instead treats 0 as waiting without limit.
        val chunk = queue.pollFirst(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val count = minOf(length, chunk.size)
        System.arraycopy(chunk, 0, buffer, 0, count)
        if (count < chunk.size) queue.putFirst(chunk.copyOfRange(count, chunk.size))
        return count
    }

    @Synchronized
    private fun command(packet: ByteBuffer, length: Int) {
        if (length < 12 || packet.getShort(4).toInt() != TYPE_COMMAND) return
        val code = packet.getShort(6).toInt() and 0xFFFF
        val transaction = packet.getInt(8)
        // Only OpenSession and GetObject are answered. Every other operation, even GetDeviceInfo,
        // which PTP requires every camera to support, gets OperationNotSupported.
        val response = when (code) {
            OP_OPEN_SESSION -> if (sessionOpen) RC_SESSION_ALREADY_OPEN else RC_OK.also { sessionOpen = true }
            OP_GET_OBJECT -> {
                val data = if (length >= 16) objects[packet.getInt(12)] else null
                when {
                    !sessionOpen -> RC_SESSION_NOT_OPEN
                    data == null -> RC_INVALID_OBJECT_HANDLE
                    else -> RC_OK.also { toHost.put(container(TYPE_DATA, code, transaction, data)) }
                }
            }
            else -> RC_OPERATION_NOT_SUPPORTED
        }
        toHost.put(container(TYPE_RESPONSE, response, transaction, ByteArray(0)))
    }

    /** Plays the camera's side of every UsbDeviceConnection opened to a [PtpCamera]'s device. */
    @Implements(UsbDeviceConnection::class)
    class Connection {
        private var camera: PtpCamera? = null

        @Implementation
        protected fun __constructor__(device: UsbDevice) {
            camera = cameras[device.deviceName]?.also { it.openConnections++ }
        }

        /**
         * Returns true for any interface whenever the device is a PtpCamera, and ignores force. On
         * Android, claiming goes through the kernel and can fail.
         */
        @Implementation
        protected fun claimInterface(usbInterface: UsbInterface, force: Boolean) = camera != null

        @Implementation
        protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            camera?.transfer(endpoint, buffer, length, timeout) ?: -1

        @Implementation
        protected fun close() {
            camera?.let { it.openConnections-- }
            camera = null
        }
    }

    companion object {
        private val cameras = HashMap<String, PtpCamera>()
        private const val TYPE_COMMAND = 1
        private const val TYPE_DATA = 2
        private const val TYPE_RESPONSE = 3
        private const val TYPE_EVENT = 4
        const val EVENT_OBJECT_ADDED = 0x4002
        private const val OP_OPEN_SESSION = 0x1002
        private const val OP_GET_OBJECT = 0x1009
        private const val RC_OK = 0x2001
        private const val RC_SESSION_NOT_OPEN = 0x2003
        private const val RC_OPERATION_NOT_SUPPORTED = 0x2005
        private const val RC_INVALID_OBJECT_HANDLE = 0x2009
        private const val RC_SESSION_ALREADY_OPEN = 0x201E

        /** A PTP container: length, type, code, transaction id, then the payload. */
        fun container(type: Int, code: Int, transaction: Int, payload: ByteArray): ByteArray =
            ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + payload.size).putShort(type.toShort()).putShort(code.toShort())
                .putInt(transaction).put(payload).array()

        /** An event container with one parameter, such as an object handle. */
        fun event(code: Int, parameter: Int): ByteArray =
            container(TYPE_EVENT, code, 0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter).array())
    }
}
