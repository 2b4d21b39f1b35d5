package app.jcc

import android.content.Context

/** The JCC results that JccProxyActivity keeps, by order reference, in the `gl_jcc_results` preferences. */
object JccResultStore {
    fun peek(context: Context): Map<String, Any?> =
        HashMap(context.getSharedPreferences("gl_jcc_results", Context.MODE_PRIVATE).all)
}
