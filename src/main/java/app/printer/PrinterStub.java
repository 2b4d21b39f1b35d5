package app.printer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of the woyou printer service over its binder: each call is one transaction that carries
 * the interface token, its arguments and the callback, in that order.
 */
public final class PrinterStub implements PrinterService {
    public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
    // Code 7 is sendRAWData, which MethodCallRouter writes by hand.
    public static final int PRINTER_INIT = 1, PRINT_TEXT = 2, LINE_WRAP = 3, COMMIT_BUFFER = 4, CUT_PAPER = 5,
            PRINTER_STATE = 6;

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void printerInit(PrinterCallback callback) throws RemoteException {
        transact(PRINTER_INIT, null, callback);
    }

    @Override
    public void printText(String text, PrinterCallback callback) throws RemoteException {
        transact(PRINT_TEXT, text, callback);
    }

    @Override
    public void lineWrap(int n, PrinterCallback callback) throws RemoteException {
        transact(LINE_WRAP, n, callback);
    }

    @Override
    public void commitPrinterBuffer() throws RemoteException {
        transact(COMMIT_BUFFER, null, null);
    }

    @Override
    public void cutPaper(PrinterCallback callback) throws RemoteException {
        transact(CUT_PAPER, null, callback);
    }

    @Override
    public int updatePrinterState() throws RemoteException {
        return transact(PRINTER_STATE, null, null);
    }

    /** Sends one call; the reply holds the service's exception, then an int for the state query. */
    private int transact(int code, Object argument, PrinterCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (argument instanceof String) data.writeString((String) argument);
            if (argument instanceof Integer) data.writeInt((Integer) argument);
            if (callback != null) data.writeStrongInterface(callback);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return code == PRINTER_STATE ? reply.readInt() : 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
