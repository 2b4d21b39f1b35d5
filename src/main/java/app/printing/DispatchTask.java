package app.printing;

import android.app.NotificationManager;
import android.graphics.Typeface;

import com.valbetia.pos_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import channel.TypefaceCallback;

/**
 * Runs one of several small actions chosen by mode: cancelling the
 * activity's notification, or delivering a result or a typeface.
 */
public final class DispatchTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;
    public DispatchTask(int mode, Object target, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Mode 0 cancels the notification, 1 delivers a map, 2 delivers a typeface, and any other
        // mode hands the argument to the result it is given. Each cast throws if target or
        // argument does not fit the mode.
        switch (this.mode) {
            case 0:
                NotificationManager nm = (NotificationManager) target;
                MainActivity activity = (MainActivity) argument;
                try {
                    nm.cancel(activity.notificationId);
                    return;
                } catch (Throwable th) {
                    return;
                }
            case 1:
                ((MethodChannel.Result) target).success(argument);
                return;
            case 2:
                ((TypefaceCallback) target).onTypefaceLoaded((Typeface) argument);
                return;
            default:
                ((MethodChannel.Result) target).success(argument);
        }
    }
}
