/*
 * Runs off the UI thread and answers a Flutter method call in one of three modes, each handing its
 * result to a small Runnable posted with runOnUiThread. Mode 0 checks whether the activity returns
 * either printer backend. Mode 1 builds a nested map of build fields, a reflective probe of each
 * helper class name from the activity, installed packages matching vendor substrings with their
 * declared services, which intent actions resolve to services, and what the hidden ServiceManager
 * reports for the posmanager binder. Other modes print a test slip on the binder backend if
 * present, otherwise on the reflective helper, collecting one status string per step.
 */
package app.printing;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import com.valbetia.pos_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Background task that probes the on-device printer backends. Mode 0 reports
 * whether any backend is available, mode 1 collects a diagnostics report and
 * any other mode prints a test page.
 */
public final class DiagnosticsTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final MethodChannel.Result callback;

    public DiagnosticsTask(MainActivity activity, MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity owner = activity;
                // Mode 0 only tests presence and calls neither backend, so a backend that exists
                // but fails still reports true.
                boolean hasOnDeviceDriver = owner.posService() != null || owner.posApiHelper() != null;
                owner.runOnUiThread(new BoolResultTask(callback, hasOnDeviceDriver));
                return;
            }
            case 1: {
                MainActivity owner = activity;
                HashMap report = new HashMap();
                report.put("manufacturer", Build.MANUFACTURER);
                report.put("brand", Build.BRAND);
                report.put("model", Build.MODEL);
                report.put("device", Build.DEVICE);
                report.put("sdkInt", Build.VERSION.SDK_INT);
                // Each class name gets its own sub-map stored under that name. Any failure is
                // recorded in the sub-map and the loop moves on to the next class.
                for (String cn : owner.getPosApiHelperClasses()) {
                    HashMap cls_report = new HashMap();
                    try {
                        Class<?> cls = Class.forName(cn);
                        cls_report.put("classFound", true);
                        Method[] methods = cls.getMethods();
                        ArrayList methodNames = new ArrayList(methods.length);
                        for (Method method : methods) {
                            methodNames.add(method.getName());
                        }
                        ArrayList matching = new ArrayList();
                        for (Object name : methodNames) {
                            String it = (String) name;
                            // Keeps public method names that start with Print or Sys or contain
                            // Barcode, case-sensitive. getMethods lists each overload separately,
                            // so a name can appear several times.
                            if (it.startsWith("Print") || it.startsWith("Sys") || kotlin.text.StringsKt.contains(it, "Barcode", false)) {
                                matching.add(name);
                            }
                        }
                        // The LinkedHashSet removes repeated overload names, and the names are
                        // then sorted. For example, [PrintStr, PrintInit, PrintStr] becomes
                        // [PrintInit, PrintStr].
                        Collection unique = kotlin.collections.CollectionsKt.toList(new LinkedHashSet(matching));
                        List sorted;
                        if (unique.size() <= 1) {
                            sorted = kotlin.collections.CollectionsKt.toList(unique);
                        } else {
                            Comparable[] array = (Comparable[]) unique.toArray(new Comparable[0]);
                            if (array.length > 1) {
                                Arrays.sort(array);
                            }
                            sorted = Arrays.asList(array);
                        }
                        cls_report.put("printMethods", sorted);
                        Object instance = null;
                        try {
                            // Calls a static no-argument getInstance. PrintCheckStatus is tried
                            // only when the returned instance is non-null.
                            instance = cls.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
                            cls_report.put("getInstance", instance != null);
                            if (instance != null) {
                                try {
                                    Object status = cls.getMethod("PrintCheckStatus", new Class[0]).invoke(instance, new Object[0]);
                                    cls_report.put("printCheckStatus", status);
                                } catch (Throwable statusErr) {
                                    cls_report.put("printCheckStatusErr", statusErr.getMessage());
                                }
                            }
                        } catch (Throwable instanceErr) {
                            // Reflection wraps an exception thrown by the called method in
                            // InvocationTargetException, so the cause's message is preferred. The
                            // outer message is used when the cause has none.
                            Throwable errCause = instanceErr.getCause() != null ? instanceErr.getCause() : instanceErr;
                            cls_report.put("getInstanceErr", errCause.getMessage() != null ? errCause.getMessage() : instanceErr.getMessage());
                        }
                    } catch (Throwable e) {
                        // Reached when Class.forName, the method listing or the sorting throws.
                        // Only the exception's simple class name is kept.
                        cls_report.put("classFound", false);
                        cls_report.put("classErr", e.getClass().getSimpleName());
                    }
                    report.put(cn, cls_report);
                }
                ArrayList packages = new ArrayList();
                try {
                    // Flags 0 returns basic package info, and package visibility rules on newer
                    // Android versions can shorten this list. If the call throws, the list stays
                    // empty and no error entry is written.
                    List<PackageInfo> pkgs = owner.getPackageManager().getInstalledPackages(0);
                    for (PackageInfo pi : pkgs) {
                        String p = pi.packageName;
                        if (p != null) {
                            // The match ignores case. A package is kept if its name contains any
                            // of the four substrings; otherwise continue skips it.
                            if (!kotlin.text.StringsKt.contains(p, "ciontek", true)) {
                                if (!kotlin.text.StringsKt.contains(p, "ctk", true)) {
                                    if (!kotlin.text.StringsKt.contains(p, "smartpos", true)) {
                                        if (!kotlin.text.StringsKt.contains(p, "vpos", true)) {
                                            continue;
                                        }
                                    }
                                }
                            }
                            packages.add(p);
                        }
                    }
                } catch (Throwable th) {
                }
                report.put("relatedPackages", packages);
                HashMap pkg_services = new HashMap();
                Iterator pkgIterator = packages.iterator();
                while (pkgIterator.hasNext()) {
                    String pkg = (String) pkgIterator.next();
                    try {
                        // A second lookup with GET_SERVICES lists each matched package's declared
                        // services, tagging each with its exported flag.
                        PackageInfo info = owner.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
                        ArrayList svcs = new ArrayList();
                        ServiceInfo[] ss = info.services;
                        if (ss != null) {
                            for (ServiceInfo si : ss) {
                                svcs.add(si.name + (si.exported ? "  [exported]" : "  [not-exported]"));
                            }
                        }
                        // The placeholder keeps packages without services visible in the map. A
                        // failed lookup stores an error string instead of a list, so the values in
                        // this map have mixed types.
                        if (svcs.isEmpty()) {
                            svcs.add("(no services)");
                        }
                        pkg_services.put(pkg, svcs);
                    } catch (Throwable ePkg) {
                        pkg_services.put(pkg, "err: " + ePkg.getMessage());
                    }
                }
                report.put("services", pkg_services);
                HashMap bindable = new HashMap();
                // Each action is resolved as a service intent. Only actions with at least one
                // handler get an entry, written as package/class with ? for missing parts.
                // Failures are dropped silently.
                String[] actionsToTry = {"com.ciontek.ciontekposservice.PosService", "com.ciontek.ciontekposservice.IPrinter", "com.ciontek.printerplugin.PrinterService", "com.ciontek.ctrl.PrinterService", "ciontek.printer.service", "com.pos.device.printer"};
                for (String action : kotlin.collections.ArraysKt.asList(actionsToTry)) {
                    try {
                        Intent intent = new Intent(action);
                        List<ResolveInfo> handlers = owner.getPackageManager().queryIntentServices(intent, 0);
                        if (!handlers.isEmpty()) {
                            ArrayList entry = new ArrayList(handlers.size());
                            Iterator handlerIterator = handlers.iterator();
                            while (handlerIterator.hasNext()) {
                                ResolveInfo ri = (ResolveInfo) handlerIterator.next();
                                ServiceInfo si = ri.serviceInfo;
                                String spkg = si != null ? si.packageName : null;
                                String sname = si != null ? si.name : null;
                                entry.add((spkg != null ? spkg : "?") + "/" + (sname != null ? sname : "?"));
                            }
                            bindable.put(action, entry);
                        }
                    } catch (Throwable eB) {
                    }
                }
                report.put("bindableActions", bindable);
                HashMap pm = new HashMap();
                try {
                    // ServiceManager is a hidden platform class, so it is reached by reflection. A
                    // failure here records serviceManagerErr and also skips the service listing.
                    Class<?> sm = Class.forName("android.os.ServiceManager");
                    Method mGetService = sm.getMethod("getService", String.class);
                    Object binderObj = mGetService.invoke(null, "posmanager");
                    IBinder binder = binderObj instanceof IBinder ? (IBinder) binderObj : null;
                    // True when getService returned an IBinder for the name posmanager.
                    pm.put("binder", binder != null);
                    if (binder != null) {
                        try {
                            pm.put("descriptor", binder.getInterfaceDescriptor());
                        } catch (Throwable eDesc) {
                            pm.put("descriptorErr", eDesc.getMessage());
                        }
                        try {
                            pm.put("ping", binder.pingBinder());
                        } catch (Throwable eP) {
                        }
                        // asInterface records whether the activity's own posService lookup returns
                        // non-null, not a conversion of the binder fetched above.
                        Object as = owner.posService();
                        pm.put("asInterface", as != null);
                    }
                    try {
                        Method mList = sm.getMethod("listServices", new Class[0]);
                        Object listObj = mList.invoke(null, new Object[0]);
                        // Any result from listServices that is not an object array stores null for
                        // allServices.
                        Object[] arr = listObj instanceof Object[] ? (Object[]) listObj : null;
                        ArrayList filtered;
                        if (arr != null) {
                            ArrayList all = new ArrayList(arr.length);
                            for (Object service : arr) {
                                all.add(String.valueOf(service));
                            }
                            filtered = new ArrayList();
                            for (Object name : all) {
                                String s = (String) name;
                                // Keeps service names containing pos, print or the vendor prefix,
                                // ignoring case.
                                if (kotlin.text.StringsKt.contains(s, "pos", true) || kotlin.text.StringsKt.contains(s, "print", true) || kotlin.text.StringsKt.contains(s, "ciontek", true)) {
                                    filtered.add(name);
                                }
                            }
                        } else {
                            filtered = null;
                        }
                        pm.put("allServices", filtered);
                    } catch (Throwable eList) {
                    }
                } catch (Throwable eSM) {
                    pm.put("serviceManagerErr", eSM.getMessage());
                }
                report.put("posmanager", pm);
                // The whole report is delivered in one call on the UI thread, where a Flutter
                // Result must be answered.
                owner.runOnUiThread(new DispatchTask(1, callback, report));
                return;
            }
            default: {
                MainActivity owner = activity;
                ArrayList lines = new ArrayList();
                // The posmanager binder backend is preferred. The reflective helper is used only
                // when posService returns null.
                app.device.PosService ps = owner.posService();
                if (ps != null) {
                    lines.add("Backend: ICiontekPosService (posmanager binder)");
                    try {
                        // The cast to the concrete proxy gives access to the raw binder for the
                        // status transaction below. Any other PosService implementation throws
                        // here, and the catch reports it as an EXCEPTION line.
                        app.device.PosServiceProxy proxy = (app.device.PosServiceProxy) ps;
                        lines.add("Lib_PrnInit -> " + proxy.init());
                        // Status check failures are ignored; printing continues.
                        try {
                            // Status is read by a hand-written transaction: interface token, the
                            // CHECK_STATUS code, then readException before the int result. Both
                            // parcels are recycled on success and on failure, and a failure adds
                            // no status line.
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            int statusResult;
                            try {
                                data.writeInterfaceToken("com.ciontek.ciontekposservice.ICiontekPosService");
                                proxy.remote.transact(app.device.PosServiceProxy.CHECK_STATUS, data, reply, 0);
                                reply.readException();
                                statusResult = reply.readInt();
                            } catch (Throwable transactErr) {
                                reply.recycle();
                                data.recycle();
                                throw transactErr;
                            }
                            reply.recycle();
                            data.recycle();
                            lines.add("Lib_PrnCheckStatus -> " + statusResult + "  (0=ok, -1=no paper)");
                        } catch (Throwable statusErr) {
                        }
                        try {
                            // Failures of reset are ignored, so printing is still attempted.
                            proxy.reset();
                        } catch (Throwable resetErr) {
                        }
                        lines.add("Lib_PrnStr -> " + proxy.print("\n    DEMO SHOP\n   CIONTEK TEST\n   ------------\n   Printer works!\n\n\n\n"));
                        // The start result code is recorded as returned. A throw from print or
                        // start jumps to the EXCEPTION line and skips the later steps.
                        int startResult = proxy.start();
                        lines.add("Lib_PrnStart -> " + startResult + "   (0 = SUCCESS, paper should feed)");
                    } catch (Throwable e) {
                        // The cause's message is preferred because reflection and binder calls can
                        // wrap the real error. The outer message is the fallback.
                        Throwable errCause = e.getCause();
                        String message = errCause != null && errCause.getMessage() != null ? errCause.getMessage() : e.getMessage();
                        lines.add("EXCEPTION: " + message);
                    }
                    // Each outcome posts the collected lines with its own mode value: 0 here, 1
                    // when no backend exists and 2 for the helper path.
                    owner.runOnUiThread(new ListResultTask(callback, lines, 0));
                } else {
                    Object helper = owner.posApiHelper();
                    if (helper == null) {
                        lines.add("FAIL: no printer backend found (neither the 'posmanager' service nor PosApiHelper).");
                        owner.runOnUiThread(new ListResultTask(callback, lines, 1));
                    } else {
                        Class<?> helperCls = helper.getClass();
                        lines.add("Backend: " + helperCls.getName() + " (PosApiHelper)");
                        try {
                            // A throw from initLegacyPrinter skips the status check and printing. It is
                            // reported as an EXCEPTION line.
                            owner.initLegacyPrinter(helper);
                            try {
                                // The helper's status check is optional. A missing method or a
                                // failure adds no line.
                                Object status = helperCls.getMethod("PrintCheckStatus", new Class[0]).invoke(helper, new Object[0]);
                                lines.add("PrintCheckStatus -> " + status);
                            } catch (Throwable eCS) {
                            }
                            // PrintStr and PrintStart are required. If either is missing or
                            // throws, the remaining steps are skipped and an EXCEPTION line is
                            // added.
                            Object strRet = helperCls.getMethod("PrintStr", String.class).invoke(helper, "\n    DEMO SHOP\n   CIONTEK TEST\n   Printer works!\n\n\n\n");
                            lines.add("PrintStr -> " + strRet);
                            Object startRet = helperCls.getMethod("PrintStart", new Class[0]).invoke(helper, new Object[0]);
                            lines.add("PrintStart -> " + startRet);
                        } catch (Throwable e) {
                            Throwable errCause = e.getCause();
                            String message = errCause != null && errCause.getMessage() != null ? errCause.getMessage() : e.getMessage();
                            lines.add("EXCEPTION: " + message);
                        }
                        owner.runOnUiThread(new ListResultTask(callback, lines, 2));
                    }
                }
                return;
            }
        }
    }
}
