/*
 * Runs a job chosen by mode, casting its three Object fields to the types that mode needs. Mode 0
 * prints the given text followed by three newlines, using the posmanager backend when posService
 * returns one and otherwise the reflective helper. The outcome, an error or the lack of any
 * backend is posted to the UI thread as one Runnable that answers the Result. Other modes pass the
 * F_2 fields and the KeyEvent's event time to y_2.b.
 */
package app.printing;

import F0.F_2;
import F0.y_2;

import android.view.KeyEvent;

import com.valbetia.pos_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Background task. Mode 0 prints text on the available printer backend and
 * reports the result on the UI thread; any other mode synthesizes a key
 * release event.
 */
public final class PrintTask implements Runnable {
    /**
     * The mode decides the casts in run. Mode 0 expects a MainActivity, a String and a Result;
     * other modes expect y_2, F_2 and KeyEvent. A mismatch throws ClassCastException.
     */
    public final int mode;
    public final Object owner;
    public final Object value;
    public final Object extra;

    public PrintTask(Object owner, Object value, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                String text = (String) value;
                MethodChannel.Result callback = (MethodChannel.Result) extra;
                app.device.PosService ps = activity.posService();
                if (ps != null) {
                    try {
                        // init, print and start run in order. A throw at any step skips the rest
                        // and reports the error with mode 0, so a failed init prints nothing.
                        ps.init();
                        ps.print(text);
                        // Appends three newlines after the text before starting the print.
                        ps.print("\n\n\n");
                        int result = ps.start();
                        activity.runOnUiThread(new PrintStatusTask(result, callback, 0));
                        return;
                    } catch (Throwable ex) {
                        activity.runOnUiThread(new PrintErrorTask(callback, ex, 0));
                        return;
                    }
                }
                // Reached only when posService returned null. A failure on the binder path does
                // not fall back to the helper.
                Object helper = activity.posApiHelper();
                if (helper == null) {
                    activity.runOnUiThread(new NoBackendTask(callback, 0));
                    return;
                }
                try {
                    Class<?> cls = helper.getClass();
                    // The helper path repeats the binder steps by reflection, and its errors are
                    // posted with mode 1 instead of 0.
                    activity.initLegacyPrinter(helper);
                    cls.getMethod("PrintStr", String.class).invoke(helper, text);
                    cls.getMethod("PrintStr", String.class).invoke(helper, "\n\n\n");
                    // The return value of PrintStart is passed on as an Object, since its type is
                    // not known here.
                    Object invokeValue = cls.getMethod("PrintStart", new Class[0]).invoke(helper, new Object[0]);
                    activity.runOnUiThread(new PrintStartTask(invokeValue, callback, 0));
                } catch (Throwable ex) {
                    activity.runOnUiThread(new PrintErrorTask(callback, ex, 1));
                }
                return;
            }
            default: {
                y_2 handler = (y_2) owner;
                F_2 info = (F_2) value;
                // The call passes false, the two F_2 fields in b then a order, and the event's
                // time.
                handler.b(false, info.b, info.a, ((KeyEvent) extra).getEventTime());
                return;
            }
        }
    }
}
