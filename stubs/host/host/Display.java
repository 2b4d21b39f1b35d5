// Stand-in for the terminal's customer-facing screen (a device): a secondary display added to
// Robolectric's display manager. What a shown CustomerDisplay draws is written as a PNG under
// target/display.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.shadows.ShadowDisplayManager;

import app.printing.CustomerDisplay;

public final class Display implements FlutterHost.StandIn {
    private int displayId = -1;
    private String last = "";

    @Override
    public void on() {
        if (displayId < 0) displayId = ShadowDisplayManager.addDisplay("w480dp-h272dp");
    }

    @Override
    public void off() {
        if (displayId >= 0) ShadowDisplayManager.removeDisplay(displayId);
        displayId = -1;
    }

    @Override
    public String shows() {
        CustomerDisplay display = FlutterHost.activity == null ? null : FlutterHost.activity.getCustomerDisplay();
        String now = display == null || !display.isShowing() ? "" : display.title + " | " + display.lastItemText + " | " + display.totalText;
        if (now.equals(last)) return "";
        last = now;
        return now.isEmpty() ? "(hidden)" : now + " " + draw(display.getWindow().getDecorView());
    }

    /** Draws the view as the screen shows it into a PNG and gives its path. */
    static String draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(272, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 272);
        Bitmap bitmap = Bitmap.createBitmap(480, 272, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return PosManager.png("display", bitmap);
    }
}
