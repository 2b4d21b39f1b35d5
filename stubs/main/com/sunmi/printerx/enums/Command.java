// Stand-in for the PrinterX SDK's LCD commands.
package com.sunmi.printerx.enums;

public enum Command { INIT, CLEAR }
