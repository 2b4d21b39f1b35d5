// Stand-in for the Sunmi PrinterX SDK and the printer it finds (a device): the printer prints on
// its paper, counts its drawer openings and keeps its LCD's text. `device` is the printer on this
// terminal, null for none.
package com.sunmi.printerx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.printerx.enums.Command;
import com.sunmi.printerx.enums.PrinterInfo;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.List;

public final class PrinterSdk {
    public static Printer device;
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    /** Finds the printer as a bind would: the listener hears of it later, on the main thread. */
    public void getPrinter(Context context, PrinterListen listen) {
        Printer found = device;
        if (found != null) new Handler(Looper.getMainLooper()).post(() -> listen.onDefPrinter(found));
    }

    public static final class Printer {
        public final StringBuilder paper = new StringBuilder();
        public String cutter = "0";
        public String paperWidth = "384";
        public int drawerOpenings;
        public boolean lcdOn;
        public String lcdText = "";

        public QueryApi queryApi() {
            return new QueryApi();
        }

        public CashDrawerApi cashDrawerApi() {
            return new CashDrawerApi();
        }

        public CommandApi commandApi() {
            return new CommandApi();
        }

        public LineApi lineApi() {
            return new LineApi();
        }

        public LcdApi lcdApi() {
            return new LcdApi();
        }

        /** Raw bytes as they print: text as text, other bytes as [hex]. */
        public static String show(byte[] bytes) {
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                int c = b & 0xFF;
                if (c == '\n' || (c >= 0x20 && c < 0x7F)) out.append((char) c);
                else out.append(String.format("[%02X]", c));
            }
            return out.toString();
        }

        public final class QueryApi {
            public String getInfo(PrinterInfo info) {
                return info == PrinterInfo.CUTTER ? cutter : paperWidth;
            }
        }

        public final class CashDrawerApi {
            public void open(Object callback) {
                drawerOpenings++;
            }
        }

        public final class CommandApi {
            public void sendEscCommand(byte[] bytes) {
                paper.append(show(bytes));
            }
        }

        public final class LineApi {
            private final StringBuilder line = new StringBuilder();

            public void initLine(BaseStyle style) {
                line.setLength(0);
            }

            public void printText(String text, TextStyle style) {
                line.append(text);
            }

            public void autoOut() {
                paper.append(line).append('\n');
                line.setLength(0);
            }
        }

        public final class LcdApi {
            public void sendCommand(Command command) {
                if (command == Command.INIT) lcdOn = true;
                lcdText = "";
            }

            public void showDigital(String text) {
                lcdText = text;
            }
        }
    }
}
