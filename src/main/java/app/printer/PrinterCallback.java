package app.printer;

import android.os.IInterface;

/**
 * Callback interface for results reported by the printer service.
 */
public interface PrinterCallback extends IInterface
{
    void onRunResult(boolean isSuccess);

    void onReturnString(String value);

    /**
     * Failures arrive as a numeric code with a message.
     */
    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
