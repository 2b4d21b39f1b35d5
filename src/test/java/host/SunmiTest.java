package host;

import static host.FlutterHost.args;
import static host.FlutterHost.call;
import static host.FlutterHost.launch;
import static host.FlutterHost.standIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SunmiTest {
    /**
     * Raw bytes that print as the single line hi.
     */
    static final byte[] RAW = {'h', 'i', '\n'};

    @Test
    public void printTextReachesTheWoyouPaperAndItsCallbackIsAnswered() {
        launch(null, "printerx");
        call("sunmi", "printerInit", null);
        assertEquals(true, call("sunmi", "printText", args("text", "abc")).value);
        call("sunmi", "lineWrap", null);
        call("sunmi", "commitPrinterBuffer", null);
        assertEquals("abc\n", standIns.get("woyou").shows());
        // The callback answered through the binder logs its run result under the TillApp tag.
        assertTrue(ShadowLog.getLogsForTag("TillApp").stream().anyMatch(log -> log.msg.equals("Print onRunResult=true")));
    }

    @Test
    public void sendRawDataPrintsThroughPrinterXOnceBound() {
        launch(null, "woyou");
        assertEquals("NOT_BOUND", call("sunmi", "sendRawData", args("data", RAW)).code);
        // With "woyou" named at launch, the first raw call answers NOT_BOUND and the same call
        // repeated prints on printerx.
        assertEquals(true, call("sunmi", "sendRawData", args("data", RAW)).value);
        assertEquals("hi\n", standIns.get("printerx").shows());
    }

    @Test
    public void hasCutterTakesTheModelRuleThenAsksPrinterX() {
        launch(null, "woyou");
        assertEquals(false, call("sunmi", "hasCutter", null).value);
        FlutterHost.StandIn printerX = standIns.get("printerx");
        printerX.set("cutter", "1");
        // cutter 1 gives true and any other value false, here x.
        assertEquals(true, call("sunmi", "hasCutter", null).value);
        printerX.set("cutter", "x");
        assertEquals(false, call("sunmi", "hasCutter", null).value);
        printerX.set("paper", "576");
        // Paper width 576 gives true.
        assertEquals(true, call("sunmi", "hasCutter", null).value);
        printerX.set("paper", "384");
        printerX.set("manufacturer", "SUNMI");
        printerX.set("model", "V2s");
        // With 384 paper the model decides: V2s gives false while T2 mini gives true.
        assertEquals(false, call("sunmi", "hasCutter", null).value);
        printerX.set("model", "T2 mini");
        assertEquals(true, call("sunmi", "hasCutter", null).value);
        printerX.set("manufacturer", "Other");
        printerX.set("model", "SUNMI D3 PRO");
        // A model string containing SUNMI D3 PRO gives true even when the manufacturer is not
        // SUNMI.
        assertEquals(true, call("sunmi", "hasCutter", null).value);
    }

    @Test
    public void sendRawDataWithoutDataThroughWoyouAndWithNeither() {
        launch(null, "printerx");
        // Missing data answers INVALID_ARGS before any service is tried.
        assertEquals("INVALID_ARGS", call("sunmi", "sendRawData", null).code);
        assertEquals(true, call("sunmi", "sendRawData", args("data", RAW)).value);
        assertEquals("hi\n", standIns.get("woyou").shows());
        standIns.get("woyou").off();
        // With woyou off as well, neither service can take raw data, so the call answers
        // NOT_BOUND.
        assertEquals("NOT_BOUND", call("sunmi", "sendRawData", args("data", RAW)).code);
    }

    @Test
    public void unboundAnswers() {
        launch(null, "woyou", "printerx");
        // cutPaper answers false rather than an error when unbound, while cutPaperAlt and
        // printText answer NOT_BOUND.
        assertEquals(false, call("sunmi", "cutPaper", null).value);
        assertEquals("NOT_BOUND", call("sunmi", "cutPaperAlt", null).code);
        assertEquals("NOT_BOUND", call("sunmi", "printText", null).code);
        assertEquals(false, call("sunmi", "isConnected", null).value);
        assertEquals("PRINTERX_NOT_READY", call("sunmi", "printTextX", null).code);
        standIns.get("printerx").on();
        // Right after printerx comes on, the first drawer call still answers NOT_BOUND and the
        // repeat opens the drawer once.
        assertEquals("NOT_BOUND", call("sunmi", "openCashDrawer", null).code);
        assertEquals(true, call("sunmi", "openCashDrawer", null).value);
        assertEquals("drawer opened 1 times", standIns.get("printerx").shows());
    }
}
