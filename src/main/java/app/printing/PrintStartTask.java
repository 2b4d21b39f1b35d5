package app.printing;

import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports the result of the Ciontek PrintStart call; a result equal to 0
 * means success.
 */
public final class PrintStartTask implements Runnable {
    public final int mode;
    public final Object result;
    public final MethodChannel.Result callback;
    public PrintStartTask(Object result, MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // All modes behave identically.
        switch (this.mode) {
            case 0:
                // Objects.equals compares with equals against a boxed Integer, so only an Integer 0
                // succeeds. A Long 0 or a null result is reported as an error, for example
                // "PrintStart returned null".
                if (Objects.equals(result, 0)) {
                    callback.success(true);
                    return;
                } else {
                    callback.error("PRINT_CODE", "PrintStart returned " + result, null);
                    return;
                }
            case 1:
                if (Objects.equals(result, 0)) {
                    callback.success(true);
                    return;
                } else {
                    callback.error("PRINT_CODE", "PrintStart returned " + result, null);
                    return;
                }
            default:
                if (Objects.equals(result, 0)) {
                    callback.success(true);
                    return;
                } else {
                    callback.error("PRINT_CODE", "PrintStart returned " + result, null);
                    return;
                }
        }
    }
}
