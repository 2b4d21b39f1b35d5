// Stand-in for the PrinterX SDK's printer-information keys.
package com.sunmi.printerx.enums;

public enum PrinterInfo { CUTTER, PAPER }
