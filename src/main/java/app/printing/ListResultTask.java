/*
 * Holds a Flutter method-channel result, a raw list and a mode, and when run replies to the result
 * with the list as its success value.
 */
package app.printing;

import java.util.ArrayList;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers a list result to the callback.
 */
public final class ListResultTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
    public final ArrayList items;
    public ListResultTask(MethodChannel.Result callback, ArrayList items, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.items = items;
    }

    @Override
    public final void run() {
        // Every branch, including any unknown mode, sends the same list unchanged, so the mode
        // never alters the reply.
        switch (this.mode) {
            case 0:
                callback.success(items);
                return;
            case 1:
                callback.success(items);
                return;
            default:
                callback.success(items);
                return;
        }
    }
}
