// Stand-in for SystemUI's status bar view, under Robolectric: a bar with a battery view at its right end. With no
// ART hooking here, its hooked methods run their Xposed after-hooks themselves (XposedBridge.afterHooked).
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;

public class PhoneStatusBarView extends FrameLayout {
    public PhoneStatusBarView(Context context) {
        super(context);
    }

    /** What inflating SystemUI's layout does: the children, then onFinishInflate. */
    public static PhoneStatusBarView inflate(Context context) {
        PhoneStatusBarView bar = new PhoneStatusBarView(context);
        bar.setBackgroundColor(Color.rgb(20, 20, 24));
        BatteryMeterView battery = new BatteryMeterView(context);
        battery.setBackgroundColor(Color.rgb(90, 200, 120));
        int width = Math.round(32 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
        params.rightMargin = width / 4;
        bar.addView(battery, params);
        bar.onFinishInflate();
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        after("onFinishInflate");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        after("onAttachedToWindow");
    }

    private void after(String method) {
        try {
            XposedBridge.afterHooked(PhoneStatusBarView.class.getDeclaredMethod(method), this);
        } catch (Throwable error) {
            throw new IllegalStateException(error);
        }
    }

    public static class BatteryMeterView extends View {
        public BatteryMeterView(Context context) {
            super(context);
        }
    }
}
