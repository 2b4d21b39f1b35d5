/*
 * Turns a caught Throwable into a Flutter error reply, with the mode choosing the error code and
 * how the message is found. Modes 0, 2 and 5 send the throwable's own message under PRINT_ERR, and
 * mode 4 sends DECODE. Modes 1, 3 and any other value prefer the message of the cause.
 */
package app.printing;

import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;

/**
 * Dispatches a runtime error back to the callback.
 */
public final class PrintErrorTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
    public final Throwable error;
    public PrintErrorTask(MethodChannel.Result callback, Throwable t, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.error = t;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                callback.error("PRINT_ERR", error.getMessage(), null);
                return;
            case 1:
                // The cause's message is preferred. The outer message is used when there is no
                // cause or the cause has no message. This fits reflective calls, whose
                // InvocationTargetException carries the real failure as its cause.
                Throwable throwable = error.getCause();
                String msg;
                if (throwable == null || (msg = throwable.getMessage()) == null) {
                    msg = error.getMessage();
                }
                callback.error("PRINT_ERR", msg, null);
                return;
            case 2:
                callback.error("PRINT_ERR", error.getMessage(), null);
                return;
            case 3:
                Throwable throwable2 = error.getCause();
                String msg2;
                if (throwable2 == null || (msg2 = throwable2.getMessage()) == null) {
                    msg2 = error.getMessage();
                }
                callback.error("PRINT_ERR", msg2, null);
                return;
            case 4:
                // A null message is replaced by the fixed text, so this branch never replies with
                // a null message.
                callback.error("DECODE", Objects.toString(error.getMessage(), "bitmap decode failed"), null);
                return;
            case 5:
                callback.error("PRINT_ERR", error.getMessage(), null);
                return;
            default:
                Throwable throwable3 = error.getCause();
                String msg3;
                if (throwable3 == null || (msg3 = throwable3.getMessage()) == null) {
                    msg3 = error.getMessage();
                }
                callback.error("PRINT_ERR", msg3, null);
        }
    }
}
