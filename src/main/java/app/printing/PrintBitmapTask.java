/*
 * Prints either a PNG image or raw print data on whichever printer backend the activity offers,
 * then reports the outcome through a Flutter result. The activity's POS service is tried first,
 * and only when it returns null does the code turn to the activity's helper object, which it
 * drives by reflection. Every reply, success or error, is posted with runOnUiThread as a
 * NoBackendTask, PrintErrorTask, PrintStatusTask or PrintStartTask, and the mode number passed to
 * each picks its message.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valbetia.pos_app.MainActivity;

import java.lang.reflect.Method;

import io.flutter.plugin.common.MethodChannel;
import app.device.PosService;

/**
 * Prints PNG data (mode 0) or text data (other modes) on the POS service,
 * falling back to the Ciontek printer, and posts the outcome to the UI thread.
 */
public final class PrintBitmapTask implements Runnable {
    public final int mode;
    public final byte[] data;
    public final MainActivity activity;
    public final MethodChannel.Result callback;
    public PrintBitmapTask(byte[] data, MainActivity activity, MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.data = data;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Mode 0 is the image path; any other mode sends the data as print text.
        switch (this.mode) {
            case 0:
                if (data == null) {
                    activity.runOnUiThread(new NoBackendTask(callback, 3));
                    return;
                }
                Bitmap scaled;
                try {
                    // decodeByteArray returns null rather than throwing for bytes it cannot
                    // decode, which is reported as DECODE. A thrown error, such as running out of
                    // memory, goes to PrintErrorTask mode 4, which keeps the same code.
                    Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (raw == null) {
                        activity.runOnUiThread(new NoBackendTask(callback, 4));
                        return;
                    }
                    scaled = raw;
                    // Scale down to the 384 px print width, keeping the aspect ratio
                    if (scaled.getWidth() > 384) {
                        // Height is scaled by the same factor as width, so a 768x1000 image
                        // becomes 384x500. The cast truncates, so a wide strip such as 10000x20
                        // gives 0.768, which is cut to 0 and then raised to 1.
                        int h = (int) ((double) scaled.getHeight() * 384 / scaled.getWidth());
                        if (h < 1) h = 1;
                        Bitmap resized = Bitmap.createScaledBitmap(scaled, 384, h, true);
                        // The source is recycled only when a new bitmap came back, so the bitmap
                        // still in use is never freed.
                        if (resized != scaled) {
                            scaled.recycle();
                        }
                        scaled = resized;
                    }
                } catch (Throwable t) {
                    activity.runOnUiThread(new PrintErrorTask(callback, t, 4));
                    return;
                }
                PosService pos = activity.posService();
                if (pos != null) {
                    try {
                        pos.init();
                        // Print in slices of at most 500 rows
                        int y = 0;
                        while (y < scaled.getHeight()) {
                            // A 1200-row image is sent as 500, 500 and 200 rows. Math.min keeps
                            // the last slice inside the bitmap, where createBitmap would otherwise
                            // throw.
                            int sliceH = Math.min(500, scaled.getHeight() - y);
                            Bitmap slice = Bitmap.createBitmap(scaled, 0, y, scaled.getWidth(), sliceH);
                            pos.printBitmap(slice);
                            y += sliceH;
                        }
                        // Three line feeds follow the image. Then start() runs the job, and its
                        // int code counts as success only when it is 0.
                        pos.print("\n\n\n");
                        int code = pos.start();
                        activity.runOnUiThread(new PrintStatusTask(code, callback, 2));
                        return;
                    } catch (Throwable t) {
                        activity.runOnUiThread(new PrintErrorTask(callback, t, 5));
                        return;
                    }
                }
                // Fallback backend. Its methods are looked up by name at run time, so a missing
                // method throws NoSuchMethodException and lands in the catch below.
                Object bo = activity.posApiHelper();
                if (bo == null) {
                    activity.runOnUiThread(new NoBackendTask(callback, 5));
                    return;
                }
                try {
                    Class<?> boCls = bo.getClass();
                    activity.initLegacyPrinter(bo);
                    Method printBmp = boCls.getMethod("PrintBmp", Bitmap.class);
                    int y = 0;
                    while (y < scaled.getHeight()) {
                        int sliceH = Math.min(500, scaled.getHeight() - y);
                        Bitmap slice = Bitmap.createBitmap(scaled, 0, y, scaled.getWidth(), sliceH);
                        printBmp.invoke(bo, slice);
                        y += sliceH;
                    }
                    Method pStr = boCls.getMethod("PrintStr", String.class);
                    pStr.invoke(bo, "\n\n\n");
                    Method pStart = boCls.getMethod("PrintStart", new Class[0]);
                    // invoke returns the PrintStart result boxed, and PrintStartTask compares it
                    // against 0.
                    Object rc = pStart.invoke(bo, new Object[0]);
                    activity.runOnUiThread(new PrintStartTask(rc, callback, 2));
                } catch (Throwable t) {
                    // Mode 6 falls to PrintErrorTask's default branch, which prefers the cause's
                    // message. invoke wraps anything thrown by the called method in an
                    // InvocationTargetException.
                    activity.runOnUiThread(new PrintErrorTask(callback, t, 6));
                }
                return;
            default:
                if (data == null) {
                    activity.runOnUiThread(new NoBackendTask(callback, 1));
                    return;
                }
                PosService pos2 = activity.posService();
                if (pos2 != null) {
                    try {
                        // Any throw from printEscPos or start() is reported with the throwable's
                        // own message.
                        activity.printEscPos(pos2, data);
                        int code2 = pos2.start();
                        activity.runOnUiThread(new PrintStatusTask(code2, callback, 1));
                        return;
                    } catch (Throwable t2) {
                        activity.runOnUiThread(new PrintErrorTask(callback, t2, 2));
                        return;
                    }
                }
                Object bo2 = activity.posApiHelper();
                if (bo2 == null) {
                    activity.runOnUiThread(new NoBackendTask(callback, 2));
                    return;
                }
                try {
                    Class<?> boCls2 = bo2.getClass();
                    activity.initLegacyPrinter(bo2);
                    Method write = boCls2.getMethod("PrintStr", String.class);
                    // PrintStr takes a String, so the bytes are first turned into one by
                    // stripToText.
                    write.invoke(bo2, activity.stripToText(data));
                    Method feedPad = boCls2.getMethod("PrintStr", String.class);
                    feedPad.invoke(bo2, "\n\n\n");
                    Method pStart2 = boCls2.getMethod("PrintStart", new Class[0]);
                    Object rc2 = pStart2.invoke(bo2, new Object[0]);
                    activity.runOnUiThread(new PrintStartTask(rc2, callback, 1));
                } catch (Throwable t3) {
                    // Mode 3 takes the cause's message, which unwraps failures from the reflective
                    // calls.
                    activity.runOnUiThread(new PrintErrorTask(callback, t3, 3));
                }
                return;
        }
    }
}
