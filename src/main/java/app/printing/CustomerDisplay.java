/*
 * Shows three lines of text (a title, the latest item and a total) on a secondary display, as a
 * Presentation whose view tree is built in code. update stores the strings in fields and pushes
 * them to the TextViews only once those views exist. onCreate reads the stored strings when it
 * builds the views, so text set before the screen is created still appears. The view fields stay
 * null until onCreate runs.
 */
package app.printing;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Customer-facing display for a secondary screen. Renders a title, the latest
 * line item and the running total.
 *
 * Implemented as an Android [Presentation]; no XML layout is used, the
 * entire view tree is built programmatically.
 */
public final class CustomerDisplay extends Presentation {

    public TextView titleView;
    public TextView lastItemView;
    public TextView totalView;

    /**
     * These hold the last values passed to update. onCreate uses them as the initial text, so they
     * are null if update was never called.
     */
    public String title;
    public String lastItemText;
    public String totalText;

    public CustomerDisplay(Context outerContext, Display display) {
        super(outerContext, display);
    }

    /** Updates all three text fields. Safe to call before [onCreate]. */
    public final void update(String title, String lastItem, String total) {
        this.title = title;
        this.lastItemText = lastItem;
        this.totalText = total;

        // The null checks let update run before onCreate. Until the views are created, the stored
        // fields above carry the text.
        if (titleView != null) titleView.setText(title);
        if (lastItemView != null) lastItemView.setText(lastItem);
        if (totalView != null) totalView.setText(total);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#1A1A2E"));
        root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(24, 24, 24, 24);

        // The three text views share this one params object: full width, with height sized to the
        // text.
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        titleView = new TextView(ctx);
        titleView.setText(title);
        titleView.setTextSize(32);
        titleView.setTextColor(Color.parseColor("#D4A574"));
        titleView.setGravity(android.view.Gravity.CENTER);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        lastItemView = new TextView(ctx);
        lastItemView.setText(lastItemText);
        lastItemView.setTextSize(36);
        lastItemView.setTextColor(Color.WHITE);
        lastItemView.setGravity(android.view.Gravity.CENTER);
        // Limits a long item description to two lines of height.
        lastItemView.setMaxLines(2);
        lastItemView.setTypeface(Typeface.DEFAULT_BOLD);

        totalView = new TextView(ctx);
        totalView.setText(totalText);
        totalView.setTextSize(64);
        totalView.setTextColor(Color.parseColor("#D4A574"));
        totalView.setGravity(android.view.Gravity.CENTER);
        totalView.setTypeface(Typeface.DEFAULT_BOLD);

        root.addView(titleView, wrap);

        // Fixed-height empty views separate the title, item and total: 24 and 28 pixels, since
        // LayoutParams sizes are in pixels.
        View spacer1 = new View(ctx);
        spacer1.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 24));
        root.addView(spacer1);

        root.addView(lastItemView, wrap);

        View spacer2 = new View(ctx);
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 28));
        root.addView(spacer2);

        root.addView(totalView, wrap);

        setContentView(root);
    }
}
