/*
 * Receives printer results on a binder. The printer service either calls the PrinterCallback
 * methods directly in process, or sends transactions that onTransact decodes into those same
 * methods. Subclasses supply the four handlers.
 */
package app.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A printer callback that the printer service can answer: in process through its methods, or
 * through transactions on this binder.
 */
public abstract class PrintCallback extends Binder implements PrinterCallback {
    public static final String DESCRIPTOR = "app.printer.PrinterCallback";
    public static final int RUN_RESULT = 1, RETURN_STRING = 2, RAISE_EXCEPTION = 3, PRINT_RESULT = 4;

    public PrintCallback() {
        // Registers this object for DESCRIPTOR, so a local interface lookup finds it and an
        // in-process caller skips parcelling.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes outside 1 to 4, such as the binder's own interface query, fall through to Binder's
        // default handling.
        if (code < RUN_RESULT || code > PRINT_RESULT) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case RUN_RESULT:
                onRunResult(data.readInt() != 0);
                break;
            case RETURN_STRING:
                onReturnString(data.readString());
                break;
            case RAISE_EXCEPTION:
                onRaiseException(data.readInt(), data.readString());
                break;
            // Only code 4, PRINT_RESULT, can reach this branch, since the range check above
            // excludes everything else.
            default:
                onPrintResult(data.readInt(), data.readString());
        }
        // Nothing is written to reply; returning true marks the code as handled.
        return true;
    }
}
