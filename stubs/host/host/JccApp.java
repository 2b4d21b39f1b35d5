// Stand-in for the JCC SoftPOS app (another program): an activity that handles action
// cy.com.jcc.softpos.SOFTPOS. Robolectric delivers no results between activities, so the start
// plays that part: it runs the JccProxyActivity that MainActivity started, answers the proxy as the
// app would (approved, a transaction key made from the order reference, the amount in its data; or,
// after "cancel", cancelled with no data) and hands the proxy's answer back to MainActivity.
package host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.valbetia.pos_app.JccProxyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public final class JccApp implements FlutterHost.StandIn {
    static final String ACTION = "cy.com.jcc.softpos.SOFTPOS";
    static final ComponentName APP = new ComponentName("cy.com.jcc.softpos", "cy.com.jcc.softpos.PayActivity");
    boolean cancel;
    boolean vanish;

    static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    @Override
    public void on() {
        packages().addActivityIfNotPresent(APP);
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(APP, filter);
    }

    @Override
    public void off() {
        remove(APP);
    }

    static void remove(ComponentName activity) {
        packages().removeActivity(activity);
        packages().removePackage(activity.getPackageName());
    }

    /** "cancel": the next payment is cancelled; "vanish": the app goes before the proxy starts it. */
    @Override
    public void set(String key, String value) {
        if (key.equals("cancel")) cancel = Boolean.parseBoolean(value);
        if (key.equals("vanish")) vanish = Boolean.parseBoolean(value);
    }

    @Override
    public void answer() {
        ShadowActivity main = shadowOf(FlutterHost.activity);
        ComponentName proxyName = new ComponentName(FlutterHost.activity, JccProxyActivity.class);
        ShadowActivity.IntentForResult started;
        do started = main.getNextStartedActivityForResult();
        while (started != null && !proxyName.equals(started.intent.getComponent()));
        if (started == null) return;
        if (vanish) off();
        vanish = false;
        Activity proxy = Robolectric.buildActivity(JccProxyActivity.class, started.intent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(proxy).getNextStartedActivityForResult();
        if (request != null) {
            Intent data = null;
            if (!cancel) {
                data = new Intent().putExtra("RESULT_KEY", true)
                        .putExtra("TRANSACTION_KEY", "TX-" + request.intent.getStringExtra("ORDER_REFERENCE"))
                        .putExtra("AMOUNT", request.intent.getStringExtra("AMOUNT"));
            }
            shadowOf(proxy).receiveResult(request.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            cancel = false;
        }
        main.receiveResult(started.intent, shadowOf(proxy).getResultCode(), shadowOf(proxy).getResultIntent());
    }
}
