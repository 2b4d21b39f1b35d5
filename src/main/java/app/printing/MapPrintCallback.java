package app.printing;

import java.util.HashMap;

import app.printer.PrintCallback;

/**
 * Stores each print callback outcome as text in a map under a fixed key.
 */
public final class MapPrintCallback extends PrintCallback {
    /**
     * Every callback writes under the same key, so only the latest outcome remains.
     */
    public final HashMap results;
    public final String key;
    public MapPrintCallback(HashMap results, String key) {
        super();
        this.results = results;
        this.key = key;
    }

    @Override
    public void onPrintResult(int code, String msg) {
        HashMap bag = results;
        StringBuilder builder = new StringBuilder();
        builder.append("printResult code=");
        builder.append(code);
        builder.append(" msg=");
        // onPrintResult(0, "ok") stores "printResult code=0 msg=ok", and a null msg is appended as
        // "null".
        builder.append(msg);
        bag.put(this.key, builder.toString());
    }

    @Override
    public void onRaiseException(int code, String msg) {
        HashMap bag = results;
        StringBuilder builder = new StringBuilder();
        builder.append("exception code=");
        builder.append(code);
        builder.append(" msg=");
        builder.append(msg);
        bag.put(this.key, builder.toString());
    }

    @Override
    public void onReturnString(String str) {
        HashMap bag = results;
        StringBuilder builder = new StringBuilder();
        builder.append("string=");
        builder.append(str);
        // onReturnString(null) stores "string=null".
        bag.put(this.key, builder.toString());
    }

    @Override
    public void onRunResult(boolean isSuccess) {
        HashMap bag = results;
        StringBuilder builder = new StringBuilder();
        builder.append("runResult=");
        builder.append(isSuccess);
        bag.put(this.key, builder.toString());
    }
}
