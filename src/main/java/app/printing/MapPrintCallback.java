/*
 * Print callback that writes each outcome as a short text line into a shared map, always under the
 * one key given at construction. Each callback overwrites that key, so the map keeps only the
 * latest outcome.
 */
package app.printing;

import java.util.HashMap;

import app.printer.PrintCallback;

/**
 * Stores each print callback outcome as text in a map under a fixed key.
 */
public final class MapPrintCallback extends PrintCallback {
    public final HashMap results;
    public final String key;
    public MapPrintCallback(HashMap results, String key) {
        this.results = results;
        this.key = key;
    }

    @Override
    public void onPrintResult(int code, String msg) {
        StringBuilder builder = new StringBuilder();
        builder.append("printResult code=");
        builder.append(code);
        builder.append(" msg=");
        builder.append(msg);
        // Code 0 with message "done" is stored as "printResult code=0 msg=done"; a null message is
        // appended as the text "null".
        results.put(key, builder.toString());
    }

    @Override
    public void onRaiseException(int code, String msg) {
        StringBuilder builder = new StringBuilder();
        builder.append("exception code=");
        builder.append(code);
        builder.append(" msg=");
        builder.append(msg);
        results.put(key, builder.toString());
    }

    @Override
    public void onReturnString(String str) {
        StringBuilder builder = new StringBuilder();
        builder.append("string=");
        builder.append(str);
        results.put(key, builder.toString());
    }

    @Override
    public void onRunResult(boolean isSuccess) {
        StringBuilder builder = new StringBuilder();
        builder.append("runResult=");
        builder.append(isSuccess);
        // A successful run is stored as "runResult=true".
        results.put(key, builder.toString());
    }
}
