package host;

import static host.FlutterHost.args;
import static host.FlutterHost.call;
import static host.FlutterHost.launch;
import static host.FlutterHost.standIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbetia.pos_app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.printing.CustomerDisplay;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * Joins the title, last item and total views with | so one assertion checks all three.
     */
    static String texts(CustomerDisplay display) {
        return display.titleView.getText() + "|" + display.lastItemView.getText() + "|" + display.totalView.getText();
    }

    @Test
    public void showUpdateAndHideThePresentation() {
        MainActivity activity = launch(null);
        assertEquals(true, call("display", "isAvailable", null).value);
        assertEquals(true, call("display", "show", args("storeName", "Shop")).value);
        // Given only storeName, the last item is empty and the total starts at EUR 0.00.
        assertEquals("Shop||EUR 0.00", texts(activity.getCustomerDisplay()));
        call("display", "update", args("storeName", "Shop", "lastItem", "Tea", "totalText", "EUR 2.50"));
        // A second show replaces only the store name and keeps the last item and total from
        // update.
        call("display", "show", args("storeName", "Shop 2"));
        assertEquals("Shop 2|Tea|EUR 2.50", texts(activity.getCustomerDisplay()));
        assertEquals(true, call("display", "hide", null).value);
        // hide releases the presentation, so the activity no longer holds one.
        assertNull(activity.getCustomerDisplay());
    }

    @Test
    public void withoutASecondScreenTheLcdShowsTheTotal() {
        // With "display" named at launch there is no presentation; the first show answers false, a
        // repeat answers true, and totals then go to the printerx LCD.
        launch(null, "display");
        assertEquals(false, call("display", "show", null).value);
        assertEquals(true, call("display", "show", null).value);
        call("display", "update", args("totalText", "EUR 9.99"));
        assertEquals("LCD on \"EUR 9.99\"", standIns.get("printerx").shows());
        assertEquals(true, call("display", "isAvailable", null).value);
        launch(null, "display", "printerx");
        // With printerx also named, neither screen exists and isAvailable is false.
        assertEquals(false, call("display", "isAvailable", null).value);
    }

    @Test
    public void updateBeforeShowAndHideWithNothingShown() {
        MainActivity activity = launch(null);
        // A printer call runs before any display call; update then leaves the LCD off but sets the
        // default total.
        call("sunmi", "hasCashDrawer", null);
        call("display", "update", null);
        assertEquals("LCD off \"EUR 0.00\"", standIns.get("printerx").shows());
        assertEquals(true, call("display", "hide", null).value);
        // hide clears the LCD text as well as turning it off.
        assertEquals("LCD off \"\"", standIns.get("printerx").shows());
        call("display", "show", null);
        // Without a storeName, show falls back to REGISTRA as the title.
        assertEquals("REGISTRA||EUR 0.00", texts(activity.getCustomerDisplay()));
    }
}
