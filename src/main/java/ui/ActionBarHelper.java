/*
 * Installs an insets listener on a screen's root view that adds the system-bar sizes to the view's
 * original padding, then asks for an insets pass so the padding applies straight away.
 */
package ui;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Keeps a screen's content clear of the system bars, which edge-to-edge windows draw over. */
public class ActionBarHelper {
    /** Pads the view rootId by the system bar insets on top of its own padding. */
    public static void setup(Activity activity, int rootId) {
        View root = activity.findViewById(rootId);
        // The original padding is captured once, so repeated insets passes never accumulate. For
        // example, top 8 with a 24 bar always gives 32, never 56.
        final int left = root.getPaddingLeft(), top = root.getPaddingTop();
        final int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // WindowInsets.Type and getInsets(int) need API level 30 or later.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Requests an immediate insets pass instead of waiting for the next layout.
        root.requestApplyInsets();
    }
}
