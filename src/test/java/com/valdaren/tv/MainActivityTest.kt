/*
 * Launches MainActivity through Kiosk with a data URI and checks that the page loads with
 * JavaScript on, bridge events reach the page, teardown destroys the WebView, and a later launch
 * without a URI reloads the saved URL.
 */
package com.valdaren.tv

import android.content.Intent
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsThePageAndRegistersTheAttachedBridge() {
        val url = "http://kiosk.example/h5/"
        val kiosk = Kiosk(url)
        assertEquals(url, shadowOf(kiosk.webView).lastLoadedUrl)
        assertTrue(kiosk.webView.settings.javaScriptEnabled)
        // attached: a printer event reaches the page
        kiosk.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals("usb_attached", kiosk.lastEvent()!!.getString("type"))
        // Runs onDestroy, which shuts the bridge down and destroys the WebView.
        kiosk.controller.destroy()
        assertTrue(shadowOf(kiosk.webView).wasDestroyCalled())

        // a plain launch later loads the remembered page again
        assertEquals(url, shadowOf(Kiosk().webView).lastLoadedUrl)
    }
}
