/*
 * Turns an integer status from the POS service's start() into a Flutter reply. A status of 0
 * becomes success(true), and any other value becomes a PRINT_CODE error naming the status.
 */
package app.printing;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports a print status code to the callback; 0 means success.
 */
public final class PrintStatusTask implements Runnable {
    public final int mode;
    public final int code;
    public final MethodChannel.Result callback;
    public PrintStatusTask(int code, MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // All three branches act alike, so the mode never changes the reply. A code of -4, for
        // example, gives the message "Lib_PrnStart returned -4".
        switch (this.mode) {
            case 0:
                if (code == 0) {
                    callback.success(true);
                    return;
                } else {
                    callback.error("PRINT_CODE", "Lib_PrnStart returned " + code, null);
                    return;
                }
            case 1:
                if (code == 0) {
                    callback.success(true);
                    return;
                } else {
                    callback.error("PRINT_CODE", "Lib_PrnStart returned " + code, null);
                    return;
                }
            default:
                if (code == 0) {
                    callback.success(true);
                    return;
                } else {
                    callback.error("PRINT_CODE", "Lib_PrnStart returned " + code, null);
                    return;
                }
        }
    }
}
