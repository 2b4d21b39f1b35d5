/*
 * Checks that a call sent on the sunmi channel through the engine's messenger reaches the router,
 * which answers getPrinterState with -1 when launched with "woyou" named.
 */
package host;

import static org.junit.Assert.assertEquals;

import com.valbetia.pos_app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void aCallThroughTheMessengerReachesTheRouter() {
        MainActivity activity = FlutterHost.launch(null, "woyou");
        assertEquals(-1, FlutterHost.call(activity.getSunmiChannel(), "getPrinterState", null).value);
    }
}
