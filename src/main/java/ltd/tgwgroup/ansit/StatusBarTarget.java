/*
 * Decides whether a point falls on the battery area of the status bar window. hit first requires a
 * visible status bar window root on the default display, then clips the root's on-screen visible
 * rectangle to the system status bar height. It then searches the view tree for a battery view and
 * widens its bounds, or falls back to a strip at the right edge.
 */
package ltd.tgwgroup.ansit;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

final class StatusBarTarget {
    static boolean isStatusBarWindow(View root) {
        if (root != root.getRootView()) return false;
        var params = root.getLayoutParams();
        if (!(params instanceof WindowManager.LayoutParams window)
                || window.type != WindowManager.LayoutParams.TYPE_STATUS_BAR) return false;
        Display display = root.getDisplay();
        return display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY;
    }

    static boolean hit(View root, float x, float y) {
        if (!isStatusBarWindow(root) || !root.isShown() || root.getAlpha() <= 0f
                || !Float.isFinite(x) || !Float.isFinite(y)) return false;

        Rect screenBounds = new Rect();
        if (!root.getGlobalVisibleRect(screenBounds)) return false;
        // Looks up the framework dimension by name; an id of 0 means it is absent, and 24dp is
        // used instead.
        int resourceId = root.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusHeight = resourceId == 0 ? dp(root, 24) : root.getResources().getDimensionPixelSize(resourceId);
        // Only rows above the status bar height count, even when the window itself is taller.
        screenBounds.bottom = Math.min(screenBounds.bottom, statusHeight);
        if (screenBounds.isEmpty()) return false;

        // Fall back to the right third (at most 72dp) when no battery view is found.
        Rect target = batteryBounds(root, screenBounds);
        if (target == null) {
            target = new Rect(screenBounds);
            // Example: width 1080 at density 3 gives a third of 360, but 72dp is 216, so the
            // target is the rightmost 216px; max(1, ...) keeps the width nonzero.
            target.left = target.right - Math.min(dp(root, 72), Math.max(1, target.width() / 3));
        } else {
            // A negative inset widens the battery rect by 18dp on each side; the intersect then
            // clips it back to the bar.
            target.inset(-dp(root, 18), 0);
            target.intersect(screenBounds);
        }
        return x >= target.left && x < target.right && y >= target.top && y < target.bottom;
    }

    /**
     * Depth-first in child order; a hidden or transparent view skips its whole subtree, and a
     * battery view outside the bar lets the search continue into its children.
     */
    private static Rect batteryBounds(View view, Rect statusBar) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) return null;
        if (isBattery(view)) {
            Rect bounds = new Rect();
            if (view.getGlobalVisibleRect(bounds) && bounds.intersect(statusBar)) return bounds;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                Rect result = batteryBounds(group.getChildAt(i), statusBar);
                if (result != null) return result;
            }
        }
        return null;
    }

    private static boolean isBattery(View view) {
        if (view.getId() != View.NO_ID) {
            try {
                String name = view.getResources().getResourceEntryName(view.getId());
                if (name.equals("battery") || name.equals("battery_view")
                        || name.equals("battery_meter") || name.equals("battery_meter_view")) return true;
            } catch (Resources.NotFoundException ignored) {}
        }
        for (Class<?> type = view.getClass(); type != null && type != View.class; type = type.getSuperclass()) {
            String name = type.getSimpleName();
            if (name.endsWith("BatteryMeterView") || name.endsWith("BatteryView")) return true;
        }
        return false;
    }

    private static int dp(View view, int value) {
        return Math.max(1, Math.round(value * view.getResources().getDisplayMetrics().density));
    }

    private StatusBarTarget() {}
}
