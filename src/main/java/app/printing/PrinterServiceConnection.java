/*
 * Links the activity to a bound printer service. On connect it turns the binder into a
 * PrinterService and hands that to the activity, and on disconnect it hands over null.
 */
package app.printing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.valbetia.pos_app.MainActivity;

import app.printer.PrinterService;
import app.printer.PrinterStub;

public final class PrinterServiceConnection implements ServiceConnection {
    public final MainActivity activity;
    public PrinterServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PrinterService result;
        if (service == null) {
            result = null;
        } else {
            // queryLocalInterface returns a local object only when the service lives in this
            // process. Otherwise the binder is wrapped in a PrinterStub that keeps it as remote. A
            // null binder passes null to the activity.
            IInterface iInterface = service.queryLocalInterface("woyou.aidlservice.jiuiv5.IWoyouService");
            if (iInterface instanceof PrinterService) {
                result = (PrinterService) iInterface;
            } else {
                PrinterStub printerStub = new PrinterStub();
                printerStub.remote = service;
                result = printerStub;
            }
        }
        activity.setSunmiService(result);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.setSunmiService(null);
    }
}
