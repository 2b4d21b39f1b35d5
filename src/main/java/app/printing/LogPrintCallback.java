/*
 * Print callback that only writes each outcome to the Android log under the TillApp tag; it keeps
 * no state and returns nothing to any caller.
 */
package app.printing;

import android.util.Log;

import app.printer.PrintCallback;

/**
 * Logs each print callback outcome.
 */
public final class LogPrintCallback extends PrintCallback {
    @Override
    public void onPrintResult(int code, String msg) {
        Log.i("TillApp", "Print onPrintResult code=" + code + " msg=" + msg);
    }

    @Override
    public void onRaiseException(int code, String msg) {
        // Exceptions are logged at warning level, while the other three outcomes use info level.
        Log.w("TillApp", "Print onRaiseException code=" + code + " msg=" + msg);
    }

    @Override
    public void onReturnString(String str) {
        Log.i("TillApp", "Print onReturnString=" + str);
    }

    @Override
    public void onRunResult(boolean isSuccess) {
        Log.i("TillApp", "Print onRunResult=" + isSuccess);
    }
}
