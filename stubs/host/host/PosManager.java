// Stand-in for the Ciontek "posmanager" system service (a device): a Binder with its descriptor,
// found through ServiceManager.getService. It answers PosServiceProxy's transactions and the status
// check 38: a buffer that text, bitmaps (written as PNGs under target/printed) and QR codes fill,
// and start, which moves it to the paper and returns 0, or the status it is set to.
package host;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import app.device.PosService;
import app.device.PosServiceProxy;

public final class PosManager extends Binder implements FlutterHost.StandIn {
    static int printed;
    final StringBuilder buffer = new StringBuilder();
    final StringBuilder paper = new StringBuilder();
    int status;
    boolean alive;

    public PosManager() {
        attachInterface(null, PosServiceProxy.DESCRIPTOR);
    }

    @Override
    public void on() {
        try {
            ShadowServiceManager.addBinderService("posmanager", PosService.class, new PosServiceProxy());
            Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
            services.setAccessible(true);
            Object entry = ((Map<?, ?>) services.get(null)).get("posmanager");
            Field cached = entry.getClass().getDeclaredField("cachedBinder");
            cached.setAccessible(true);
            cached.set(entry, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowServiceManager.setServiceAvailability("posmanager", alive = true);
    }

    @Override
    public void off() {
        ShadowServiceManager.setServiceAvailability("posmanager", alive = false);
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public void set(String key, String value) {
        status = Integer.parseInt(value);
    }

    @Override
    public String shows() {
        return FlutterHost.take(paper);
    }

    /** Writes a printed bitmap as a PNG under target/printed and gives its path. */
    public static String save(Bitmap bitmap) {
        return "[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + png("printed", bitmap) + "]\n";
    }

    /** Writes a bitmap as a PNG under target/folder and gives its path. */
    static String png(String folder, Bitmap bitmap) {
        File file = new File("target/" + folder + "/" + ++printed + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface(PosServiceProxy.DESCRIPTOR);
        int result = 0;
        switch (code) {
            case PosServiceProxy.INIT:
            case PosServiceProxy.RESET:
                buffer.setLength(0);
                break;
            case PosServiceProxy.PRINT_TEXT:
                buffer.append(data.readString());
                break;
            case PosServiceProxy.PRINT_BITMAP:
                data.readInt();
                buffer.append(save(Bitmap.CREATOR.createFromParcel(data)));
                break;
            case PosServiceProxy.SET_ALIGNMENT:
                data.readInt();
                break;
            case PosServiceProxy.PRINT_QR_CODE:
                buffer.append("[QR \"").append(data.readString()).append("\" ").append(data.readInt()).append("x")
                        .append(data.readInt()).append("]\n");
                break;
            case PosServiceProxy.CHECK_STATUS:
                result = status;
                break;
            case PosServiceProxy.START:
                result = status;
                if (status == 0) paper.append(buffer);
                buffer.setLength(0);
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }
}
