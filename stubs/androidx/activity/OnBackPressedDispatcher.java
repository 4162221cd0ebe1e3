// Stand-in for androidx.activity.OnBackPressedDispatcher (AndroidX is not available here): back
// goes to the last added enabled callback, or to the fallback when none is enabled.
package androidx.activity;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The owner is the activity the dispatcher belongs to; callbacks live as long as it does. */
    public void addCallback(Object owner, OnBackPressedCallback callback) {
        // The owner is ignored, so callbacks are never removed, unlike AndroidX, which removes
        // them when the owner is destroyed.
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
