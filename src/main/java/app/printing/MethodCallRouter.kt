/*
 * Dispatches Flutter method-channel calls to native code, with an integer route fixed at
 * construction selecting one of five branches: customer display, JCC SoftPOS payment, direct
 * printer control, queued print jobs, or app launch and return for the Viva terminal. Every branch
 * reads its arguments from the MethodCall and acts through state kept on MainActivity, such as the
 * customer display, the PrinterX and woyou printer handles, the pending payment Result, the print
 * executor and notification ids. Printer branches often start a bind when a handle is missing and
 * then answer as not ready, so a later call can succeed where the first failed. The queued print
 * branch and the JCC pay path return without replying and leave the Result to a queued task or to
 * activity.pendingJccCallback.
 */
package app.printing

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log
import com.valbetia.pos_app.JccProxyActivity
import com.valbetia.pos_app.MainActivity
import com.sunmi.printerx.enums.PrinterInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * route picks the branch in onMethodCall: 0 customer display, 1 JCC payments, 2 direct printer
 * calls, 3 executor-backed print jobs, and any other value the terminal-launch branch. The router
 * keeps no state of its own besides these two constructor values.
 */
class MethodCallRouter(private val activity: MainActivity, private val route: Int) : MethodChannel.MethodCallHandler {

  // Routes by the `route` constructor param so only the matching channel's branch executes.
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // route never changes after construction, so one instance serves only one branch, and a method
    // name that belongs to another branch falls to notImplemented here.
    when (route) {
    // Customer display
    0 -> when (call.method) {
      "update" -> {
        // Missing arguments become empty strings, so the display code never receives null.
        val storeName = call.argument<String>("storeName") ?: ""
        val lastItem = call.argument<String>("lastItem") ?: ""
        // The total has a non-empty default, so even a bare update call shows an amount.
        val totalText = call.argument<String>("totalText") ?: "EUR 0.00"
        try {
          val cd = activity.customerDisplay
          // Without a presentation object only the total text reaches activity.showTotal, and
          // storeName and lastItem are dropped.
          if (cd != null) cd.update(storeName, lastItem, totalText)
          else activity.showTotal(totalText)
          result.success(true)
        } catch (e: Throwable) {
          // Any Throwable, Errors included, becomes CD_UPDATE_ERR, and the message part may be
          // null.
          result.error("CD_UPDATE_ERR", e.message, null)
        }
      }
      "show" -> {
        val storeName = call.argument<String>("storeName") ?: "REGISTRA"
        try {
          // showCustomerDisplay reports whether a presentation appeared, and that value decides
          // the INIT fallback and part of the reply.
          val presentationShown = activity.showCustomerDisplay(storeName)
          if (!presentationShown) {
            // No presentation could be shown: initialise the display state instead.
            activity.updateCustomerDisplayState("INIT")
          }
          // Also report success when PrinterX is bound.
          result.success(presentationShown || activity.printer != null)
        } catch (e: Throwable) {
          result.error("CD_SHOW_ERR", e.message, null)
        }
      }
      "hide" -> {
        try {
          // The presentation is dismissed before the reference is cleared. Clearing it makes later
          // update calls take the showTotal path.
          activity.customerDisplay?.dismiss()
          activity.customerDisplay = null
          activity.updateCustomerDisplayState("CLEAR")
          result.success(true)
        } catch (e: Throwable) {
          result.error("CD_HIDE_ERR", e.message, null)
        }
      }
      "isAvailable" -> {
        // Display availability: either a secondary DisplayManager entry exists,
        // OR PrinterX is bound.
        var hasExternal = false
        try {
          val dm = activity.getSystemService(android.content.Context.DISPLAY_SERVICE)
              as android.hardware.display.DisplayManager
          // Any display whose id differs from DEFAULT_DISPLAY counts as external. If the lookup
          // throws, hasExternal stays false and only the printer check decides.
          hasExternal = dm.displays.any { it.displayId != android.view.Display.DEFAULT_DISPLAY }
        } catch (_: Throwable) {}
        val printerBackedOk = activity.printer != null
        result.success(hasExternal || printerBackedOk)
      }
      else -> result.notImplemented()
    }

    // JCC SoftPOS payments
    1 -> {
      // The action string is read once per call and serves both the install probe and the pay
      // check.
      val action = activity.jccAction
      when (call.method) {
        "isJccInstalled" -> {
          val probe = Intent(action)
          // resolveActivity returns null when no activity handles the action, and that null
          // becomes a false reply.
          val handlers = probe.resolveActivity(activity.packageManager)
          result.success(handlers != null)
        }
        "pay" -> {
          // Only allow one in-flight payment at a time — replying twice on the
          // same Result is not allowed by Flutter.
          if (activity.pendingJccCallback != null) {
            result.error("JCC_BUSY", "A JCC payment is already in progress", null)
            return
          }
          val amount = call.argument<String>("amount")
          // isNullOrBlank rejects whitespace-only amounts as well as missing ones. The amount is
          // passed on as text and is not parsed here.
          if (amount.isNullOrBlank()) {
            result.error("JCC_BAD_ARGS", "amount is required", null)
            return
          }
          val tipAmount = call.argument<String>("tipAmount")
          val orderRef = call.argument<String>("orderReference") ?: ""
          val probe = Intent(action)
          val handlers = probe.resolveActivity(activity.packageManager)
          // The handler is resolved again at pay time, so an app removed since isJccInstalled
          // gives NO_JCC_APP and not a failed launch.
          if (handlers == null) {
            result.error("NO_JCC_APP", "JCC SoftPOS app is not installed on this device", null)
            return
          }
          // The launch goes through JccProxyActivity and not to the resolved handler, and the
          // amount, tip and order reference travel as extras.
          val intent = Intent(activity, JccProxyActivity::class.java).apply {
            putExtra("AMOUNT", amount)
            // A blank tip is left out entirely, so the receiver sees no TIP_AMOUNT key.
            if (!tipAmount.isNullOrBlank()) putExtra("TIP_AMOUNT", tipAmount)
            putExtra("ORDER_REFERENCE", orderRef)
            // Only set when the caller explicitly wants the result kept.
            if (call.argument<Boolean>("keepResult") == true) {
              putExtra("KEEP_RESULT", true)
            }
          }
          try {
            // The Result is stored before the launch so it is already in place when the activity
            // result arrives. It also makes any later pay call fail with JCC_BUSY until the field
            // is cleared.
            activity.pendingJccCallback = result
            activity.startActivityForResult(intent, activity.jccRequestCode)
          } catch (e: Throwable) {
            // The callback is reset on launch failure, because otherwise every later pay call
            // would be refused as busy.
            activity.pendingJccCallback = null
            result.error("JCC_LAUNCH_ERR", e.message, null)
          }
        }
        "peekStoredResults" -> {
          // Returns the JCC results stored so far.
          try {
            // Whatever peek returns goes to Flutter unchanged, so it must be a type the channel
            // codec can encode.
            result.success(app.jcc.JccResultStore.peek(activity))
          } catch (e: Throwable) {
            result.error("JCC_STORE_ERR", e.message, null)
          }
        }
        "clearStoredResult" -> {
          val orderRef = call.argument<String>("orderReference")
          if (orderRef.isNullOrEmpty()) {
            result.error("JCC_BAD_ARGS", "orderReference is required", null)
            return
          }
          try {
            val prefs = activity.getSharedPreferences("gl_jcc_results", Context.MODE_PRIVATE)
            // The reply says whether the key existed. A missing reference returns false and writes
            // nothing.
            val cleared = prefs.contains(orderRef)
            // commit writes synchronously, so the removal is on disk before the reply is sent.
            if (cleared) prefs.edit().remove(orderRef).commit()
            result.success(cleared)
          } catch (e: Throwable) {
            result.error("JCC_STORE_ERR", e.message, null)
          }
        }
        else -> result.notImplemented()
      }
    }

    // Sunmi printer (woyou AIDL service and PrinterX)
    2 -> when (call.method) {
      "hasCutter" -> {
        // Sunmi D- and T-series models have a cutter. Otherwise ask PrinterX
        // for the cutter info or an 80mm (576 dot) paper width.
        val model = Build.MODEL.uppercase().trim()
        // Example: MODEL "Sunmi T2 " becomes "SUNMI T2" and then "T2", which starts with T and so
        // counts as having a cutter. Any D anywhere in the rest also qualifies.
        val sunmiModel = model.removePrefix("SUNMI").trim()
        val sunmiHasCutter = (Build.MANUFACTURER.equals("SUNMI", ignoreCase = true) ||
          model.startsWith("SUNMI")) &&
          (sunmiModel.contains("D") || sunmiModel.startsWith("T"))
        if (sunmiHasCutter) {
          result.success(true); return
        }
        val px = activity.printer
        // With no PrinterX handle, a bind starts and this call answers false, so a later call may
        // answer true once binding completes.
        if (px == null) {
          activity.bindPrinterX()
          result.success(false); return
        }
        val has = try {
          val api = px.queryApi()
          // A missing or non-numeric CUTTER value counts as 0, so only a positive number reports a
          // cutter.
          val cut = runCatching { api.getInfo(PrinterInfo.CUTTER)?.trim()?.toIntOrNull() ?: 0 }.getOrDefault(0)
          // PAPER must equal "576" exactly after trimming, and any failure reads as an empty
          // string.
          val paper = runCatching { api.getInfo(PrinterInfo.PAPER)?.trim() ?: "" }.getOrDefault("")
          cut > 0 || paper == "576"
        } catch (_: Throwable) { false }
        result.success(has)
      }
      "openCashDrawer" -> {
        val px = activity.printer
        if (px == null) {
          // The bind is started before the error, so a retry after binding can open the drawer.
          activity.bindPrinterX(); result.error("NOT_BOUND", "Sunmi printer not available", null); return
        }
        try { px.cashDrawerApi().open(null); result.success(true) }
        catch (e: Throwable) { result.error("DRAWER_ERROR", e.message ?: e.toString(), null) }
      }
      "hasCashDrawer" -> {
        val px = activity.printer
        // px was read before bindPrinterX, so on this call it stays null and the reply is false
        // even if binding starts.
        if (px == null) { activity.bindPrinterX() }
        val has = try {
          px?.cashDrawerApi() != null
        } catch (_: Throwable) { false }
        result.success(has)
      }
      "printerInit" -> {
        // The woyou-only calls up to cutPaper never start a bind themselves. They rely on the
        // service being bound already, for example by isConnected or sendRawData.
        val woyou = activity.sunmiService
        if (woyou == null) { result.error("NOT_BOUND", "Sunmi printer not available", null); return }
        // success only means the call returned without throwing. The callback's outcome is not
        // awaited.
        try { woyou.printerInit(LogPrintCallback()); result.success(true) }
        catch (e: Exception) { result.error("INIT_ERROR", e.message, null) }
      }
      "commitPrinterBuffer" -> {
        val woyou = activity.sunmiService
        if (woyou == null) { result.error("NOT_BOUND", "Sunmi printer not available", null); return }
        // commitPrinterBuffer takes no callback, so only a thrown exception marks failure.
        try { woyou.commitPrinterBuffer(); result.success(true) }
        catch (e: Exception) { result.error("COMMIT_ERROR", e.message, null) }
      }
      "printText" -> {
        val woyou = activity.sunmiService
        if (woyou == null) { result.error("NOT_BOUND", "Sunmi printer not available", null); return }
        val text = call.argument<String>("text") ?: ""
        try { woyou.printText(text, LogPrintCallback()); result.success(true) }
        catch (e: Exception) { result.error("PRINTTEXT_ERROR", e.message, null) }
      }
      "lineWrap" -> {
        val woyou = activity.sunmiService
        if (woyou == null) { result.error("NOT_BOUND", "Sunmi printer not available", null); return }
        // n defaults to a single line feed when the argument is missing.
        val n = call.argument<Int>("n") ?: 1
        try { woyou.lineWrap(n, LogPrintCallback()); result.success(true) }
        catch (e: Exception) { result.error("LINEWRAP_ERROR", e.message, null) }
      }
      "getPrinterState" -> {
        val woyou = activity.sunmiService
        // -1 marks an unbound service as a normal reply, unlike the STATE_ERROR error raised when
        // the query throws.
        if (woyou == null) { result.success(-1); return }
        try {
          val state = woyou.updatePrinterState()
          result.success(state)
        } catch (e: Exception) { result.error("STATE_ERROR", e.message, null) }
      }
      "stepByStepPrint" -> {
        // Print "=== TEST ===\n" step by step. Tells us exactly which step
        // triggers the lockup if printText succeeds but nothing appears.
        val woyou = activity.sunmiService
        // out collects one line per step and is always returned as a success, so the caller reads
        // failures from the text.
        val out = ArrayList<String>()
        if (woyou == null) { out.add("FAIL: printer service not bound"); result.success(out); return }
        // Nothing counts the latch down; awaiting it just gives the callbacks 2s to fire.
        val latch = java.util.concurrent.CountDownLatch(1)
        // Step name -> callback outcome, filled in by the service's callbacks.
        val callbacks = HashMap<String, String>()
        try {
          // Each step has its own try, so a throwing step is recorded and the later steps still
          // run in the order init, text, wrap, commit, cut.
          woyou.printerInit(MapPrintCallback(callbacks, "printerInit")); out.add("ok printerInit issued")
        } catch (e: Exception) { out.add("ERR printerInit: ${e.message}") }
        try {
          woyou.printText("=== TEST ===\n", MapPrintCallback(callbacks, "printText")); out.add("ok printText issued")
        } catch (e: Exception) { out.add("ERR printText: ${e.message}") }
        try {
          woyou.lineWrap(3, MapPrintCallback(callbacks, "lineWrap")); out.add("ok lineWrap issued")
        } catch (e: Exception) { out.add("ERR lineWrap: ${e.message}") }
        try {
          woyou.commitPrinterBuffer(); out.add("ok commitPrinterBuffer")
        } catch (e: Exception) { out.add("ERR commitBuffer: ${e.message}") }
        try {
          woyou.cutPaper(MapPrintCallback(callbacks, "cutPaper")); out.add("ok cutPaper issued")
        } catch (e: Exception) { out.add("ERR cutPaper: ${e.message}") }
        // Wait up to 2s for any callback.
        try { latch.await(2, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) {}
        out.add("--- callback results ---")
        // callbacks is a HashMap, so steps are listed in hash order and not in the order they were
        // issued.
        for ((step, outcome) in callbacks) out.add("$step: $outcome")
        if (callbacks.isEmpty()) out.add("(no callbacks fired in 2s — service may be ignoring calls)")
        try {
          val state = woyou.updatePrinterState()
          out.add("printerState after = $state")
        } catch (_: Exception) {}
        result.success(out)
      }
      "diagnose" -> {
        // Builds a map of device facts and binding status. Every entry is gathered independently
        // and returned as one success.
        val out = HashMap<String, Any?>()
        out["manufacturer"] = android.os.Build.MANUFACTURER
        out["brand"] = android.os.Build.BRAND
        out["model"] = android.os.Build.MODEL
        out["device"] = android.os.Build.DEVICE
        out["sdk"] = android.os.Build.VERSION.SDK_INT
        out["alreadyBound"] = activity.sunmiService != null
        out["printerXReady"] = activity.printer != null
        val pm = activity.packageManager
        val knownPrinterPackages = listOf(
          "woyou.aidlservice.jiuiv5",
          "com.sunmi.printerservice",
          "com.sunmi.peripheral.printer",
          "com.sunmi.extprinterservice",
        )
        val printerPkgsInstalled = knownPrinterPackages.filter {
          // getPackageInfo throws for an absent package, and any exception counts as not
          // installed.
          try { pm.getPackageInfo(it, 0); true } catch (_: Exception) { false }
        }
        out["installedPrinterPackages"] = printerPkgsInstalled

        // Direct diagnostic — try binding to the woyou service and report
        // the result or the exception message.
        val bindResults = HashMap<String, Any?>()
        try {
          val intent = android.content.Intent().apply {
            setPackage("woyou.aidlservice.jiuiv5")
            action = "woyou.aidlservice.jiuiv5.IWoyouService"
          }
          // bindService only reports that the bind was requested, and the connection arrives
          // asynchronously, so serviceBoundNow can still be false right after bindWoyou is true.
          val bound = activity.bindService(intent, activity.sunmiConnection, Context.BIND_AUTO_CREATE)
          bindResults["bindWoyou"] = bound
        } catch (e: Exception) {
          bindResults["bindWoyou"] = false
          out["bindWoyouError"] = e.message
        }
        out["bindResults"] = bindResults
        out["serviceBoundNow"] = activity.sunmiService != null
        // Ask the service for its current state — a quick liveness probe.
        val woyouNow = activity.sunmiService
        if (woyouNow != null) {
          // Either printerState or printerStateError is set, and neither is set when the service
          // is unbound.
          try { out["printerState"] = woyouNow.updatePrinterState() } catch (e: Exception) {
            out["printerStateError"] = e.message
          }
        }
        result.success(out)
      }
      "printTextX" -> {
        // PrinterX text print through reflection, wrapped in a Throwable catch
        // so a linkage problem returns a clean error instead of crashing.
        val px = activity.printer
        if (px == null) { activity.bindPrinterX(); result.error("PRINTERX_NOT_READY", "PrinterX not bound yet", null); return }
        val text = call.argument<String>("text") ?: ""
        try {
          val api = px.lineApi()
          // getStyle is static, so it is invoked with a null receiver to get default style
          // objects.
          val baseStyleObj = com.sunmi.printerx.style.BaseStyle::class.java.getMethod("getStyle").invoke(null)
          val textStyleObj = com.sunmi.printerx.style.TextStyle::class.java.getMethod("getStyle").invoke(null)
          // The order initLine, printText, autoOut is kept. Reflection wraps errors in
          // InvocationTargetException, whose message is often null, which is why the error falls
          // back to e.toString().
          api.javaClass.getMethod("initLine", com.sunmi.printerx.style.BaseStyle::class.java)
            .invoke(api, baseStyleObj)
          api.javaClass.getMethod("printText", String::class.java, com.sunmi.printerx.style.TextStyle::class.java)
            .invoke(api, text, textStyleObj)
          api.javaClass.getMethod("autoOut").invoke(api)
          result.success(true)
        } catch (e: Throwable) {
          result.error("PRINTERX_ERROR", e.message ?: e.toString(), null)
        }
      }
      "sendRawData" -> {
        // A missing data argument replies INVALID_ARGS, and the return leaves onMethodCall
        // entirely.
        val data = call.argument<ByteArray>("data") ?: run {
          result.error("INVALID_ARGS", "No data provided", null); return
        }
        // Prefer the PrinterX path; fall back to the Sunmi AIDL service.
        val px = activity.printer
        val woyou = activity.sunmiService
        // With neither handle present, both binds start and this call fails, so a retry can use
        // whichever binds first.
        if (px == null && woyou == null) {
          activity.bindPrinterX(); activity.bindSunmiService()
          result.error("NOT_BOUND", "Sunmi printer service not bound.", null); return
        }
        try {
          // PrinterX wins whenever it is bound, even if the woyou service is also available.
          if (px != null) px.commandApi().sendEscCommand(data)
          else {
            // IWoyouService sendRAWData, Binder transaction code 7.
            val service = woyou!!
            val callback = LogPrintCallback()
            val request = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
              // The parcel is written in the order interface token, byte array, callback binder,
              // and that order has to match what the service reads.
              request.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService")
              request.writeByteArray(data)
              request.writeStrongInterface(callback)
              // Flags 0 make this a blocking two-way call, and readException rethrows any
              // exception the remote side reported.
              service.asBinder().transact(7, request, reply, 0)
              reply.readException()
            } finally {
              // The finally block recycles both parcels whether or not the transaction throws.
              reply.recycle()
              request.recycle()
            }
          }
          result.success(true)
        } catch (e: Exception) { result.error("PRINT_ERROR", e.message, null) }
      }
      "cutPaperAlt" -> {
        // Same as cutPaper, but reports NOT_BOUND when the service is missing.
        val woyou = activity.sunmiService
        if (woyou == null) { result.error("NOT_BOUND", "Sunmi printer not available", null); return }
        try {
          woyou.cutPaper(LogPrintCallback())
          result.success(true)
        } catch (e: Exception) { result.error("CUT_ERROR", e.message, null) }
      }
      "cutPaper" -> {
        val woyou = activity.sunmiService
        // Unlike cutPaperAlt, a missing service gives a plain false reply and no error.
        if (woyou == null) { result.success(false); return }
        try {
          woyou.cutPaper(LogPrintCallback())
          result.success(true)
        }
        catch (e: Exception) { result.error("CUT_ERROR", e.message, null) }
      }
      "isConnected" -> {
        if (activity.printer == null) activity.bindPrinterX()
        if (activity.sunmiService == null) activity.bindSunmiService()
        // Binds are only started here, so the reply reflects the handles as they are now, and a
        // first call after launch can return false.
        result.success(activity.printer != null || activity.sunmiService != null)
      }
      else -> result.notImplemented()
    }

    // Printer jobs run on the print executor
    3 -> when (call.method) {
      "printTest" -> activity.printExecutor.execute(DiagnosticsTask(activity, result, 2))
      "isAvailable" -> activity.printExecutor.execute(DiagnosticsTask(activity, result, 0))
      "diagnose" -> activity.printExecutor.execute(DiagnosticsTask(activity, result, 1))
      "printText" -> {
        val text = call.argument<String>("text") ?: ""
        // The task receives the Result and owns the reply, so this branch returns right after
        // queuing.
        activity.printExecutor.execute(PrintTask(activity, text, result, 0))
      }
      "printBitmap" -> {
        val bytes = call.argument<ByteArray>("png")
        // The png bytes may be null and are passed to the task unchecked.
        activity.printExecutor.execute(PrintBitmapTask(bytes, activity, result, 0))
      }
      "printEscPos" -> {
        // Raw ESC/POS byte blob.
        val bytes = call.argument<ByteArray>("data")
        // The same task class takes the ESC/POS bytes, with a different final integer than
        // printBitmap.
        activity.printExecutor.execute(PrintBitmapTask(bytes, activity, result, 1))
      }
      else -> result.notImplemented()
    }

    // Viva.com Terminal app launch
    else -> when (call.method) {
      "pay" -> {
        // Rebuild the deep link with our own package name as `appId`: an
        // upstream appId is replaced in place, otherwise it is appended.
        try {
          val deepLink = call.argument<String>("deepLink")
          if (deepLink.isNullOrEmpty()) { result.error("BAD_ARGS", "deepLink is required", null); return }
          val parsed = android.net.Uri.parse(deepLink)
          // Example: the query amount=5&appId=abc&amount=6 becomes amount=5&appId=<our package>.
          // queryParameterNames lists each name once and getQueryParameter keeps only the first
          // value.
          val newUri = parsed.buildUpon().clearQuery().let { builder ->
            val ourPkg = activity.applicationContext.packageName
            var hasAppId = false
            for (name in parsed.queryParameterNames) {
              val value = parsed.getQueryParameter(name)
              if (name == "appId") {
                builder.appendQueryParameter("appId", ourPkg)
                hasAppId = true
                continue
              }
              // A null value is written as an empty string so the parameter name is kept.
              builder.appendQueryParameter(name, value ?: "")
            }
            // When the link had no appId, it is appended after all the other parameters.
            if (!hasAppId) builder.appendQueryParameter("appId", ourPkg)
            builder
          }.build()
          val debugQs = newUri.queryParameterNames.joinToString(",") { "$it=${newUri.getQueryParameter(it)}" }
          Log.i("Registra", "Viva launch URI: ${newUri.scheme}://${newUri.host}${newUri.path}?$debugQs")
          val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            newUri,
          ).apply {
            // NEW_TASK starts the handler in its own task, and EXCLUDE_FROM_RECENTS keeps that
            // task out of the recents list.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
          }
          // Verify which activity resolves the URI so we can (a) confirm
          // Viva's scheme → which package we'd be calling into, and (b)
          // surface a useful error instead of a silent LAUNCH_FAILED.
          val resolved = activity.packageManager.queryIntentActivities(intent, 0)
          if (resolved.isEmpty()) {
            Log.w("Registra", "No activity handles ${newUri.scheme}:// — aborting")
            result.error(
              "NO_HANDLER",
              "No installed app handles this Viva scheme. The Viva.com Terminal demo may use a different deep-link format than vivapayclient://. Look at the device logcat (tag Registra) for the URI we tried.",
              null,
            )
            return
          }
          // When several activities match, the first entry returned by the package manager is
          // used.
          val target = resolved.first()
          Log.i("Registra", "Viva URI ${newUri.scheme} resolved to package=${target.activityInfo?.packageName} activity=${target.activityInfo?.name}")
          // Explicitly scope to the resolved package.
          if (!target.activityInfo?.packageName.isNullOrEmpty()) {
            // setPackage limits the launch to that package, so no chooser can appear.
            intent.setPackage(target.activityInfo!!.packageName)
          }
          // success is sent after startActivity returns, and a thrown launch error becomes
          // LAUNCH_FAILED.
          activity.startActivity(intent)
          result.success(true)
        } catch (e: Exception) {
          result.error("LAUNCH_FAILED", e.message, null)
        }
      }
      "isVivaInstalled" -> {
        // Check installed packages directly first.
        var detected = false
        try {
          val pm = activity.packageManager
          val installed = pm.getInstalledPackages(0)
          for (pkg in installed) {
            val pkgName = pkg.packageName ?: continue
            // Any package name containing "viva" in any case counts, and the first match ends the
            // scan.
            if (pkgName.contains("viva", ignoreCase = true)) {
              detected = true
              Log.i("Registra", "Viva detected via installed package=$pkgName")
              break
            }
          }
        } catch (t: Throwable) {
          // If enumeration fails, it is only logged and detection moves on to the scheme probes.
          Log.w("Registra", "package enumeration failed: ${t.message}")
        }
        // Fallback: check known Viva deep-link schemes.
        if (!detected) {
          val schemesToCheck = listOf(
            "vivapayclient", "vivawallet", "vivapayments",
            "vivacomterminal", "viva.com.terminal",
          )
          for (scheme in schemesToCheck) {
            try {
              // Each scheme is probed with the same path and query, and any matching activity
              // counts as detection.
              val probe = android.net.Uri.parse("$scheme://pay/v1?test=1")
              val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, probe)
              val matches = activity.packageManager.queryIntentActivities(intent, 0)
              if (matches.isNotEmpty()) {
                detected = true
                Log.i("Registra", "Viva detected via scheme=$scheme")
                break
              }
            } catch (_: Throwable) {}
          }
        }
        if (!detected) {
          Log.i("Registra", "Viva not detected (no installed-package match, no scheme handler)")
        }
        // true if either the package scan or a scheme probe matched.
        result.success(detected)
      }
      "launchVivaApp" -> {
        // Direct-launch fallback: launches the first installed package whose
        // name contains "viva" (case-insensitive) and has a launch intent.
        try {
          val pm = activity.packageManager
          val installed = pm.getInstalledPackages(0)
          var launched = false
          for (pkg in installed) {
            val pkgName = pkg.packageName ?: continue
            if (!pkgName.contains("viva", ignoreCase = true)) continue
            // Packages without a launcher intent are skipped, so the first launchable match is the
            // one started.
            val launchIntent = pm.getLaunchIntentForPackage(pkgName) ?: continue
            launchIntent.addFlags(
              android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
              android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
            activity.startActivity(launchIntent)
            Log.i("Registra", "Launched Viva app: $pkgName")
            launched = true
            break
          }
          // false when no matching package could be launched.
          result.success(launched)
        } catch (t: Throwable) {
          result.error("LAUNCH_VIVA_ERR", t.message, null)
        }
      }
      "listVivaPackages" -> {
        // Returns the list of installed packages whose name contains "viva"
        // (case-insensitive). Useful for debugging detection.
        val out = mutableListOf<Map<String, String?>>()
        try {
          val pm = activity.packageManager
          val installed = pm.getInstalledPackages(0)
          for (pkg in installed) {
            val pkgName = pkg.packageName ?: continue
            if (!pkgName.contains("viva", ignoreCase = true)) continue
            // label is null when applicationInfo is missing.
            val label = pkg.applicationInfo?.let { pm.getApplicationLabel(it).toString() }
            out.add(mapOf(
              "package" to pkgName,
              "label" to label,
              "versionName" to pkg.versionName,
            ))
          }
          result.success(out)
        } catch (t: Throwable) {
          result.error("ENUM_ERR", t.message, null)
        }
      }
      "bringSelfToFront" -> {
        // First try moving one of our app tasks to the foreground.
        var ok = false
        try {
          val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
          val tasks = am.appTasks
          // The first task that moves without throwing ends the loop. A task that throws is
          // skipped.
          for (t in tasks) {
            try {
              t.moveToFront()
              ok = true
              Log.i("Registra", "bringSelfToFront: moveToFront ok")
              break
            }
            catch (e: Throwable) { /* try next */ }
          }
        } catch (e: Throwable) {
          Log.w("Registra", "moveToFront failed: ${e.message}")
        }
        // Fall back to the launcher intent when no task could be moved.
        if (!ok) {
          try {
            val pm = activity.packageManager
            val launch = pm.getLaunchIntentForPackage(activity.applicationContext.packageName)
            if (launch != null) {
              // These flags bring an existing task forward and clear the activities above the
              // launch target, which reuses the top instance.
              launch.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP,
              )
              activity.startActivity(launch)
              ok = true
              Log.i("Registra", "bringSelfToFront: launcher intent ok")
            }
          } catch (e: Throwable) {
            Log.w("Registra", "launcher intent failed: ${e.message}")
          }
        }
        // Also post a full-screen-intent notification that reopens the app.
        // Reports true once it is posted, otherwise the outcome of the steps above.
        try {
          // The channel must exist before posting, because on API 26 and later the builder is tied
          // to vivaNotificationChannelId.
          activity.ensureNotificationChannel()
          val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
          val pm = activity.packageManager
          var launch = pm.getLaunchIntentForPackage(activity.applicationContext.packageName)
          if (launch == null) {
            // If the package has no launcher intent, MainActivity is targeted directly.
            launch = android.content.Intent(activity.applicationContext, MainActivity::class.java)
          }
          launch.addFlags(
            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
            android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
            android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP,
          )
          // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across calls and
          // refreshes its intent. FLAG_IMMUTABLE stops other apps from altering it.
          val pi = PendingIntent.getActivity(
            activity,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          )
          // Channel-based builders exist from API 26, and older devices use the deprecated
          // constructor.
          val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(activity, activity.vivaNotificationChannelId)
          } else {
            @Suppress("DEPRECATION")
            Notification.Builder(activity)
          }
          builder
            .setContentTitle("Sale completed")
            .setContentText("Returning to Registra Mini…")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
          // The call category and maximum priority are set separately from the chain, the latter
          // under a deprecation suppression.
          builder.setCategory(Notification.CATEGORY_CALL)
          @Suppress("DEPRECATION")
          builder.setPriority(Notification.PRIORITY_MAX)
          // Posting under the fixed notificationId replaces any earlier notification from this
          // path.
          nm.notify(activity.notificationId, builder.build())
          Log.i("Registra", "bringSelfToFront: full-screen-intent notification posted")
          // After 6000 ms, a DispatchTask built with 0, the manager and the activity runs on the
          // main thread.
          Handler(Looper.getMainLooper()).postDelayed(DispatchTask(0, nm, activity), 6000)
          // Posting the notification sets ok to true even if both earlier steps failed.
          ok = true
        } catch (e: Throwable) {
          Log.w("Registra", "FSI notification failed: ${e.message}")
        }
        // This is the only reply on this path, sent after all three steps have been tried.
        result.success(ok)
      }
      else -> result.notImplemented()
    }
    }
  }
}
