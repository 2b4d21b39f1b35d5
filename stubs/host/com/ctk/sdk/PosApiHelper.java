// Stand-in for the legacy Ciontek printer SDK class (a device's SDK), under one of the names that
// MainActivity.posApiHelperClasses loads: text and bitmaps (written as PNGs under target/printed)
// go to a buffer that PrintStart moves to its paper. Off, getInstance gives none.
package com.ctk.sdk;

import android.graphics.Bitmap;

import host.FlutterHost;

public final class PosApiHelper implements FlutterHost.StandIn {
    static PosApiHelper instance;
    final StringBuilder buffer = new StringBuilder();
    final StringBuilder paper = new StringBuilder();
    int status;

    public static PosApiHelper getInstance() {
        return instance;
    }

    public void PrintInit(int gray, int fontHeight, int fontWidth, int fontStyle) {
        buffer.setLength(0);
    }

    public void PrintInit() {
        buffer.setLength(0);
    }

    public int PrintStr(String text) {
        buffer.append(text);
        return 0;
    }

    public int PrintBmp(Bitmap bitmap) {
        buffer.append(host.PosManager.save(bitmap));
        return 0;
    }

    public int PrintCheckStatus() {
        return status;
    }

    public int PrintStart() {
        if (status == 0) paper.append(buffer);
        buffer.setLength(0);
        return status;
    }

    @Override
    public void on() {
        instance = this;
    }

    @Override
    public void off() {
        instance = null;
    }

    @Override
    public void set(String key, String value) {
        status = Integer.parseInt(value);
    }

    @Override
    public String shows() {
        return FlutterHost.take(paper);
    }
}
