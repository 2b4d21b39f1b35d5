/*
 * Receives printer callbacks from the PrinterX SDK and stores the chosen printer in the activity's
 * printer field. A default-printer callback always overwrites that field.
 */
package app.printing;

import android.util.Log;

import com.valbetia.pos_app.MainActivity;
import com.sunmi.printerx.PrinterSdk;

import java.util.List;

/**
 * PrinterX SDK listener; keeps the default printer, or else the first one
 * found, on the activity.
 */
public final class PrinterSdkListener implements PrinterSdk.PrinterListen {
    public final MainActivity activity;
    public PrinterSdkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDefPrinter(PrinterSdk.Printer p) {
        this.activity.printer = p;
        Log.i("TillApp", "PrinterX default printer connected: " + p);
    }

    @Override
    public final void onPrinters(List list) {
        // The list fills the field only while it is empty, so it never replaces a printer already
        // set. A null or empty list changes nothing, and the first entry is cast to a Printer.
        if (activity.printer == null && list != null && !list.isEmpty()) {
            activity.printer = (PrinterSdk.Printer) list.get(0);
            Log.i("TillApp", "PrinterX printer set from list (" + list.size() + "): " + list.get(0));
        }
    }
}
