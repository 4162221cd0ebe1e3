/*
 * Singleton that records whether consent gathering has run and answers the ad-eligibility
 * questions from that flag. canRequestAds returns true only after requestConsentInfo has run. Both
 * request paths call the listener synchronously with null.
 */
package util;

import android.app.Activity;
import android.content.Context;

import consent.ConsentResult;

/**
 * Gathers ad consent once per process. The consent SDK stand-in asks for no form and requires no
 * privacy options, so gathering ends at once without an error and ads may be requested after it.
 */
public class ConsentManager {
    /** Receives null when gathering or the form ended without an error. */
    public interface OnConsentListener {
        void onConsentResult(ConsentResult error);
    }

    private static ConsentManager instance;
    private boolean gathered;

    private ConsentManager() {
    }

    /**
     * The context argument is not used. synchronized stops two first calls on different threads
     * from each creating an instance.
     */
    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    public void requestConsentInfo(Activity activity, OnConsentListener listener) {
        // The flag is set before the callback, so a listener that asks canRequestAds already gets
        // true.
        gathered = true;
        listener.onConsentResult(null);
    }

    public boolean canRequestAds() {
        return gathered;
    }

    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    /** Nothing to show when no privacy options are required. */
    public void showPrivacyForm(Activity activity, OnConsentListener listener) {
        listener.onConsentResult(null);
    }
}
