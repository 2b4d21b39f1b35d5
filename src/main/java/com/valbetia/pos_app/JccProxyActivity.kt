/*
 * Sits between MainActivity and the card payment app. It forwards its own extras in an intent for
 * the SOFTPOS action, waits for that app's result, and returns a reshaped answer. When KEEP_RESULT
 * is true, it also writes a JSON summary under ORDER_REFERENCE in the gl_jcc_results preferences,
 * where JccResultStore reads it.
 */
package com.valbetia.pos_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

/**
 * Started for result by the JCC "pay" call: starts the JCC SoftPOS app for result with the payment
 * extras and answers MainActivity with what it returned, keeping it under the order reference when
 * KEEP_RESULT is set.
 */
class JccProxyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the payment app was already started, so starting it again would begin a
        // second payment; its result still arrives in onActivityResult.
        if (savedInstanceState != null) return
        val request = Intent("cy.com.jcc.softpos.SOFTPOS").putExtras(intent)
        if (request.resolveActivity(packageManager) == null) {
            setResult(RESULT_CANCELED, Intent().putExtra("JCC_ERROR", "NO_JCC_APP"))
            finish()
            return
        }
        startActivityForResult(request, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val answer = Intent().putExtra("HAD_DATA", data != null)
        // cancelled is true only when the app returned no data and RESULT_CANCELED; approved stays
        // false unless the returned data sets it.
        val kept = JSONObject().put("approved", false).put("cancelled", data == null && resultCode == RESULT_CANCELED)
        if (data != null) {
            val raw = JSONObject()
            // JSONObject.wrap turns each extra into a JSON value, so raw keeps every extra the app
            // returned, not only the two read below.
            data.extras?.let { extras -> for (key in extras.keySet()) raw.put(key, JSONObject.wrap(extras.get(key))) }
            val approved = data.getBooleanExtra("RESULT_KEY", false)
            val transactionKey = data.getStringExtra("TRANSACTION_KEY")
            answer.putExtra("RESULT_KEY", approved).putExtra("TRANSACTION_KEY", transactionKey)
                .putExtra("JCC_RAW", raw.toString())
            kept.put("approved", approved).put("transactionKey", transactionKey).put("raw", raw.toString())
        }
        if (intent.getBooleanExtra("KEEP_RESULT", false)) {
            // commit writes synchronously, so the kept entry is stored before the result is
            // delivered and this activity finishes.
            getSharedPreferences("gl_jcc_results", MODE_PRIVATE).edit()
                .putString(intent.getStringExtra("ORDER_REFERENCE"), kept.toString()).commit()
        }
        // The payment app's resultCode passes through unchanged; only the extras are rebuilt.
        setResult(resultCode, answer)
        finish()
    }
}
