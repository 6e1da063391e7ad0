/*
 * Exposes Bluetooth and USB receipt-printer control to a WebView's JavaScript and pushes device
 * events back into the page. Each JS call returns a JSON string. Connect, disconnect and print
 * work is posted to one HandlerThread, and the calling thread blocks on a latch until it finishes
 * or times out, so blocking socket work runs one job at a time. The Bluetooth socket and its
 * stream are shared fields: connectBlocking sets them and closeSocketQuietly clears them. The last
 * connected MAC and name are kept in SharedPreferences, so printReceipt can reconnect without
 * being given a MAC.
 */
package com.valdaren.tv

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 打印机 JS 接口：
 *  - printerRequestPermission / printerInfo / printerList / printerScanStart / printerScanStop /
 *    printerConnect(mac) / printerDisconnect / printerUsbList / printerUsbAuthorize / printerUsbConnect /
 *    printReceipt(payload)
 *  - 设备事件（found / scan_finished / permission 及 USB 事件）→
 *    window.__yzhTvOnPrinter(event)，挂到 WebView 上。
 *
 * 蓝牙走经典 SPP（RFCOMM）；USB 另接（见 [UsbPrinter]）。
 *
 * 线程模型：
 *  - 所有连接 / 打印在 [worker] 串行执行；JS 侧调用同步等待结果（有超时）后返回 JSON 串。
 */
class PrinterBridge(private val activity: AppCompatActivity) {

    /**
     * evaluateJavascript must run on the UI thread, so notifyH5 posts through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs posted jobs in order, so a print never overlaps a connect or
     * disconnect.
     */
    private val worker = HandlerThread("YzhPrinter").apply { start() }
    private val workerHandler = Handler(worker.looper)

    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null when the service is missing or lookup throws; printerInfo then reports supported=false
     * and connectBlocking returns bluetooth_unavailable.
     */
    private val bluetoothAdapter: BluetoothAdapter? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        } else {
            @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter()
        }
    } catch (e: Exception) {
        Log.w(TAG, "get adapter failed", e)
        null
    }

    /**
     * These are volatile because JS binder threads, the worker and the main thread all read them,
     * while only the worker and shutdown write them.
     */
    @Volatile private var webView: WebView? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var output: OutputStream? = null

    /**
     * Insertion-ordered and used only to suppress repeat "found" events; it is synchronized
     * because the receiver runs on the main thread while printerScanStart clears it from a JS
     * thread.
     */
    private val found = Collections.synchronizedMap(LinkedHashMap<String, String>()) // mac -> name

    // USB 小票机
    private val usb = UsbPrinter(activity)

    init {
        // USB 事件同样转发给 H5
        usb.setOnEvent { ev -> notifyH5(ev) }
    }

    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    @Suppress("DEPRECATION")
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Intents without a device are ignored.
                    val mac = device?.address ?: return
                    // Bonded devices are pre-seeded by printerScanStart, so they are never
                    // reported as found.
                    if (found.containsKey(mac)) return
                    // Falls back to the placeholder when reading the name throws or returns null.
                    val name = try { device.name } catch (e: Exception) { null } ?: "未知设备"
                    found[mac] = name
                    notifyH5(JSONObject().put("type", "found").put("mac", mac).put("name", name))
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    notifyH5(JSONObject().put("type", "scan_finished"))
                }
            }
        }
    }

    /** 创建 WebView 后挂接，用于回调事件 */
    fun attachWebView(wv: WebView) { webView = wv }

    // ===== 权限 =====
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 (S) and later, the runtime Bluetooth permissions replace the location
            // requirement.
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            // Android 12 以下扫描经典蓝牙需要位置权限
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * True only if every permission for this API level is granted; below S that is just fine
     * location.
     */
    private fun permissionsGranted(): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * registerForActivityResult must run before the activity is started, so this bridge has to be
     * constructed early, for example in onCreate.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.all { it }
        notifyH5(JSONObject().put("type", "permission").put("granted", granted))
    }

    // ===== JS API =====
    @JavascriptInterface
    fun printerRequestPermission(): String {
        // launch is asynchronous, so the "granted" returned below reflects the state before the
        // dialog; the page learns the outcome from the later "permission" event.
        if (!permissionsGranted()) {
            try { permissionLauncher.launch(requiredPermissions()) } catch (e: Exception) {
                Log.w(TAG, "launch permission failed", e)
            }
        }
        return JSONObject().put("ok", true).put("granted", permissionsGranted()).toString()
    }

    @JavascriptInterface
    fun printerInfo(): String = try {
        JSONObject()
            .put("supported", bluetoothAdapter != null)
            .put("enabled", bluetoothAdapter?.isEnabled == true)
            .put("permission_granted", permissionsGranted())
            .put("connected", socket?.isConnected == true)
            .put("mac", prefs.getString(KEY_MAC, "") ?: "")
            .put("name", prefs.getString(KEY_NAME, "") ?: "")
            .put("usb_supported", usb.available())
            .put("usb_count", usb.count())
            .put("usb_found", usb.targetName())
            .put("usb_permission", usb.hasPermission())
            .put("usb_connected", usb.connected())
            .put("usb_name", usb.connectedName())
            .toString()
    } catch (e: Exception) {
        // Any failure while collecting status yields an object with only an error field.
        JSONObject().put("error", e.message ?: "").toString()
    }

    @JavascriptInterface
    fun printerList(): String {
        if (!permissionsGranted()) {
            return JSONObject().put("ok", false).put("need_permission", true).toString()
        }
        val arr = JSONArray()
        try {
            // Lists paired devices only; no discovery is needed.
            bluetoothAdapter?.bondedDevices?.forEach { d ->
                arr.put(JSONObject().put("mac", d.address).put("name", d.name ?: "未知设备"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "list failed", e)
        }
        return JSONObject().put("ok", true).put("devices", arr).toString()
    }

    @JavascriptInterface
    fun printerScanStart(): String {
        if (!permissionsGranted()) {
            return JSONObject().put("ok", false).put("need_permission", true).toString()
        }
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            return JSONObject().put("ok", false).put("reason", "bluetooth_disabled").toString()
        }
        try {
            // 已配对设备预先记入，扫描时不再重复上报
            found.clear()
            // Pre-seeding the map keeps paired devices out of the scan events.
            adapter.bondedDevices.forEach { d -> found[d.address] = d.name ?: "未知设备" }
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // The receiver is registered before discovery starts, so early results are not missed.
            activity.registerReceiver(scanReceiver, filter)
            // A running discovery is cancelled first so the scan restarts.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (e: Exception) {
            Log.w(TAG, "scan start failed", e)
            return JSONObject().put("ok", false).put("reason", "scan_failed").toString()
        }
        return JSONObject().put("ok", true).toString()
    }

    @JavascriptInterface
    fun printerScanStop() {
        // Queued on the worker and not awaited; unregistering a receiver that is not registered
        // throws, and that is swallowed.
        runOnWorker {
            try {
                bluetoothAdapter?.let { if (it.isDiscovering) it.cancelDiscovery() }
                activity.unregisterReceiver(scanReceiver)
            } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun printerConnect(mac: String?): String {
        val m = mac?.trim().orEmpty()
        // matches needs the whole string, so " 00:11:22:33:44:55 " passes after trim, while
        // "001122334455" fails with bad_mac.
        if (!MAC_RE.matches(m)) return JSONObject().put("ok", false).put("reason", "bad_mac").toString()
        var ok = false
        var reason = "connect_failed"
        // If the worker does not finish within 12 s, the response uses the initial values:
        // ok=false and connect_failed.
        runAndWait(CONNECT_WAIT_MS) {
            val result = connectBlocking(m)
            ok = result.first
            reason = result.second
        }
        // On success connectBlocking's second value is the device name, but reason is blanked, so
        // the name is not returned here.
        return JSONObject().put("ok", ok).put("reason", if (ok) "" else reason).toString()
    }

    @JavascriptInterface
    fun printerDisconnect(): String {
        // Waits behind any queued job for up to 2 s, and reports ok regardless.
        runAndWait(2_000) { closeSocketQuietly() }
        return JSONObject().put("ok", true).toString()
    }

    @JavascriptInterface
    fun printerUsbList(): String = try {
        JSONObject().put("ok", true).put("devices", usb.list()).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("devices", JSONArray()).toString()
    }

    @JavascriptInterface
    fun printerUsbAuthorize(): String {
        val (ok, reason) = usb.authorize()
        return JSONObject().put("ok", ok).put("reason", reason).toString()
    }

    @JavascriptInterface
    fun printerUsbConnect(): String {
        val (ok, reason) = usb.ensureOpen()
        return JSONObject().put("ok", ok).put("reason", reason).toString()
    }

    @JavascriptInterface
    fun printReceipt(payload: String?): String {
        // 可降级通道：优先蓝牙；蓝牙不通自动走 USB（两通道都尝试，失败才报错）
        val bytes = try {
            // A null payload is encoded as an empty object; a JSON parse or encoder exception
            // gives bad_payload.
            EscPosEncoder.encode(JSONObject(payload ?: "{}"))
        } catch (e: Exception) {
            return JSONObject().put("ok", false).put("reason", "bad_payload").toString()
        }
        var ok = false
        var reason = "print_failed"
        // The worker tries the live socket, then a reconnect to the saved MAC, then USB; the first
        // success wins.
        runAndWait(PRINT_WAIT_MS) {
            // 1) 蓝牙
            val s = socket
            if (s != null && s.isConnected) {
                ok = writeBluetooth(bytes).first
            } else {
                // The saved MAC comes from the last successful connect; an empty value fails the
                // regex, which skips the reconnect.
                val mac = prefs.getString(KEY_MAC, "") ?: ""
                if (MAC_RE.matches(mac) && connectBlocking(mac).first) {
                    ok = writeBluetooth(bytes).first
                }
            }
            // 2) USB 降级
            if (!ok) {
                val (uok, ureason) = usb.ensureOpen()
                if (uok) {
                    val (wok, wreason) = usb.write(bytes)
                    ok = wok
                    if (!wok) reason = wreason
                } else {
                    reason = ureason
                }
            }
        }
        return JSONObject().put("ok", ok).put("reason", if (ok) "" else reason).toString()
    }

    // ===== 蓝牙连接 / 打印（worker 线程执行）=====

    private fun writeBluetooth(bytes: ByteArray): Pair<Boolean, String> {
        // Returns the same not_connected reason whether the socket is null or closed.
        val s = socket ?: return false to "not_connected"
        if (!s.isConnected) return false to "not_connected"
        return try {
            output?.write(bytes)
            output?.flush()
            true to ""
        } catch (e: Exception) {
            Log.w(TAG, "bt write failed", e)
            // Clearing the socket after a failed write makes the next print reconnect through the
            // saved MAC.
            closeSocketQuietly()
            false to "write_failed"
        }
    }

    private fun connectBlocking(mac: String): Pair<Boolean, String> {
        val adapter = bluetoothAdapter ?: return false to "bluetooth_unavailable"
        if (!adapter.isEnabled) return false to "bluetooth_disabled"
        // Discovery is cancelled because an active scan slows down RFCOMM connects.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}
        // Only one Bluetooth connection is held; any previous one is dropped first.
        closeSocketQuietly()
        val device = try {
            adapter.getRemoteDevice(mac)
        } catch (e: Exception) {
            return false to "bad_mac"
        }
        return try {
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Stored before connect so the failure paths' closeSocketQuietly closes this socket.
            socket = s
            try {
                s.connect()
            } catch (e: Exception) {
                Log.w(TAG, "connect failed, try fallback", e)
                // Fallback: reflective createRfcommSocket on channel 1
                try {
                    val m = device::class.java.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    // The first socket is closed before the second is created; if reflection or
                    // the second connect fails, the result is connect_failed.
                    try { s.close() } catch (_: Exception) {}
                    val s2 = m.invoke(device, 1) as BluetoothSocket
                    socket = s2
                    s2.connect()
                } catch (e2: Exception) {
                    closeSocketQuietly()
                    return false to "connect_failed"
                }
            }
            // Takes the stream from whichever socket actually connected.
            output = socket?.outputStream
            val name = try { device.name } catch (_: Exception) { null } ?: "小票打印机"
            // Saved only after a successful connect; on success the pair carries the name, and on
            // failure it carries a reason code.
            prefs.edit().putString(KEY_MAC, mac).putString(KEY_NAME, name).apply()
            true to name
        } catch (e: Exception) {
            Log.w(TAG, "connect error", e)
            closeSocketQuietly()
            false to "connect_failed"
        }
    }

    private fun runOnWorker(action: () -> Unit) {
        workerHandler.post {
            // Exceptions are logged here so a failing job does not end the worker's looper.
            try { action() } catch (e: Exception) { Log.w(TAG, "worker error", e) }
        }
    }

    /** 在 worker 上执行 action 并阻塞等待（最多 timeoutMs）；超时也不抛 */
    private fun runAndWait(timeoutMs: Long, action: () -> Unit) {
        // The latch is released in finally, so a thrown action frees the caller immediately; an
        // interrupt restores the flag and returns without waiting.
        val latch = CountDownLatch(1)
        workerHandler.post {
            try {
                action()
            } catch (e: Exception) {
                Log.w(TAG, "worker error", e)
            } finally {
                latch.countDown()
            }
        }
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Can be called when nothing is open; both fields end up null either way.
     */
    private fun closeSocketQuietly() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        output = null
    }

    /**
     * The JSONObject's string form is inserted as a JS object literal; the && guard skips pages
     * without the callback, and events sent before attachWebView are dropped.
     */
    private fun notifyH5(payload: JSONObject) {
        mainHandler.post {
            val wv = webView ?: return@post
            try {
                wv.evaluateJavascript(
                    "window.__yzhTvOnPrinter&&window.__yzhTvOnPrinter($payload);", null
                )
            } catch (_: Exception) {}
        }
    }

    /** 解绑 receiver，关闭蓝牙 / USB 连接与 worker */
    fun shutdown() {
        // The receiver may not be registered; the exception is ignored.
        try { activity.unregisterReceiver(scanReceiver) } catch (_: Exception) {}
        closeSocketQuietly()
        usb.destroy()
        // quitSafely lets jobs already queued finish, and later posts never run.
        worker.quitSafely()
    }

    companion object {
        private const val TAG = "YzhPrinter"
        const val PREFS_NAME = "yzh_tv_kiosk"
        private const val KEY_MAC = "printer_mac"
        private const val KEY_NAME = "printer_name"
        /**
         * Six colon-separated hex pairs of either case; dashes are rejected.
         */
        val MAC_RE = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * These bound how long a JS call blocks; the worker job itself is not cancelled.
         */
        private const val CONNECT_WAIT_MS = 12_000L
        private const val PRINT_WAIT_MS = 15_000L
    }
}
