package com.valdaren.tv

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * 启动入口：全屏 WebView 加载自助机 H5 页，并以 "YzhTv" 注册打印机接口 [PrinterBridge]。
 *
 * 页面地址来自启动 intent 的 data URI（如 `am start -d URL`），存入 [PrinterBridge.PREFS_NAME]，
 * 之后直接启动时再次加载。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var bridge: PrinterBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // 页面内跳转留在 WebView 中
            webViewClient = WebViewClient()
        }
        setContentView(webView)

        // PrinterBridge registers for an activity result, so it is built here in onCreate.
        bridge = PrinterBridge(this)
        webView.addJavascriptInterface(bridge, BRIDGE_NAME)
        bridge.attachWebView(webView)

        val prefs = getSharedPreferences(PrinterBridge.PREFS_NAME, Context.MODE_PRIVATE)
        intent?.dataString?.let { prefs.edit().putString(KEY_URL, it).apply() }
        prefs.getString(KEY_URL, null)?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        bridge.shutdown()
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val BRIDGE_NAME = "YzhTv"
        private const val KEY_URL = "kiosk_url"
    }
}
