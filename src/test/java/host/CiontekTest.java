package host;

import static host.FlutterHost.args;
import static host.FlutterHost.call;
import static host.FlutterHost.launch;
import static host.FlutterHost.standIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CiontekTest {
    static String print(String method, String key, Object value) {
        assertEquals(true, call("ciontek", method, args(key, value)).value);
        return standIns.get("posmanager").shows() + standIns.get("legacy").shows();
    }

    static Bitmap image(String paper, int n) throws Exception {
        Matcher m = Pattern.compile("\\[image \\d+x\\d+ (\\S+)]").matcher(paper);
        for (int i = 0; i <= n; i++) m.find();
        byte[] png = Files.readAllBytes(Paths.get(m.group(1)));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Dark pixels of the bitmap in columns from..to. */
    static int ink(Bitmap bitmap, int from, int to) {
        int dark = 0;
        for (int x = from; x < to; x++)
            for (int y = 0; y < bitmap.getHeight(); y++) if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
        return dark;
    }

    @Test
    public void printTextThroughPosmanagerThenLegacyThenNone() {
        launch(null);
        assertEquals("Hi\n\n\n", print("printText", "text", "Hi"));
        standIns.get("posmanager").off();
        assertEquals("Hi\n\n\n", print("printText", "text", "Hi"));
        launch(null, "posmanager", "legacy");
        assertEquals("NOT_FOUND", call("ciontek", "printText", args("text", "Hi")).code);
    }

    @Test
    public void printBitmapScalesTo384AndPrintsStripsOf500Rows() {
        launch(null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String paper = print("printBitmap", "png", png.toByteArray());
        assertTrue(paper, Pattern.matches("\\[image 384x500 .*]\\n\\[image 384x76 .*]\\n\\n\\n\\n", paper));
    }

    @Test
    public void printEscPosRendersTheReceiptIntoBitmaps() throws Exception {
        launch(null);
        String paper = print("printEscPos", "data", "\u001ba\u0001\u001bE\u0001SHOP\nTea 2.50\n".getBytes());
        Bitmap receipt = image(paper, 0);
        assertEquals(360, receipt.getWidth());
        assertEquals(24 * 7, receipt.getHeight());
        assertTrue(ink(receipt, 0, 120) == 0 && ink(receipt, 120, 240) > 0);
    }

    @Test
    public void testPageAvailabilityAndDiagnose() {
        launch(null);
        List<?> lines = (List<?>) call("ciontek", "printTest", null).value;
        assertEquals("Lib_PrnStart -> 0   (0 = SUCCESS, paper should feed)", lines.get(lines.size() - 1));
        assertTrue(standIns.get("posmanager").shows().contains("Printer works!"));
        assertEquals(true, call("ciontek", "isAvailable", null).value);
        Map<?, ?> report = (Map<?, ?>) call("ciontek", "diagnose", null).value;
        assertEquals(true, ((Map<?, ?>) report.get("posmanager")).get("binder"));
        assertEquals(true, ((Map<?, ?>) report.get("com.ctk.sdk.PosApiHelper")).get("getInstance"));
        launch(null, "posmanager");
        assertEquals("PrintStart -> 0", ((List<?>) call("ciontek", "printTest", null).value).get(3));
        launch(null, "posmanager", "legacy");
        assertEquals(false, call("ciontek", "isAvailable", null).value);
        assertTrue(call("ciontek", "printTest", null).value.toString().contains("FAIL: no printer backend found"));
    }

    @Test
    public void escPosParserAsTheDeviceSeesIt() throws Exception {
        launch(null);
        int normal = ink(image(print("printEscPos", "data", "WW\n".getBytes()), 0), 0, 360);
        int bold = ink(image(print("printEscPos", "data", "\u001bE\u0001WW\n".getBytes()), 0), 0, 360);
        assertTrue(bold > normal);
        assertEquals(48 + 24 * 5, image(print("printEscPos", "data", "\u001d!\u0011WW\n".getBytes()), 0).getHeight());
        Bitmap right = image(print("printEscPos", "data", "\u001ba\u0002AB\n".getBytes()), 0);
        assertTrue(ink(right, 0, 330) == 0 && ink(right, 330, 360) > 0);
        assertEquals(24 * 10, image(print("printEscPos", "data", "A\n\u001bd\u0003B\n".getBytes()), 0).getHeight());
        String qr = print("printEscPos", "data", "\u001d(k\u0003\u00001C\u0008\u001d(k\u0005\u00001P0ab\u001d(k\u0003\u00001Q0".getBytes());
        assertTrue(qr, qr.contains("[QR \"ab\" 320x320]"));
        Bitmap raster = image(print("printEscPos", "data", new byte[] {0x1d, 'v', '0', 0, 1, 0, 2, 0, (byte) 0x80, 0x01}), 0);
        assertEquals(8, raster.getWidth());
        assertTrue(raster.getPixel(0, 0) == Color.BLACK && raster.getPixel(7, 1) == Color.BLACK && raster.getPixel(1, 0) == Color.WHITE);
    }

    @Test
    public void legacyPrintsStripToTextOfEscPos() {
        launch(null, "posmanager");
        assertEquals("Bold\nBig\n\n\n\n", print("printEscPos", "data", "\u001b@\u001bE\u0001Bold\u001bE\u0000\n\u001d!\u0011Big\n".getBytes()));
    }

    @Test
    public void errorAnswers() {
        launch(null);
        assertEquals("BAD_ARGS", call("ciontek", "printBitmap", null).code);
        assertEquals("DECODE", call("ciontek", "printBitmap", args("png", new byte[] {1, 2})).code);
        assertEquals("BAD_ARGS", call("ciontek", "printEscPos", null).code);
        standIns.get("posmanager").set("status", "2");
        assertEquals("Lib_PrnStart returned 2", call("ciontek", "printText", args("text", "x")).message);
        standIns.get("posmanager").off();
        standIns.get("legacy").set("status", "-1");
        assertEquals("PrintStart returned -1", call("ciontek", "printText", args("text", "x")).message);
        launch(null, "posmanager", "legacy");
        assertEquals("NOT_FOUND", call("ciontek", "printEscPos", args("data", new byte[] {'x'})).code);
        assertEquals("notImplemented", call("ciontek", "nothing", null).code);
    }
}
