/*
 * Robolectric tests that drive the USB printer jobs through the bridge of a fresh Kiosk, using a
 * shadow UsbManager and a device built by usbDevice. They cover listing, permission requests,
 * connecting, printing and plug events. attach adds or updates the device with a given permission,
 * and send delivers package-explicit broadcasts carrying the printer. openConnection uses
 * reflection to reach the connection UsbPrinter opened, so the ticket bytes can be read from
 * Robolectric's outgoing stream.
 */
package com.valdaren.tv

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The USB jobs, through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {

    private val kiosk = Kiosk()
    private val bridge = kiosk.bridge
    private val usbManager = kiosk.activity.getSystemService(UsbManager::class.java)!!
    private val printer = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
    private val payload = """{"index_number":"B007"}"""

    /**
     * Calling it again for the same device updates its permission, as the authorize and connect
     * tests do.
     */
    private fun attach(d: UsbDevice, permission: Boolean) = shadowOf(usbManager).addOrUpdateUsbDevice(d, permission)

    /**
     * Explicit to the app package like the real permission broadcast, and it always carries the
     * printer and a granted flag.
     */
    private fun send(action: String, granted: Boolean = false) = kiosk.activity.sendBroadcast(
        Intent(action).setPackage(kiosk.activity.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, printer)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
    )

    /** The connection that the app opened: Robolectric's stand-in for the printer. */
    private fun openConnection(): UsbDeviceConnection {
        // Reads the private usb and connection fields by name, so renaming either field breaks
        // this helper.
        val usb = PrinterBridge::class.java.getDeclaredField("usb").apply { isAccessible = true }.get(bridge)
        return UsbPrinter::class.java.getDeclaredField("connection")
            .apply { isAccessible = true }.get(usb) as UsbDeviceConnection
    }

    @Test
    fun usbListMarksPrintersAndStatusCountsThem() {
        attach(printer, false)
        attach(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), false)
        val devices = json(bridge.printerUsbList()).getJSONArray("devices")
        val byName = (0 until devices.length()).map { devices.getJSONObject(it) }.associateBy { it.getString("name") }
        assertTrue(byName.getValue("/dev/bus/usb/001/002").getBoolean("printer"))
        assertFalse(byName.getValue("/dev/bus/usb/001/003").getBoolean("printer"))
        assertEquals(0x0416, byName.getValue("/dev/bus/usb/001/002").getInt("vendor_id"))
        val info = json(bridge.printerInfo())
        assertTrue(info.getBoolean("usb_supported"))
        // Two devices are attached but only the printer-class one is counted and named.
        assertEquals(1, info.getInt("usb_count"))
        assertEquals("/dev/bus/usb/001/002", info.getString("usb_found"))
        assertFalse(info.getBoolean("usb_permission"))
    }

    @Test
    fun authorizeAsksAndTheAnswerReachesThePage() {
        // Nothing attached yet, so there is no printer to ask for.
        assertEquals("usb_not_found", json(bridge.printerUsbAuthorize()).getString("reason"))
        attach(printer, false)
        val asked = json(bridge.printerUsbAuthorize())
        assertTrue(asked.getBoolean("ok"))
        assertEquals("permission_requested", asked.getString("reason"))
        // Permission is set on the shadow manager before the broadcast, because the event only
        // reports the flag and the later authorize checks the manager.
        attach(printer, true) // the user agrees
        send(UsbPrinter.ACTION_USB_PERMISSION, granted = true)
        val ev = kiosk.lastEvent()!!
        assertEquals("usb_permission", ev.getString("type"))
        assertTrue(ev.getBoolean("granted"))
        assertEquals("", json(bridge.printerUsbAuthorize()).getString("reason"))
    }

    @Test
    fun usbConnectNeedsPermissionAndABulkOutEndpoint() {
        attach(printer, false)
        // Without permission the open is refused before the device is touched.
        assertEquals("usb_no_permission", json(bridge.printerUsbConnect()).getString("reason"))
        attach(printer, true)
        assertTrue(json(bridge.printerUsbConnect()).getBoolean("ok"))
        val info = json(bridge.printerInfo())
        assertTrue(info.getBoolean("usb_connected"))
        assertEquals("/dev/bus/usb/001/002", info.getString("usb_name"))
    }

    @Test
    fun printFallsBackToUsbAndAFailedTransferClosesIt() {
        // Nothing attached: printing reports the USB reason code usb_not_found.
        assertEquals("usb_not_found", json(bridge.printReceipt(payload)).getString("reason"))
        attach(printer, true)
        val ticket = EscPosEncoder.encode(json(payload))
        // The print opens the device itself; no connect call comes first.
        assertTrue(json(bridge.printReceipt(payload)).getBoolean("ok"))
        val out = shadowOf(openConnection()).outgoingDataStream
        // read on a thread that then ends: the printer stops taking data
        var got = ByteArray(0)
        thread { got = out.readNBytes(ticket.size) }.join()
        assertArrayEquals(ticket, got)

        // The reader thread has ended, so the next print fails as usb_write_failed and the
        // connection is closed.
        assertEquals("usb_write_failed", json(bridge.printReceipt(payload)).getString("reason"))
        assertFalse(json(bridge.printerInfo()).getBoolean("usb_connected"))
    }

    @Test
    fun attachAndDetachReachThePageAndDetachClosesThePrinter() {
        attach(printer, true)
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        val attached = kiosk.lastEvent()!!
        assertEquals("usb_attached", attached.getString("type"))
        assertEquals("/dev/bus/usb/001/002", attached.getString("name"))
        // Opened first, so the detach broadcast has a connection to close.
        bridge.printerUsbConnect()
        send(UsbManager.ACTION_USB_DEVICE_DETACHED)
        assertEquals("usb_detached", kiosk.lastEvent()!!.getString("type"))
        assertFalse(json(bridge.printerInfo()).getBoolean("usb_connected"))
    }
}
