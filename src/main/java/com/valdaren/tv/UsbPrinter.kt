/*
 * Finds the first attached USB device that has a printer-class interface, opens it and streams
 * bytes to that interface's bulk OUT endpoint, reporting each outcome as a Pair of a success flag
 * and a reason code. A broadcast receiver registered at construction turns attach, detach and
 * permission broadcasts into JSON events for the callback given to setOnEvent. It also closes the
 * open connection when the detached device is the one in use. The expected order of calls is
 * authorize, then ensureOpen, then write; a failed write drops the connection so the next
 * ensureOpen reopens it. destroy unregisters the receiver and closes.
 */
package com.valdaren.tv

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
import org.json.JSONArray
import org.json.JSONObject

/**
 * USB 小票机：USB 打印机类（class 7，见 res/xml/device_filter）接口上的 bulk OUT 端点。
 *
 *  - 设备插入 / 拔出 / 授权结果 → 事件 usb_attached / usb_detached / usb_permission（经 [setOnEvent]）
 *  - 结果均为 Pair(ok, reason)，reason 与 [PrinterBridge] 一致返回给 H5。
 *
 * 线程模型：JS 线程与打印 worker 都会调用，连接状态由 [lock] 保护。
 */
class UsbPrinter(private val context: Context) {

    /**
     * Null when the system offers no USB service; the methods below then answer usb_unavailable,
     * false, zero or empty results.
     */
    private val usbManager: UsbManager? = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * Guards the four fields below, which ensureOpen sets together only after every step succeeds
     * and close clears together.
     */
    private val lock = Any()
    private var connection: UsbDeviceConnection? = null
    private var device: UsbDevice? = null
    private var iface: UsbInterface? = null
    private var endpoint: UsbEndpoint? = null

    /**
     * Written by setOnEvent and read in onReceive, which may run on different threads, so the
     * latest callback must be visible without the lock.
     */
    @Volatile private var onEvent: ((JSONObject) -> Unit)? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val dev: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            // Empty when the broadcast carries no device; the detach check below then never
            // matches, so such a detach still emits an event but closes nothing.
            val name = dev?.deviceName ?: ""
            val ev = when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> JSONObject().put("type", "usb_attached")
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // 拔出的正是已打开的打印机：关闭连接
                    synchronized(lock) { if (name.isNotEmpty() && name == device?.deviceName) close() }
                    JSONObject().put("type", "usb_detached")
                }
                // granted falls back to false when the broadcast lacks the extra.
                ACTION_USB_PERMISSION -> JSONObject().put("type", "usb_permission")
                    .put("granted", intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                else -> return
            }
            // Every event type gets the device name, empty when unknown; nothing is sent while no
            // callback is set.
            onEvent?.invoke(ev.put("name", name))
        }
    }

    /**
     * Registered once per instance and kept until destroy, so events arrive even before any
     * printer is opened.
     */
    init {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // The permission answer comes from a PendingIntent explicit to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun setOnEvent(cb: (JSONObject) -> Unit) { onEvent = cb }

    fun available(): Boolean = usbManager != null

    /**
     * Every attached device with a printer-class interface, or an empty list when there is no USB
     * manager.
     */
    private fun printers(): List<UsbDevice> =
        usbManager?.deviceList?.values?.filter { printerInterface(it) != null }.orEmpty()

    /** 第一个打印机类接口，非打印机为 null */
    private fun printerInterface(d: UsbDevice): UsbInterface? =
        (0 until d.interfaceCount).map { d.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /** 将要使用的打印机：第一台已插入的 */
    private fun target(): UsbDevice? = printers().firstOrNull()

    /**
     * Counts all attached printers, although only the first is ever opened.
     */
    fun count(): Int = printers().size

    /**
     * Empty string when no printer is attached.
     */
    fun targetName(): String = target()?.deviceName ?: ""

    /**
     * False both when no printer is attached and when the USB manager is missing.
     */
    fun hasPermission(): Boolean {
        val d = target() ?: return false
        return usbManager?.hasPermission(d) == true
    }

    fun connected(): Boolean = synchronized(lock) { connection != null }

    fun connectedName(): String = synchronized(lock) { device?.deviceName ?: "" }

    /** 所有已插入的 USB 设备 */
    fun list(): JSONArray {
        val arr = JSONArray()
        // Reports every attached device, not only printers; the printer flag tells them apart.
        usbManager?.deviceList?.values?.forEach { d ->
            arr.put(
                JSONObject()
                    .put("name", d.deviceName)
                    .put("vendor_id", d.vendorId)
                    .put("product_id", d.productId)
                    .put("printer", printerInterface(d) != null)
            )
        }
        return arr
    }

    /** 申请 USB 权限；结果稍后以 usb_permission 事件到达 */
    fun authorize(): Pair<Boolean, String> {
        val m = usbManager ?: return false to "usb_unavailable"
        val d = target() ?: return false to "usb_not_found"
        // Already permitted: success with an empty reason, and no request is sent.
        if (m.hasPermission(d)) return true to ""
        // Android 12+ requires an explicit mutability flag; USB fills in extras, so it is mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // The package restriction makes the broadcast explicit, so it reaches the receiver even
        // when that receiver is registered as not exported.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // Returns before the user answers; success here only means the request went out, and the
        // answer arrives later as a usb_permission event.
        m.requestPermission(d, PendingIntent.getBroadcast(context, 0, intent, flags))
        return true to "permission_requested"
    }

    /** 打开打印机（已打开则复用） */
    fun ensureOpen(): Pair<Boolean, String> = synchronized(lock) {
        // Reuses the open connection without checking whether the first attached printer has since
        // changed.
        if (connection != null) return true to ""
        val m = usbManager ?: return false to "usb_unavailable"
        val d = target() ?: return false to "usb_not_found"
        if (!m.hasPermission(d)) return false to "usb_no_permission"
        val c = m.openDevice(d) ?: return false to "usb_open_failed"
        val intf = printerInterface(d)
        // force = true lets the claim detach a kernel driver bound to the interface; on failure
        // the opened connection is closed so it does not leak.
        if (intf == null || !c.claimInterface(intf, true)) {
            c.close()
            return false to "usb_open_failed"
        }
        // Takes the first bulk endpoint pointing from host to device, the only direction write
        // uses.
        val ep = (0 until intf.endpointCount).map { intf.getEndpoint(it) }.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        }
        // Undoes the claim and the open before reporting, leaving all fields null.
        if (ep == null) {
            c.releaseInterface(intf)
            c.close()
            return false to "usb_no_endpoint"
        }
        connection = c
        device = d
        iface = intf
        endpoint = ep
        true to ""
    }

    /** 分块写入 bulk OUT；失败则关闭连接，下次打印重新打开 */
    fun write(bytes: ByteArray): Pair<Boolean, String> = synchronized(lock) {
        // Either field null means ensureOpen has not succeeded or close has run since.
        val c = connection ?: return false to "usb_not_connected"
        val ep = endpoint ?: return false to "usb_not_connected"
        var off = 0
        while (off < bytes.size) {
            // Each transfer sends at most CHUNK bytes with a 3 s timeout, and the offset advances
            // by what was actually sent; for 10000 bytes fully accepted that is 4096, 4096, then
            // 1808. An empty array skips the loop and reports success.
            val n = c.bulkTransfer(ep, bytes, off, minOf(CHUNK, bytes.size - off), WRITE_TIMEOUT_MS)
            // A zero or negative count stops the job and drops the connection, so a later print
            // has to reopen the device through ensureOpen.
            if (n <= 0) {
                Log.w(TAG, "usb write failed at $off/${bytes.size}")
                close()
                return false to "usb_write_failed"
            }
            off += n
        }
        true to ""
    }

    /** 调用方持有 [lock] */
    private fun close() {
        // Exceptions are swallowed so the fields below are always cleared, even if releasing or
        // closing throws.
        try {
            iface?.let { connection?.releaseInterface(it) }
            connection?.close()
        } catch (_: Exception) {}
        connection = null
        device = null
        iface = null
        endpoint = null
    }

    /** 解绑 receiver 并关闭连接 */
    fun destroy() {
        // Unregistering a receiver that is not registered throws; swallowing it lets destroy run
        // more than once.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        synchronized(lock) { close() }
    }

    companion object {
        private const val TAG = "YzhUsbPrinter"
        const val ACTION_USB_PERMISSION = "com.valdaren.tv.USB_PERMISSION"
        /**
         * Largest slice handed to a single bulkTransfer call in write.
         */
        private const val CHUNK = 4096
        private const val WRITE_TIMEOUT_MS = 3_000
    }
}
