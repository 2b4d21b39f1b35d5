// Attaches the PrinterX SDK stand-in's printer (stubs/main/com/sunmi/printerx) to the terminal and
// sets what it answers: its cutter and paper width, and the device's manufacturer and model.
package host;

import com.sunmi.printerx.PrinterSdk;

import org.robolectric.shadows.ShadowBuild;

/**
 * Sets or clears PrinterSdk.device, passes settings to the printer or ShadowBuild, and reports
 * paper, LCD changes and drawer openings since last asked.
 */
public final class PrinterX implements FlutterHost.StandIn {
    final PrinterSdk.Printer printer = new PrinterSdk.Printer();
    private String lcd = "off \"\"";
    private int drawer;

    @Override
    public void on() {
        PrinterSdk.device = printer;
    }

    @Override
    public void off() {
        PrinterSdk.device = null;
        if (FlutterHost.activity != null) FlutterHost.activity.printer = null;
    }

    @Override
    public void set(String key, String value) {
        if (key.equals("cutter")) printer.cutter = value;
        if (key.equals("paper")) printer.paperWidth = value;
        if (key.equals("manufacturer")) ShadowBuild.setManufacturer(value);
        if (key.equals("model")) ShadowBuild.setModel(value);
    }

    @Override
    public String shows() {
        String shown = FlutterHost.take(printer.paper);
        String now = (printer.lcdOn ? "on" : "off") + " \"" + printer.lcdText + "\"";
        if (!now.equals(lcd)) shown += (shown.isEmpty() ? "" : "\n") + "LCD " + (lcd = now);
        if (printer.drawerOpenings != drawer) shown += (shown.isEmpty() ? "" : "\n") + "drawer opened " + (drawer = printer.drawerOpenings) + " times";
        return shown;
    }
}
