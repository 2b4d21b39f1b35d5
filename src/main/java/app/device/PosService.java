package app.device;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Client of the Ciontek "posmanager" service (com.ciontek.ciontekposservice.ICiontekPosService).
 */
public interface PosService extends IInterface {
    int init() throws RemoteException;

    int print(String text) throws RemoteException;

    int printBitmap(Bitmap bitmap) throws RemoteException;

    int setAlignment(int align) throws RemoteException;

    int printQrCode(String text, int width, int height) throws RemoteException;

    int reset() throws RemoteException;

    /** Starts printing what was sent; returns the printer status, 0 when it printed. */
    int start() throws RemoteException;
}
