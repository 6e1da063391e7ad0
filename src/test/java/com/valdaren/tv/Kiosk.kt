package com.valdaren.tv

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity under Robolectric as Android would, and reads what reaches the H5 page. */
class Kiosk(url: String? = null) {
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).apply { if (url != null) data = Uri.parse(url) }
    ).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("YzhTv") as PrinterBridge

    /** The last event handed to window.__yzhTvOnPrinter, or null when none came. */
    fun lastEvent(): JSONObject? {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript ?: return null
        if (!js.contains("__yzhTvOnPrinter(")) return null
        return JSONObject(js.substringAfter("__yzhTvOnPrinter(").substringBeforeLast(");"))
    }

    /** Forgets the last event, so that a missing one shows as null. */
    fun clearEvents() = webView.evaluateJavascript("", null)
}

fun json(s: String) = JSONObject(s)

/** A USB device with one interface of [interfaceClass] holding a bulk OUT endpoint. */
fun usbDevice(name: String, interfaceClass: Int): UsbDevice {
    val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val intf = UsbInterface(0, 0, "if0", interfaceClass, 1, 2).apply { setEndpoints(arrayOf(out)) }
    val config = UsbConfiguration(1, "c0", 0, 0).apply { setInterfaces(arrayOf(intf)) }
    return UsbDevice.Builder(
        name, 0x0416, 0x5011, 0, 0, 0, "maker", "product", "1.0", arrayOf(config), "sn",
        false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "sn"
    })
}
