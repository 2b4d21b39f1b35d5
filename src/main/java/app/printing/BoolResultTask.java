/*
 * Holds a Flutter method-channel result and a boolean; when run, it replies to that result with
 * the boolean as its success value.
 */
package app.printing;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers a boolean result to the callback.
 */
public final class BoolResultTask implements Runnable {
    public final MethodChannel.Result callback;
    public final boolean success;
    public BoolResultTask(MethodChannel.Result callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public final void run() {
        callback.success(success);
    }
}
