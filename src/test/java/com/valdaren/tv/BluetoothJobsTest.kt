/*
 * Robolectric tests that drive the Bluetooth printer jobs through the PrinterBridge found on the
 * WebView of a freshly started Kiosk. The jobs covered are permission requests, listing bonded
 * printers, discovery events, connecting by MAC, status and printing to an RFCOMM socket. ready()
 * grants both Bluetooth permissions and turns the shadow adapter on. Tests call it only after
 * first checking the answers given without it. printer() creates a named shadow device. Events are
 * read back with Kiosk.lastEvent, and clearEvents comes before checks that expect no event.
 */
package com.valdaren.tv

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The Bluetooth jobs, through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {

    /**
     * JUnit builds a new test instance per test method, so every test starts with its own
     * activity, bridge and adapter.
     */
    private val kiosk = Kiosk()
    private val bridge = kiosk.bridge
    private val adapter: BluetoothAdapter =
        kiosk.activity.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * The two conditions whose absence gives need_permission and bluetooth_disabled in the tests
     * below.
     */
    private fun ready() {
        shadowOf(kiosk.activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * The name set on the shadow device is the one that list, found events and status report back.
     */
    private fun printer(mac: String, name: String) =
        adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    @Test
    fun permissionRequestAsksForBluetoothAndAnswersAsAnEvent() {
        // No permission yet, so granted is false and a system request is started.
        assertFalse(json(bridge.printerRequestPermission()).getBoolean("granted"))
        val request = shadowOf(kiosk.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions)
        val granted = PackageManager.PERMISSION_GRANTED
        // Robolectric shows no dialog; the test feeds the result back itself, and the bridge
        // answers it with a permission event.
        kiosk.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(granted, granted)
        )
        val ev = kiosk.lastEvent()!!
        assertEquals("permission", ev.getString("type"))
        assertTrue(ev.getBoolean("granted"))
    }

    @Test
    fun pairedPrintersNeedPermission() {
        // Without permissions both listing and scanning report need_permission instead of failing.
        assertTrue(json(bridge.printerList()).getBoolean("need_permission"))
        assertTrue(json(bridge.printerScanStart()).getBoolean("need_permission"))
        ready()
        shadowOf(adapter).setBondedDevices(setOf(printer("00:11:22:33:44:55", "POS-58")))
        val devices = json(bridge.printerList()).getJSONArray("devices")
        assertEquals(1, devices.length())
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("mac"))
        assertEquals("POS-58", devices.getJSONObject(0).getString("name"))
    }

    @Test
    fun scanReportsEachNewDeviceOnceThenFinished() {
        // Permissions alone are not enough: with the adapter off, scanning reports
        // bluetooth_disabled.
        shadowOf(kiosk.activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        assertEquals("bluetooth_disabled", json(bridge.printerScanStart()).getString("reason"))
        ready()
        val paired = printer("00:11:22:33:44:55", "paired")
        shadowOf(adapter).setBondedDevices(setOf(paired))
        assertTrue(json(bridge.printerScanStart()).getBoolean("ok"))
        // Starting a scan must put the shadow adapter into discovery.
        assertTrue(adapter.isDiscovering)

        // Simulates the system announcing a device found during discovery.
        fun found(d: BluetoothDevice) = kiosk.activity.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
        )
        found(printer("AA:BB:CC:DD:EE:01", "POS-80"))
        val ev = kiosk.lastEvent()!!
        assertEquals("found", ev.getString("type"))
        assertEquals("AA:BB:CC:DD:EE:01", ev.getString("mac"))
        assertEquals("POS-80", ev.getString("name"))
        kiosk.clearEvents()
        // A device already reported and a device already bonded both produce no event, so
        // lastEvent stays null after clearEvents.
        found(printer("AA:BB:CC:DD:EE:01", "POS-80"))
        found(paired)
        assertNull(kiosk.lastEvent())
        kiosk.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals("scan_finished", kiosk.lastEvent()!!.getString("type"))

        // After stopping, discovery is off and a late finished broadcast is no longer forwarded to
        // the page.
        bridge.printerScanStop()
        bridge.printerDisconnect() // waits for the worker
        assertFalse(adapter.isDiscovering)
        kiosk.clearEvents()
        kiosk.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertNull(kiosk.lastEvent())
    }

    @Test
    fun connectSavesThePrinterAndStatusShowsIt() {
        // Seven groups are rejected as bad_mac before the adapter state is checked.
        assertEquals("bad_mac", json(bridge.printerConnect("AA:BB:CC:DD:EE:FF:00")).getString("reason"))
        assertEquals("bluetooth_disabled", json(bridge.printerConnect("AA:BB:CC:DD:EE:FF")).getString("reason"))
        ready()
        printer("AA:BB:CC:DD:EE:FF", "POS-58")
        // Surrounding spaces are trimmed from the MAC, and status then shows the trimmed form.
        assertTrue(json(bridge.printerConnect(" AA:BB:CC:DD:EE:FF ")).getBoolean("ok"))
        val info = json(bridge.printerInfo())
        assertTrue(info.getBoolean("supported"))
        assertTrue(info.getBoolean("enabled"))
        assertTrue(info.getBoolean("permission_granted"))
        assertTrue(info.getBoolean("connected"))
        assertEquals("AA:BB:CC:DD:EE:FF", info.getString("mac"))
        assertEquals("POS-58", info.getString("name"))

        assertTrue(json(bridge.printerDisconnect()).getBoolean("ok"))
        assertFalse(json(bridge.printerInfo()).getBoolean("connected"))
    }

    @Test
    fun printWritesTheTicketToTheSocketAndReconnectsToTheSavedPrinter() {
        // Invalid JSON is rejected as bad_payload before any Bluetooth check.
        assertEquals("bad_payload", json(bridge.printReceipt("{not json")).getString("reason"))
        ready()
        val payload = """{"header":"内科","index_number":"A012","ahead":3}"""
        // The expected bytes come from the same encoder the bridge uses, so this test checks
        // delivery, not layout.
        val ticket = EscPosEncoder.encode(json(payload))
        val device = printer("AA:BB:CC:DD:EE:FF", "POS-58")
        bridge.printerConnect("AA:BB:CC:DD:EE:FF")
        // Made before printing; the assertion below reads the ticket from this socket's output
        // sink.
        val socket = device.createRfcommSocketToServiceRecord(PrinterBridge.SPP_UUID)
        assertTrue(json(bridge.printReceipt(payload)).getBoolean("ok"))
        // readNBytes takes exactly the ticket's length, so extra trailing bytes would not fail the
        // check.
        assertArrayEquals(ticket, shadowOf(socket).outputStreamSink.readNBytes(ticket.size))

        // no open socket: the saved MAC is connected again
        bridge.printerDisconnect()
        // The shadow devices are reset before the second socket is made, and the reprint is read
        // from that new socket, so it goes through a fresh connection to the saved MAC.
        ShadowBluetoothDevice.reset()
        val again = device.createRfcommSocketToServiceRecord(PrinterBridge.SPP_UUID)
        assertTrue(json(bridge.printReceipt(payload)).getBoolean("ok"))
        assertArrayEquals(ticket, shadowOf(again).outputStreamSink.readNBytes(ticket.size))
    }
}
