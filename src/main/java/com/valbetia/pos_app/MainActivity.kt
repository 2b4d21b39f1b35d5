/*
 * Connects the Flutter UI to the till's hardware: two printer back ends, a customer-facing screen
 * or LCD, and two card-payment apps that return their results as an activity result or a deep
 * link. configureFlutterEngine registers one MethodChannel per integration and hands each to a
 * MethodCallRouter, identified by its index in a fixed list. Device handles are looked up lazily,
 * cached in fields on the activity, and dropped or re-fetched when they are found dead or missing.
 * Viva results arrive as intents and are both written to Flutter's shared preferences and pushed
 * over the Viva channel, so a result that comes in before Dart is listening is not lost.
 * printEscPos turns an ESC/POS byte stream into bitmaps and QR calls on the posmanager service.
 */
package com.valbetia.pos_app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import io.flutter.plugin.common.MethodChannel
import app.device.PosService
import app.device.PosServiceProxy
import com.sunmi.printerx.PrinterSdk
import io.flutter.embedding.android.FlutterActivity
import notifications.NotificationChannels
import org.json.JSONObject
import app.printing.CustomerDisplay
import pos.ReceiptLine
import app.printing.MethodCallRouter
import app.printing.PrinterSdkListener
import app.printing.PrinterServiceConnection
import io.flutter.embedding.engine.FlutterEngine
import pos.TextRun
import app.printer.PrinterService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * Channel names must match the names used on the Dart side; the position of each name in the
     * list built in configureFlutterEngine decides its route number.
     */
    val sunmiChannel = "com.valbetia/sunmi_printer"
    val ciontekChannel = "com.valbetia/ciontek_printer"
    val vivaChannel = "gladiuspos/viva"
    /**
     * Only deep links with one of these schemes and the vivaResultHost host are treated as payment
     * results; all other links are ignored.
     */
    val allowedSchemes = setOf("gladiuspos", "gladiuslite")
    val vivaResultHost = "viva-result"
    val vivaNotificationChannelId = "viva_sale_results"
    /**
     * A fixed id, so posting again with it replaces an earlier notification instead of adding
     * another.
     */
    @JvmField val notificationId = 4711
    val jccChannel = "gladiuspos/jcc"
    val jccAction = "cy.com.jcc.softpos.SOFTPOS"
    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    val jccRequestCode = 143

    /**
     * Holds the Viva channel (route 4) so that handleVivaResult can push results to Dart; it stays
     * null until configureFlutterEngine has run.
     */
    var methodChannel: MethodChannel? = null

    /** Answers the Dart side on the five channels; the Viva one also carries onVivaResult. */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // List order is the contract with MethodCallRouter: customer display is 0, jcc 1, sunmi 2,
        // ciontek 3 and viva 4. Inserting or reordering a name shifts every later route.
        // customerDisplayChannel is declared at the end of the class but is initialised during
        // construction, so it is set by the time this runs.
        val names = listOf(customerDisplayChannel, jccChannel, sunmiChannel, ciontekChannel, vivaChannel)
        for ((route, name) in names.withIndex()) {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
            channel.setMethodCallHandler(MethodCallRouter(this, route))
            // Only the Viva channel is kept, because it is the only one this activity calls into
            // Dart on.
            if (route == 4) methodChannel = channel
        }
        bindSunmiService()
        // Handles a result link that launched the activity. handleVivaResult clears intent.data
        // afterwards, so a later pass over the same intent does nothing.
        handleVivaResult(intent)
    }

    // ───────────────────────────────────────── Sunmi ─────────────────────────────────────────
    //
    // Sunmi printer service bound through AIDL (woyou.aidlservice.jiuiv5).
    var sunmiService: PrinterService? = null
    val sunmiConnection = PrinterServiceConnection(this)

    // ───────────────────────────────────────── Ciontek ─────────────────────────────────────
    //
    // The "posmanager" system service and, as a fallback, the legacy PosApiHelper SDK instance.
    var ciontekPosService: PosService? = null
    /**
     * Cache for whichever class name in posApiHelperClasses loaded first; it stays null until one
     * loads, so the lookup is retried on each call until then.
     */
    var legacyPosApiHelper: Any? = null
    /**
     * Tried in this order; the first class whose static getInstance returns non-null wins.
     */
    val posApiHelperClasses = listOf("com.ctk.sdk.PosApiHelper", "vpos.apipackage.PosApiHelper")

    override fun onDestroy() {
        // unbindService throws if the connection was never bound, for example when bindService
        // failed, so errors are swallowed so that teardown can go on.
        try { unbindService(sunmiConnection) } catch (_: Exception) {}
        try {
            customerDisplay?.dismiss()
            customerDisplay = null
        } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Returns the Ciontek posmanager service, looking it up through
     * android.os.ServiceManager when there is no live cached one.
     *
     * Returns null if the service is missing or has another descriptor.
     */
    fun posService(): PosService? {
        // A cached binder whose remote process has died is dropped here, so the lookup below runs
        // again and picks up a restarted service.
        ciontekPosService?.let { existing ->
            val stillAlive = existing.asBinder().isBinderAlive
            if (stillAlive) return existing else ciontekPosService = null
        }

        // ServiceManager is a hidden platform class, so it is reached through reflection. Any
        // failure, or a null binder, makes the method return null without touching the cache.
        val binder: android.os.IBinder = try {
            val sm = Class.forName("android.os.ServiceManager")
            val getService = sm.getMethod("getService", String::class.java)
            getService.invoke(null, "posmanager") as? android.os.IBinder
        } catch (e: Throwable) {
            android.util.Log.w("TillApp", "Ciontek posmanager bind failed: ${e.message}")
            null
        } ?: return null

        // A descriptor that cannot be read counts as null, and a null descriptor is accepted. Only
        // a readable descriptor that differs from the expected one causes a rejection.
        val desc = try { binder.interfaceDescriptor } catch (_: Throwable) { null }
        try {
            if (desc != null && desc != "com.ciontek.ciontekposservice.ICiontekPosService") {
                android.util.Log.w("TillApp", "posmanager descriptor mismatch: $desc")
                return null
            }
            // queryLocalInterface returns an object only when the service lives in this process.
            // Otherwise a proxy is built around the raw binder.
            val asInterface = binder.queryLocalInterface(
                "com.ciontek.ciontekposservice.ICiontekPosService"
            )
            val stub: PosService = if (asInterface is PosService) {
                asInterface
            } else {
                // Cross-process: wrap the IBinder in a proxy.
                PosServiceProxy().apply { this.remote = binder }
            }
            // Cached only after it passes the checks; the isBinderAlive test above runs on the
            // next call.
            ciontekPosService = stub
            return stub
        } catch (e: Throwable) {
            android.util.Log.w("TillApp", "Ciontek posmanager bind failed: ${e.message}")
            return null
        }
    }

    /** Returns the cached legacy PosApiHelper instance, loading the first available one. */
    fun posApiHelper(): Any? {
        legacyPosApiHelper?.let { return it }
        for (name in posApiHelperClasses) {
            try {
                val helper = Class.forName(name).getMethod("getInstance").invoke(null)
                // A getInstance that returns null leaves the cache empty and moves on to the next
                // class name.
                if (helper != null) {
                    legacyPosApiHelper = helper
                    return helper
                }
            } catch (_: Throwable) {}
        }
        return null
    }

    /** Calls PrintInit(3, 24, 24, 0) on a legacy PosApiHelper, or PrintInit() when that is missing. */
    fun initLegacyPrinter(helper: Any) {
        val cls = helper.javaClass
        try {
            val intType = Int::class.javaPrimitiveType
            // The four-int overload is tried first with fixed arguments; any failure, including a
            // missing method, falls back to the no-argument PrintInit. A failure of that fallback
            // is ignored.
            cls.getMethod("PrintInit", intType, intType, intType, intType).invoke(helper, 3, 24, 24, 0)
        } catch (_: Throwable) {
            try {
                cls.getMethod("PrintInit").invoke(helper)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Reply target for the one outstanding jccChannel request. onActivityResult clears it before
     * replying, so each Result is answered at most once.
     */
    var pendingJccCallback: MethodChannel.Result? = null

    @JvmField var printer: PrinterSdk.Printer? = null
    var customerDisplay: CustomerDisplay? = null

    /**
     * Binds to the Sunmi printer service unless it is already bound and
     * logs the bind result.
     */
    fun bindSunmiService() {
        // Skips binding while sunmiService is non-null; a bind that is still in progress does not
        // set it, so repeated calls before the connection completes bind again.
        if (sunmiService != null) return
        try {
            val intent = Intent().apply {
                setPackage("woyou.aidlservice.jiuiv5")
                action = "woyou.aidlservice.jiuiv5.IWoyouService"
            }
            // The Boolean only says whether the bind request was accepted. The service object
            // itself arrives later through sunmiConnection.
            val ok = bindService(intent, sunmiConnection, Context.BIND_AUTO_CREATE)
            android.util.Log.i("TillApp", "Sunmi bindService(woyou) returned $ok")
        } catch (e: Exception) {
            android.util.Log.w("TillApp", "Sunmi bind exception: ${e.message}")
        }
    }

    /**
     * Set only after a channel was created, or on platforms without channels. A failed attempt
     * leaves it false, so the next call tries again.
     */
    var notificationChannelCreated = false

    fun ensureNotificationChannel() {
        if (notificationChannelCreated) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // NotificationChannels.prepare runs before create, then the settings helpers run,
                // and createNotificationChannel comes last so the channel is registered with those
                // settings applied.
                NotificationChannels.prepare()
                val channel = NotificationChannels.create(vivaNotificationChannelId)
                NotificationChannels.applyPrimarySettings(channel)
                NotificationChannels.applyAlertSettings(channel)
                NotificationChannels.applyDisplaySettings(channel)
                manager.createNotificationChannel(channel)
                notificationChannelCreated = true
            } catch (e: Throwable) {
                android.util.Log.w("TillApp", "createNotificationChannel failed: ${e.message}")
            }
        } else {
            // Pre-Android 8: no channels API, flag true so we don't retry every call.
            notificationChannelCreated = true
        }
    }

    /** Initialize PrinterX SDK; called lazily on first printer operation. */
    fun bindPrinterX() {
        // Does nothing once printer is set. The SDK reports the printer to PrinterSdkListener
        // rather than returning it here.
        if (printer != null) return
        try {
            PrinterSdk.getInstance().getPrinter(applicationContext, PrinterSdkListener(this))
        } catch (e: Throwable) {
            android.util.Log.w("TillApp", "PrinterX init exception: ${e.message}")
        }
    }

    /** Returns the PrinterX LCD API object through reflection, or null when unavailable. */
    fun getLcdApi(): Any? {
        // If printer is still null after bindPrinterX, the method returns null. The caller then
        // skips its LCD work rather than waiting.
        if (printer == null) bindPrinterX()
        val p = printer ?: return null
        return runCatching {
            val m = p.javaClass.getMethod("lcdApi")
            m.invoke(p)
        }.getOrElse {
            android.util.Log.w("TillApp", "lcdApi() unavailable: ${it.message}")
            null
        }
    }

    /** Send one Sunmi LCD command. commandName matches Command.valueOf(...). */
    fun updateCustomerDisplayState(commandName: String) {
        val api = getLcdApi() ?: return
        runCatching {
            // Command.valueOf throws for an unknown name; that error, like a reflection failure,
            // is only logged.
            val command = com.sunmi.printerx.enums.Command.valueOf(commandName)
            val m = api.javaClass.getMethod("sendCommand", com.sunmi.printerx.enums.Command::class.java)
            m.invoke(api, command)
        }.onFailure {
            android.util.Log.w("TillApp", "LCD sendCommand($commandName) failed: ${it.message}")
        }
    }

    /**
     * Shows [text] on the first non-default display. Returns false if there
     * is no such display or the display could not be shown.
     */
    fun showCustomerDisplay(text: String): Boolean {
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The first display whose id is not the default one counts as the customer screen; on a
        // single-screen device the method returns false.
        val secondary = dm.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
        if (secondary == null) {
            android.util.Log.i("TillApp", "Customer display: no secondary display detected")
            return false
        }

        val existing = customerDisplay
        // A presentation that is already showing is reused: only its title text changes, while the
        // last item and total keep their current values.
        if (existing != null && existing.isShowing) {
            existing.update(text, existing.lastItemText, existing.totalText)
            return true
        }
        // A new presentation starts with an empty last item and a zero total until later updates
        // fill them in.
        val d = CustomerDisplay(this, secondary).apply {
            title = text
            lastItemText = ""
            totalText = "EUR 0.00"
        }
        return runCatching {
            d.show()
            // customerDisplay is assigned only after show() succeeds, so a failed show leaves no
            // stale reference for onDestroy to dismiss.
            customerDisplay = d
            android.util.Log.i("TillApp", "Customer display shown on display ${secondary.displayId}")
        }.onFailure {
            android.util.Log.w("TillApp", "Customer display show failed: ${it.message}")
        }.isSuccess
    }

    /** Shows [text] on the PrinterX LCD, using showDigital and falling back to showText. */
    fun showTotal(text: String) {
        val api = getLcdApi() ?: return
        try {
            // showDigital is tried first; any failure, including a missing method, falls back to
            // showText, and only a failure of that fallback is logged.
            api.javaClass.getMethod("showDigital", String::class.java).invoke(api, text)
        } catch (_: Throwable) {
            try {
                api.javaClass.getMethod("showText", String::class.java).invoke(api, text)
            } catch (e: Throwable) {
                android.util.Log.w("TillApp", "LCD show total failed: ${e.message}")
            }
        }
    }

    // ───────────────────────────────────────── Activity hooks ─────────────────────────────────

    /** Result links that reach the running activity; a launch link is handled in [configureFlutterEngine]. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so code reading intent later sees this link rather than
        // the one that launched the activity.
        setIntent(intent)
        handleVivaResult(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the superclass call above.
        if (requestCode != jccRequestCode) return
        val callback = pendingJccCallback ?: return
        // Cleared before replying, so a second result with this request code finds no callback and
        // returns.
        pendingJccCallback = null

        // This marker short-circuits into a Flutter error; every other outcome reaches Dart as a
        // success map.
        if (data?.getStringExtra("JCC_ERROR") == "NO_JCC_APP") {
            callback.error("NO_JCC_APP", "JCC SoftPOS app is not installed on this device", null)
            return
        }

        // Without HAD_DATA the reply is approved=false with null transactionKey and raw. cancelled
        // is true only when there is no data and resultCode is RESULT_CANCELED, so a missing
        // intent with RESULT_OK gives false for both approved and cancelled.
        val hadData = data?.getBooleanExtra("HAD_DATA", false) ?: false
        val approved = if (hadData) data!!.getBooleanExtra("RESULT_KEY", false) else false
        val txnId = if (hadData) data!!.getStringExtra("TRANSACTION_KEY") else null
        callback.success(mapOf(
            "approved" to approved,
            "transactionKey" to txnId,
            "cancelled" to (!hadData && resultCode == android.app.Activity.RESULT_CANCELED),
            "raw" to (if (hadData) data!!.getStringExtra("JCC_RAW") else null),
        ))
    }

    /**
     * Handles a Viva result deep link: stores its query parameters as the
     * unconsumed result in Flutter's shared preferences and forwards them
     * to Flutter.
     */
    fun handleVivaResult(intent: Intent?) {
        val uri = intent?.data ?: return
        val scheme = uri.scheme
        // The scheme and host checks keep unrelated deep links from being stored as payment
        // results.
        if (scheme !in allowedSchemes) return
        if (uri.host != vivaResultHost) return

        // queryParameterNames has no duplicates, and getQueryParameter returns the first value of
        // a repeated key, so later values of that key are dropped.
        val params = HashMap<String, String?>()
        for (name in uri.queryParameterNames) {
            params[name] = uri.getQueryParameter(name)
        }

        // Persist the result, replacing any result not yet consumed.
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            // Reading the old entry serves only the log line; the new result always overwrites it.
            val existing = prefs.getString("flutter.viva_unconsumed_result", null)
            if (existing != null) {
                val existingRefId = try {
                    JSONObject(existing).optString("clientTransactionId", "?")
                } catch (_: Throwable) { "?" }
                android.util.Log.i(
                    "TillApp",
                    "Viva callback: replacing unconsumed result clientTransactionId=$existingRefId with clientTransactionId=${params["clientTransactionId"]}"
                )
            }
            val json = JSONObject().apply {
                for ((k, v) in params) put(k, v ?: JSONObject.NULL)
                // The timestamp is in UTC with milliseconds and a literal Z, for example
                // 2024-01-02T03:04:05.678Z for that instant.
                put("ts", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date()))
            }
            // The file name and "flutter." prefix follow the Flutter shared_preferences plugin's
            // Android storage, so Dart reads this under the key viva_unconsumed_result. commit()
            // writes synchronously before the channel call that follows.
            prefs.edit().putString("flutter.viva_unconsumed_result", json.toString()).commit()
        } catch (e: Throwable) {
            android.util.Log.w(
                "TillApp",
                "Viva callback persist failed clientTransactionId=${params["clientTransactionId"]}: ${e.message}"
            )
        }

        // Forward to Flutter as well.
        methodChannel?.invokeMethod("onVivaResult", params, null)

        // Clear the data so the same callback isn't handled again.
        intent.data = null
    }

    /**
     * Returns the printable text of an ESC/POS stream by dropping control sequences. It keeps
     * bytes 0x20 to 0x7E and turns 0x0A into a newline; every other byte is discarded.
     */
    fun stripToText(raw: ByteArray): String {
        val sb = StringBuilder()
        var i = 0
        while (i < raw.size) {
            val b = raw[i].toInt() and 0xFF
            when (b) {
                // ESC followed by 0x40 takes two bytes; any other ESC sequence is assumed to take
                // three. A trailing lone ESC also skips three, which pushes i past the end and
                // ends the loop.
                0x1B -> i += if (i + 1 < raw.size && (raw[i + 1].toInt() and 0xFF) == 0x40) 2 else 3
                0x1D -> {
                    if (i + 1 < raw.size && (raw[i + 1].toInt() and 0xFF) == 0x21) {
                        i += 3
                    } else {
                        i += 2
                        // After a GS other than GS 0x21, the opcode byte is skipped along with any
                        // following non-printable bytes, stopping at the first printable byte or
                        // newline. For example, GS 0x56 0x00 'A' skips three bytes and keeps 'A'.
                        while (i < raw.size && ((raw[i].toInt() and 0xFF) !in 0x20..0x7E) && (raw[i].toInt() and 0xFF) != 0x0A) i++
                    }
                }
                0x0A -> { sb.append('\n'); i++ }
                else -> {
                    if (b in 0x20..0x7E) sb.append(b.toChar())
                    i++
                }
            }
        }
        return sb.toString()
    }

    /**
     * Renders an ESC/POS byte stream (text styles, alignment, feeds, QR codes
     * and raster images) into bitmaps and prints them on the Ciontek printer.
     */
    fun printEscPos(service: PosService, data: ByteArray) {
        // A failure of start() is ignored, so printing goes ahead after init() alone.
        service.init()
        try {
            service.start()
        } catch (_: Throwable) {}
        // Bitmaps are 360 px wide and text uses 32 cells per line, so one cell is 360 / 32 = 11.25
        // px at width scale 1.
        val paperW = 360
        val charW = paperW / 32.0f
        val block = ArrayList<ReceiptLine>()
        var runs = ArrayList<TextRun>()
        // Parser state: text gathers in pending, becomes TextRun objects in runs, then ReceiptLine
        // objects in block. bold, align and the two scales hold the current style.
        var lineAlign = 0
        val pending = StringBuilder()
        var bold = false
        var align = 0
        var widthScale = 1
        var heightScale = 1
        val paint = Paint().apply {
            isAntiAlias = false
            color = Color.BLACK
            typeface = Typeface.MONOSPACE
        }

        // Moves the pending text into the current line as one styled run.
        fun flushRun() {
            if (pending.isNotEmpty()) {
                // A line's alignment is the alignment in force when its first run was flushed. An
                // alignment command in the middle of a line therefore applies from the next line.
                if (runs.isEmpty()) lineAlign = align
                runs.add(TextRun(pending.toString(), bold, widthScale, heightScale))
                pending.setLength(0)
            }
        }

        // Ends the current line; its height follows the tallest run.
        fun flushLine() {
            flushRun()
            // An empty line takes its height from the current heightScale. After a GS 0x21 with
            // height scale 2, a bare newline adds a 48 px blank line.
            val tallest = runs.maxOfOrNull { it.heightScale }
            val height = 24 * (tallest ?: heightScale)
            // runs is replaced with a fresh list rather than cleared, because the ReceiptLine just
            // added keeps a reference to the old list.
            block.add(ReceiptLine(runs, if (runs.isEmpty()) align else lineAlign, height))
            runs = ArrayList()
        }

        // Draws the collected lines into bitmaps of at most 480 px height and prints them.
        fun renderBlock() {
            flushRun()
            if (runs.isNotEmpty()) flushLine()
            if (block.isEmpty()) return
            var start = 0
            // Lines are grouped greedily into bitmaps of at most 480 px. With 24 px lines that
            // makes 20 lines per bitmap, and 25 lines print as 20 then 5.
            while (start < block.size) {
                var end = start
                var totalH = 0
                while (end < block.size && block[end].height + totalH <= 480) {
                    totalH += block[end].height
                    end++
                }
                // A single line taller than 480 px, for example height scale 8 with 192 px lines
                // that are each 384 px tall, still gets its own bitmap so the loop always
                // advances.
                if (end == start) {
                    totalH = block[start].height
                    end = start + 1
                }
                val bitmap = Bitmap.createBitmap(paperW, totalH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                var y = 0
                for (li in start until end) {
                    val line = block[li]
                    var lineW = 0f
                    // Width is counted in fixed cells, so for ten characters at scale 1 it is 10 ×
                    // 11.25 = 112.5 px. Centering (1) starts that line at x = 123.75 and right
                    // alignment (2) starts it at 247.5.
                    for (run in line.runs) lineW += run.text.length * charW * run.widthScale
                    var x = when (line.align) {
                        1 -> (paperW - lineW) / 2f
                        2 -> paperW - lineW
                        else -> 0f
                    }
                    // Lines wider than the paper start at the left edge, and their overflow is cut
                    // off by the bitmap.
                    if (x < 0f) x = 0f
                    for (run in line.runs) {
                        if (run.text.isEmpty()) continue
                        val cellW = charW * run.widthScale
                        paint.isFakeBoldText = run.bold
                        paint.textScaleX = 1f
                        // Glyph size tracks the height scale at 20 px per step inside 24 px cells.
                        paint.textSize = run.heightScale * 20f
                        val zeroW = paint.measureText("0")
                        // Stretches the font horizontally so one "0" fills exactly one cell, which
                        // keeps columns lined up across runs of mixed widths.
                        if (zeroW > 0f) paint.textScaleX = cellW / zeroW
                        val fm = paint.fontMetrics
                        val cellH = 24 * run.heightScale
                        // Each run is centered vertically in its own cell height, and that cell
                        // sits at the bottom of the line. In a 48 px line, a 24 px run is drawn in
                        // the lower half, level with the bottom of the taller text.
                        val baseline = (cellH - (fm.descent - fm.ascent)) / 2f + (line.height - cellH + y) - fm.ascent
                        val text = run.text
                        for (ci in text.indices) {
                            // Characters are drawn one by one at cell positions so the font's own
                            // advance widths cannot move the columns; spaces only move x.
                            if (text[ci] != ' ') canvas.drawText(text, ci, ci + 1, ci * cellW + x, baseline, paint)
                        }
                        x += text.length * cellW
                    }
                    y += line.height
                }
                // A failed bitmap print is skipped silently and the remaining chunks still print.
                try {
                    service.printBitmap(bitmap)
                } catch (_: Throwable) {}
                // Each chunk's bitmap is recycled right after printing so at most one chunk bitmap
                // exists at a time.
                bitmap.recycle()
                start = end
            }
            block.clear()
        }

        val n = data.size
        // Module size defaults to 6, which gives a 240 px QR code unless the stream sets another
        // size; qrData lives only for this call.
        var qrModule = 6
        var qrData: String? = null
        var i = 0
        while (i < n) {
            val b = data[i].toInt() and 0xFF
            when (b) {
                0x0A -> {
                    flushLine()
                    i++
                }
                // Carriage returns are dropped, so CR LF and LF both end exactly one line.
                0x0D -> i++
                0x1B -> {
                    // A lone trailing ESC is consumed without effect.
                    if (i + 1 >= n) {
                        i++
                    } else {
                        when (data[i + 1].toInt() and 0xFF) {
                            0x40 -> i += 2
                            0x45 -> {
                                flushRun()
                                // If the argument byte is missing, bold stays as it was and i
                                // moves past n, which ends the loop.
                                if (i + 2 < n) bold = (data[i + 2].toInt() and 0xFF) != 0
                                i += 3
                            }
                            0x61 -> {
                                flushRun()
                                // Out-of-range alignment values are clamped, so 0x30 becomes 2
                                // (right aligned) rather than being rejected.
                                if (i + 2 < n) align = (data[i + 2].toInt() and 0xFF).coerceIn(0, 2)
                                i += 3
                            }
                            0x64 -> {
                                // Pending text is ended as its own line first, then the requested
                                // number of blank 24 px lines is added; a feed of 3 adds 72 px.
                                if (pending.isNotEmpty() || runs.isNotEmpty()) flushLine()
                                val feed = if (i + 2 < n) (data[i + 2].toInt() and 0xFF).coerceIn(0, 12) else 1
                                repeat(feed) { block.add(ReceiptLine(emptyList(), 0, 24)) }
                                i += 3
                            }
                            else -> i += 2
                        }
                    }
                }
                0x1D -> {
                    if (i + 1 >= n) {
                        i++
                    } else {
                        when (data[i + 1].toInt() and 0xFF) {
                            0x21 -> {
                                flushRun()
                                val size = if (i + 2 < n) data[i + 2].toInt() and 0xFF else 0
                                // The high nibble sets width and the low nibble sets height, each
                                // plus one, using three bits. 0x11 gives a scale of 2 by 2, and
                                // 0x70 gives width 8 and height 1.
                                widthScale = (size shr 4 and 7) + 1
                                heightScale = (size and 7) + 1
                                i += 3
                            }
                            0x28 -> {
                                // Handles only the 0x6B function group; a different byte there
                                // skips just the two command bytes, and the rest is read as
                                // ordinary data.
                                if (i + 6 < n && (data[i + 2].toInt() and 0xFF) == 0x6B) {
                                    // The parameter length is little-endian. It counts every byte
                                    // after the two length bytes, which is why the skip below adds
                                    // 5 for GS, 0x28, 0x6B and the two length bytes.
                                    val paramLen = (data[i + 3].toInt() and 0xFF) or ((data[i + 4].toInt() and 0xFF) shl 8)
                                    when (data[i + 6].toInt() and 0xFF) {
                                        0x43 -> {
                                            // The stored module size is used only when the print
                                            // function (0x51) runs later.
                                            if (i + 7 < n) qrModule = data[i + 7].toInt() and 0xFF
                                        }
                                        0x50 -> {
                                            // The three bytes after the length bytes precede the
                                            // payload, so the payload is paramLen − 3 bytes long
                                            // and starts at i + 8. A paramLen of 13 yields 10
                                            // bytes of UTF-8 text.
                                            val len = paramLen - 3
                                            val dataStart = i + 8
                                            if (len > 0 && dataStart + len <= n) {
                                                qrData = String(data, dataStart, len, Charsets.UTF_8)
                                            }
                                        }
                                        0x51 -> {
                                            // Text gathered so far is printed first, so the QR
                                            // code appears below it on paper rather than ahead of
                                            // it.
                                            renderBlock()
                                            val qr = qrData
                                            if (qr != null) {
                                                try {
                                                    service.setAlignment(1)
                                                    // Size is 40 px per module, clamped to 240 to 360.
                                                    // Module 6 gives 240, module 8 gives 320, and module
                                                    // 10 is cut to 360.
                                                    val qrSize = (qrModule * 40).coerceIn(240, 360)
                                                    service.printQrCode(qr, qrSize, qrSize)
                                                    service.print("\n")
                                                    service.setAlignment(0)
                                                } catch (_: Throwable) {}
                                            }
                                        }
                                    }
                                    // Every function in this group, including ones that are not
                                    // handled, is skipped by its declared length, so their
                                    // parameter bytes are never printed as text.
                                    i += paramLen + 5
                                } else {
                                    i += 2
                                }
                            }
                            0x76 -> {
                                // Text queued before the image is printed first so the image comes
                                // out in stream order.
                                renderBlock()
                                // The raster header is eight bytes; width in bytes is read from
                                // offsets 4 and 5 and height in rows from offsets 6 and 7, each
                                // little-endian.
                                val dataStart = i + 8
                                if (dataStart <= n) {
                                    val widthBytes = (data[i + 4].toInt() and 0xFF) or ((data[i + 5].toInt() and 0xFF) shl 8)
                                    val height = (data[i + 6].toInt() and 0xFF) or ((data[i + 7].toInt() and 0xFF) shl 8)
                                    val rasterSize = widthBytes.toLong() * height
                                    // Images are accepted only up to 64 bytes (512 px) wide and
                                    // 2000 rows high, and only when the whole pixel block is
                                    // present. Otherwise nothing is drawn but the declared pixel
                                    // bytes are still skipped.
                                    if (widthBytes in 1..64 && height in 1..2000 && dataStart + rasterSize <= n) {
                                        val width = widthBytes * 8
                                        try {
                                            var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                            val pixels = IntArray(width * height)
                                            var p = dataStart
                                            for (row in 0 until height) {
                                                for (col in 0 until widthBytes) {
                                                    val bits = data[p++].toInt() and 0xFF
                                                    for (bit in 0 until 8) {
                                                        // The most significant bit is the leftmost pixel, so
                                                        // 0x80 sets only the first of the eight.
                                                        pixels[row * width + col * 8 + bit] =
                                                            if (bits and (0x80 shr bit) != 0) Color.BLACK else Color.WHITE
                                                    }
                                                }
                                            }
                                            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                                            // Wider images are scaled to the paper width with the
                                            // aspect ratio kept. A 48-byte-wide (384 px) image 100
                                            // rows high becomes 360 × 93.
                                            if (bitmap.width > paperW) {
                                                val scaled = Bitmap.createScaledBitmap(
                                                    bitmap,
                                                    paperW,
                                                    (bitmap.height * paperW / bitmap.width).coerceAtLeast(1),
                                                    true
                                                )
                                                bitmap.recycle()
                                                bitmap = scaled
                                            }
                                            service.printBitmap(bitmap)
                                            bitmap.recycle()
                                        } catch (_: Throwable) {}
                                    }
                                    // The skip is clamped to n, so a declared size larger than the
                                    // data ends parsing instead of overflowing the index.
                                    val next = dataStart + rasterSize
                                    i = if (next > n) n else next.toInt()
                                } else {
                                    i += 2
                                }
                            }
                            else -> i += 2
                        }
                    }
                }
                else -> {
                    // Only printable ASCII is kept; other unhandled bytes, including UTF-8
                    // multibyte text, are dropped.
                    if (b in 0x20..0x7E) pending.append(b.toChar())
                    i++
                }
            }
        }
        // Five blank 24 px lines (120 px) are added after the content before the last render.
        repeat(5) { block.add(ReceiptLine(emptyList(), 0, 24)) }
        renderBlock()
    }

    val customerDisplayChannel =
        "com.valbetia/customer_display"

    /**
     * A single worker thread runs submitted tasks one at a time in submission order.
     */
    val printExecutor: ExecutorService = Executors.newSingleThreadExecutor()
}
