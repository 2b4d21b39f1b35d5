// Stand-in for the Sunmi woyou printer service (a device): a Binder that the start serves for the
// intent MainActivity binds. It answers PrinterStub's transactions and the raw transaction 7: a
// print buffer that init clears, text and line wraps fill, and commit and cut move to its paper,
// raw bytes printed as they come, its state, and each callback answered through its binder.
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sunmi.printerx.PrinterSdk;

import org.robolectric.RuntimeEnvironment;

import app.printer.PrintCallback;
import app.printer.PrinterStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Serves itself as the binder bound for the PrinterStub intent and installs its package when on;
 * when off it serves null instead, removes the package and tells the activity's Sunmi connection
 * it disconnected. Its transactions fill and clear a buffer, move it to the paper on commit or
 * cut, and report a settable state.
 */
public final class WoyouService extends Binder implements FlutterHost.StandIn {
    static final String PACKAGE = "woyou.aidlservice.jiuiv5";
    final StringBuilder buffer = new StringBuilder();
    final StringBuilder paper = new StringBuilder();
    int state = 1;

    public WoyouService() {
        attachInterface(null, PrinterStub.DESCRIPTOR);
    }

    @Override
    public void on() {
        serve(this);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Override
    public void off() {
        serve(null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
        if (FlutterHost.activity != null) FlutterHost.activity.getSunmiConnection().onServiceDisconnected(null);
    }

    private static void serve(IBinder binder) {
        Intent intent = new Intent(PrinterStub.DESCRIPTOR).setPackage(PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, "WoyouService"), binder);
    }

    @Override
    public void set(String key, String value) {
        state = Integer.parseInt(value);
    }

    @Override
    public String shows() {
        return FlutterHost.take(paper);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface(PrinterStub.DESCRIPTOR);
        switch (code) {
            case PrinterStub.PRINTER_INIT:
                buffer.setLength(0);
                break;
            case PrinterStub.PRINT_TEXT:
                buffer.append(data.readString());
                break;
            case PrinterStub.LINE_WRAP:
                buffer.append("\n".repeat(data.readInt()));
                break;
            case PrinterStub.COMMIT_BUFFER:
                paper.append(buffer);
                buffer.setLength(0);
                break;
            case PrinterStub.CUT_PAPER:
                paper.append(buffer).append("--- cut ---\n");
                buffer.setLength(0);
                break;
            case PrinterStub.PRINTER_STATE:
                reply.writeNoException();
                reply.writeInt(state);
                return true;
            case 7:
                paper.append(PrinterSdk.Printer.show(data.createByteArray()));
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        IBinder callback = code == PrinterStub.COMMIT_BUFFER ? null : data.readStrongBinder();
        reply.writeNoException();
        if (callback != null) {
            Parcel answer = Parcel.obtain();
            answer.writeInterfaceToken(PrintCallback.DESCRIPTOR);
            answer.writeInt(1);
            callback.transact(PrintCallback.RUN_RESULT, answer, null, IBinder.FLAG_ONEWAY);
            answer.recycle();
        }
        return true;
    }
}
