/*
 * Declares the printer service calls that PrinterStub sends; most take a PrinterCallback for their
 * result, and only updatePrinterState returns a value.
 */
package app.printer;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Client side of the Sunmi woyou printer service (woyou.aidlservice.jiuiv5.IWoyouService).
 */
public interface PrinterService extends IInterface
{
    void printerInit(PrinterCallback callback) throws RemoteException;

    void printText(String text, PrinterCallback callback) throws RemoteException;

    void lineWrap(int n, PrinterCallback callback) throws RemoteException;

    void commitPrinterBuffer() throws RemoteException;

    void cutPaper(PrinterCallback callback) throws RemoteException;

    /**
     * PrinterStub reads this int from the reply; the other calls' replies carry only the exception
     * status.
     */
    int updatePrinterState() throws RemoteException;
}
