package ltd.tgwgroup.ansit;

import android.view.HapticFeedbackConstants;
import android.view.View;

final class HoldFeedback {
    /** The feel of a confirmed hold: a long-press haptic on the status bar. */
    static void signal(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private HoldFeedback() {}
}
