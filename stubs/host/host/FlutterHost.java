// The start: a stand-in for the Flutter host program, playing the Dart side. Run through surefire
// (README): it builds MainActivity under Robolectric from a launch intent (-Dlink gives a deep link)
// with every device and app stand-in of this folder attached, sends the calls of the file -Dcalls
// through the engine's messenger, and prints each reply, the platform's calls to Dart and what each
// stand-in now shows. It is no test and holds no behaviour of the app.
package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valbetia.pos_app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    /** A device or app stand-in: attached, taken away, set, and what it shows since last asked. */
    public interface StandIn {
        void on();

        void off();

        default void set(String key, String value) {
        }

        /** Plays its part in what the app started (an app answering), after the looper ran. */
        default void answer() {
        }

        default String shows() {
            return "";
        }
    }

    public static ActivityController<MainActivity> controller;
    public static MainActivity activity;
    public static final Map<String, StandIn> standIns = new LinkedHashMap<>();
    public static final List<String> toDart = new ArrayList<>();

    /** Builds MainActivity from a launch intent, with every stand-in but the named ones attached. */
    public static MainActivity launch(String link, String... off) {
        toDart.clear();
        DartExecutor.dartSide = (channel, call) -> toDart.add(channel + " " + call.method + " " + call.arguments);
        standIns.put("woyou", new WoyouService());
        standIns.put("printerx", new PrinterX());
        standIns.put("posmanager", new PosManager());
        standIns.put("legacy", new com.ctk.sdk.PosApiHelper());
        standIns.put("display", new Display());
        standIns.put("jcc", new JccApp());
        standIns.put("viva", new VivaApp());
        activity = null;
        standIns.forEach((name, standIn) -> {
            if (Arrays.asList(off).contains(name)) standIn.off();
            else standIn.on();
        });
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Waits until the print executor's tasks and the main looper are done, and the apps answered. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                activity.getPrintExecutor().submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            standIns.values().forEach(StandIn::answer);
        }
    }

    /** Sends one call of the Dart side on a channel (or its short name) and waits for the app. */
    public static Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().receive(channel(channel), new MethodCall(method, arguments), reply);
        settle();
        return reply;
    }

    /** What the paper shows since last asked. */
    public static String take(StringBuilder paper) {
        String shown = paper.toString();
        paper.setLength(0);
        return shown;
    }

    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static String channel(String name) {
        switch (name) {
            case "display": return activity.getCustomerDisplayChannel();
            case "jcc": return activity.getJccChannel();
            case "sunmi": return activity.getSunmiChannel();
            case "ciontek": return activity.getCiontekChannel();
            case "viva": return activity.getVivaChannel();
            default: return name;
        }
    }

    /** A reply as Dart gets it: code is null on success, "notImplemented" when not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public String code;
        public String message;
        public Object value;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
        }

        @Override
        public String toString() {
            return code == null ? "success " + value : code.equals("notImplemented") ? "not implemented" : "error " + code + " " + message;
        }
    }

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "");
        launch(link.isEmpty() ? null : link);
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] part = line.split("\\s+", 3);
            if (part[0].equals("intent")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(part[1])));
                settle();
            } else if (part[0].equals("on")) {
                standIns.get(part[1]).on();
            } else if (part[0].equals("off")) {
                standIns.get(part[1]).off();
            } else if (part[0].equals("set")) {
                String[] setting = part[2].split("\\s+", 2);
                standIns.get(part[1]).set(setting[0], setting[1]);
            } else if (part[0].equals("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(part[1])));
                settle();
            } else if (part[0].equals("cancel")) {
                standIns.get("jcc").set("cancel", "true");
            } else {
                Map<String, Object> arguments = part.length > 2 ? map(new JSONObject(part[2])) : null;
                System.out.println("< " + call(part[0], part[1], arguments));
            }
            print();
        }
    }

    static void print() {
        toDart.forEach(call -> System.out.println("  to Dart: " + call));
        toDart.clear();
        standIns.forEach((name, standIn) -> {
            String shows = standIn.shows();
            if (!shows.isEmpty()) System.out.println("  " + name + ": " + shows.replace("\n", "\n    "));
        });
    }

    /** The JSON arguments as Dart would send them; a string "@path" carries that file's bytes. */
    static Map<String, Object> map(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (String key : (Iterable<String>) json::keys) map.put(key, value(json.get(key)));
        return map;
    }

    static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) return map((JSONObject) json);
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@")) return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        return json == JSONObject.NULL ? null : json;
    }
}
