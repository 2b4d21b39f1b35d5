package host;

import static host.FlutterHost.args;
import static host.FlutterHost.call;
import static host.FlutterHost.launch;
import static host.FlutterHost.standIns;
import static org.junit.Assert.assertEquals;

import com.valbetia.pos_app.MainActivity;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JccTest {
    @Test
    public void aPaymentThroughTheProxy() {
        launch(null);
        assertEquals(true, call("jcc", "isJccInstalled", null).value);
        Map<?, ?> paid = (Map<?, ?>) call("jcc", "pay", args("amount", "12.50", "orderReference", "A1")).value;
        assertEquals("{approved=true, transactionKey=TX-A1, cancelled=false, raw={\"TRANSACTION_KEY\":\"TX-A1\",\"RESULT_KEY\":true,\"AMOUNT\":\"12.50\"}}", paid.toString());
        standIns.get("jcc").set("cancel", "true");
        assertEquals("{approved=false, transactionKey=null, cancelled=true, raw=null}", call("jcc", "pay", args("amount", "1")).value.toString());
    }

    @Test
    public void badArgsBusyAndNoApp() {
        MainActivity activity = launch(null);
        // An amount of only whitespace is refused before any activity starts.
        assertEquals("JCC_BAD_ARGS", call("jcc", "pay", args("amount", " ")).code);
        // Dispatches pay straight to the engine with a reply that is never read, so that payment
        // stays pending and the next pay is refused as JCC_BUSY.
        activity.getFlutterEngine().getDartExecutor().receive(activity.getJccChannel(), new MethodCall("pay", args("amount", "1")), new FlutterHost.Reply());
        assertEquals("JCC_BUSY", call("jcc", "pay", args("amount", "2")).code);
        standIns.get("jcc").set("vanish", "true");
        // Once the app vanishes, pay answers NO_JCC_APP, isJccInstalled turns false, and a
        // repeated pay gives the same error.
        assertEquals("NO_JCC_APP", call("jcc", "pay", args("amount", "3")).code);
        assertEquals(false, call("jcc", "isJccInstalled", null).value);
        assertEquals("NO_JCC_APP", call("jcc", "pay", args("amount", "3")).code);
    }

    @Test
    public void keepPeekAndClear() throws Exception {
        launch(null);
        // Only this payment sets keepResult, so only K1 is written to gl_jcc_results and K2 is
        // not.
        call("jcc", "pay", args("amount", "5", "orderReference", "K1", "keepResult", true));
        call("jcc", "pay", args("amount", "6", "orderReference", "K2"));
        Map<?, ?> kept = (Map<?, ?>) call("jcc", "peekStoredResults", null).value;
        assertEquals("[K1]", kept.keySet().toString());
        assertEquals(true, new org.json.JSONObject((String) kept.get("K1")).optBoolean("approved"));
        // clearStoredResult needs an orderReference; it answers true when it removed an entry and
        // false when none was stored.
        assertEquals("JCC_BAD_ARGS", call("jcc", "clearStoredResult", null).code);
        assertEquals(true, call("jcc", "clearStoredResult", args("orderReference", "K1")).value);
        assertEquals(false, call("jcc", "clearStoredResult", args("orderReference", "K1")).value);
    }
}
