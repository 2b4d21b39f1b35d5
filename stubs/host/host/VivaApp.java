// Stand-in for the Viva.com Terminal app (another program): a package whose name holds "viva", with
// a label, a version, a launcher activity and a VIEW handler for the vivapayclient scheme. When the
// app opens a payment link at it, the start answers as the app: it opens the link's callback with a
// status and the request's clientTransactionId, which reaches MainActivity through onNewIntent.
// It also shows the notifications the app has posted.
package host;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class VivaApp implements FlutterHost.StandIn {
    static final String PACKAGE = "com.viva.terminal";
    static final ComponentName PAY = new ComponentName(PACKAGE, PACKAGE + ".PayActivity");
    String status = "success";
    private String notifications = "";
    private String opened = "";

    @Override
    public void on() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "4.2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "Viva Terminal";
        JccApp.packages().installPackage(info);
        JccApp.packages().addActivityIfNotPresent(PAY);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("vivapayclient");
        JccApp.packages().addIntentFilterForActivity(PAY, launcher);
        JccApp.packages().addIntentFilterForActivity(PAY, view);
    }

    @Override
    public void off() {
        JccApp.remove(PAY);
    }

    @Override
    public void set(String key, String value) {
        status = value;
    }

    @Override
    public void answer() {
        Intent started;
        while ((started = shadowOf(FlutterHost.activity).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            if (!PACKAGE.equals(component == null ? started.getPackage() : component.getPackageName())) continue;
            Uri request = started.getData();
            opened += request == null ? "launched\n" : "opened " + request + "\n";
            String callback = request == null ? null : request.getQueryParameter("callback");
            if (callback == null) continue;
            FlutterHost.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback).buildUpon()
                    .appendQueryParameter("status", status)
                    .appendQueryParameter("clientTransactionId", request.getQueryParameter("clientTransactionId")).build()));
        }
    }

    @Override
    public String shows() {
        NotificationManager manager = (NotificationManager) FlutterHost.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder now = new StringBuilder();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            now.append("notification ").append(posted.getId()).append(" \"")
                    .append(posted.getNotification().extras.getString("android.title")).append("\" ");
        }
        String shown = opened;
        opened = "";
        if (!now.toString().equals(notifications)) {
            notifications = now.toString();
            shown += notifications.isEmpty() ? "(no notification)" : notifications.trim();
        }
        return shown;
    }
}
