/*
 * Wraps a binder to the posmanager service so that each print command becomes one synchronous
 * transaction. Each public method gets a parcel from obtain(), which writes the interface token
 * first. It then appends its arguments in the order the service reads them and hands the parcel to
 * transact(). transact() sends it with the method's code, rethrows any exception the service wrote
 * and returns the service's int. remote must be set before any call.
 */
package app.device;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of the posmanager service over its binder: each call is one transaction that carries the
 * interface token and its arguments, and reads the service's exception and int result.
 */
public final class PosServiceProxy implements PosService {
    /**
     * Written at the head of every request parcel, so the receiving AIDL stub can check that the
     * caller speaks this interface.
     */
    public static final String DESCRIPTOR = "com.ciontek.ciontekposservice.ICiontekPosService";
    // Code 38 is the status check, which DiagnosticsTask writes by hand.
    public static final int INIT = 1, PRINT_TEXT = 2, PRINT_BITMAP = 3, SET_ALIGNMENT = 4, PRINT_QR_CODE = 5,
            RESET = 6, START = 7, CHECK_STATUS = 38;

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public int init() throws RemoteException {
        return transact(INIT, obtain());
    }

    @Override
    public int print(String text) throws RemoteException {
        Parcel data = obtain();
        data.writeString(text);
        return transact(PRINT_TEXT, data);
    }

    @Override
    public int printBitmap(Bitmap bitmap) throws RemoteException {
        Parcel data = obtain();
        // The leading 1 marks a non-null parcelable, as AIDL writes it, before the bitmap's own
        // fields follow.
        data.writeInt(1);
        bitmap.writeToParcel(data, 0);
        return transact(PRINT_BITMAP, data);
    }

    @Override
    public int setAlignment(int align) throws RemoteException {
        Parcel data = obtain();
        data.writeInt(align);
        return transact(SET_ALIGNMENT, data);
    }

    @Override
    public int printQrCode(String text, int width, int height) throws RemoteException {
        Parcel data = obtain();
        data.writeString(text);
        data.writeInt(width);
        data.writeInt(height);
        return transact(PRINT_QR_CODE, data);
    }

    @Override
    public int reset() throws RemoteException {
        return transact(RESET, obtain());
    }

    @Override
    public int start() throws RemoteException {
        return transact(START, obtain());
    }

    private static Parcel obtain() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    private int transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // readException throws when the service reported an exception, so readInt runs only on
            // a normal reply.
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
