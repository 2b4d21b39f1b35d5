// Stand-in for the PrinterX SDK's text style.
package com.sunmi.printerx.style;

public class TextStyle {
    public static TextStyle getStyle() {
        return new TextStyle();
    }
}
