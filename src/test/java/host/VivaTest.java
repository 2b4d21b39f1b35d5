package host;

import static host.FlutterHost.args;
import static host.FlutterHost.call;
import static host.FlutterHost.launch;
import static host.FlutterHost.standIns;
import static host.FlutterHost.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valbetia.pos_app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VivaTest {
    /**
     * Its appId=other is there to be replaced by the app's own package name, as the pay test
     * checks.
     */
    static final String LINK = "vivapayclient://pay/v1?amount=1250&appId=other&callback=gladiuspos://viva-result&clientTransactionId=T1";

    @Test
    public void payOpensTheLinkInTheVivaAppAndItsResultComesBack() {
        launch(null);
        assertEquals(true, call("viva", "pay", args("deepLink", LINK)).value);
        assertTrue(standIns.get("viva").shows().contains("amount=1250&appId=com.valbetia.pos_app&callback="));
        assertEquals("[gladiuspos/viva onVivaResult {clientTransactionId=T1, status=success}]", toDart.toString());
        assertEquals("BAD_ARGS", call("viva", "pay", null).code);
        standIns.get("viva").off();
        assertEquals("NO_HANDLER", call("viva", "pay", args("deepLink", LINK)).code);
    }

    @Test
    public void detectionLaunchAndPackages() {
        launch(null);
        assertEquals(true, call("viva", "isVivaInstalled", null).value);
        List<?> packages = (List<?>) call("viva", "listVivaPackages", null).value;
        // Each matching package is reported with its package name, label and versionName.
        assertEquals("[{package=com.viva.terminal, label=Viva Terminal, versionName=4.2.1}]", packages.toString());
        standIns.get("viva").off();
        assertEquals(false, call("viva", "isVivaInstalled", null).value);
        assertEquals(false, call("viva", "launchVivaApp", null).value);
        standIns.get("viva").on();
        assertEquals(true, call("viva", "launchVivaApp", null).value);
        assertEquals("launched\n", standIns.get("viva").shows());
    }

    @Test
    public void bringSelfToFrontPostsTheNotificationAndCancelsItLater() {
        MainActivity activity = launch(null);
        assertEquals(true, call("viva", "bringSelfToFront", null).value);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification uses id 4711 on the viva_sale_results channel.
        assertEquals(4711, shadowOf(manager).getActiveNotifications()[0].getId());
        assertEquals("viva_sale_results", shadowOf(manager).getActiveNotifications()[0].getNotification().getChannelId());
        // Advancing the main looper six seconds runs the delayed cancel, so no notification stays
        // active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, shadowOf(manager).getActiveNotifications().length);
    }

    @Test
    public void resultLinkIsKeptAndSentToDart() throws Exception {
        // A result link in the launching intent is sent to Dart as soon as the activity starts.
        MainActivity activity = launch("gladiuspos://viva-result?status=success&clientTransactionId=T0");
        assertEquals("[gladiuspos/viva onVivaResult {clientTransactionId=T0, status=success}]", toDart.toString());
        FlutterHost.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gladiuslite://viva-result?status=fail&clientTransactionId=T2")));
        // A link with the gladiuslite scheme is also accepted and stored under
        // flutter.viva_unconsumed_result, the key form the shared_preferences plugin reads as
        // viva_unconsumed_result.
        JSONObject kept = new JSONObject(activity.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.viva_unconsumed_result", null));
        assertEquals("fail T2", kept.getString("status") + " " + kept.getString("clientTransactionId"));
        // ts is an ISO-8601 UTC timestamp with millisecond precision.
        assertTrue(kept.getString("ts").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void appIdAppendedAndOtherLinksIgnored() {
        launch(null);
        call("viva", "pay", args("deepLink", "vivapayclient://pay/v1?amount=5"));
        // A link without appId gets &appId= and the app's own package name appended.
        assertEquals("opened vivapayclient://pay/v1?amount=5&appId=com.valbetia.pos_app\n", standIns.get("viva").shows());
        toDart.clear();
        FlutterHost.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://viva-result?status=x")));
        FlutterHost.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gladiuspos://elsewhere?status=x")));
        // A link with another scheme, or with a host other than viva-result, is ignored, so
        // nothing reaches Dart.
        assertEquals("[]", toDart.toString());
    }
}
