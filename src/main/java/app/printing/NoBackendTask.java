/*
 * Sends a fixed Flutter error reply chosen by mode when run, or reports notImplemented for any
 * mode it does not know.
 */
package app.printing;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports a fixed error, or not-implemented, to the callback; mode selects
 * which.
 */
public final class NoBackendTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
    public NoBackendTask(MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Modes 0, 2 and 5 share the not-on-device error. PrintBitmapTask uses 3 and 4 for missing
        // or undecodable PNG data, 1 for missing text data, and 2 or 5 when neither printer
        // backend is present.
        switch (this.mode) {
            case 0:
                callback.error("NOT_FOUND", "Ciontek printer not on device", null);
                return;
            case 1:
                callback.error("BAD_ARGS", "no data", null);
                return;
            case 2:
                callback.error("NOT_FOUND", "Ciontek printer not on device", null);
                return;
            case 3:
                callback.error("BAD_ARGS", "no png", null);
                return;
            case 4:
                callback.error("DECODE", "bitmap decode failed", null);
                return;
            case 5:
                callback.error("NOT_FOUND", "Ciontek printer not on device", null);
                return;
            default:
                callback.notImplemented();
        }
    }
}
