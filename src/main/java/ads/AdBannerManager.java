/*
 * Adds one i_2 view to the container found by ResourceIds.resourceId and hides that container; the
 * listener's k override makes it visible again. load must run before the other methods. destroy
 * removes the view and clears adView, and pause and resume do nothing.
 */
package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import Z0.d_2;
import Z0.g_2;
import Z0.h_2;
import Z0.i_2;
import app.res.ResourceIds;
import app.stock.AppConstants;

/**
 * Puts one banner into the screen's ad container, the view with id ResourceIds.resourceId. The
 * container shows once the banner reports it has loaded.
 */
public class AdBannerManager {
    private final Activity activity;
    private ViewGroup container;
    private i_2 adView;

    public AdBannerManager(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        container = activity.findViewById(ResourceIds.resourceId);
        adView = new i_2(activity);
        adView.setAdUnitId(AppConstants.bannerAdUnitId);
        adView.setAdSize(h_2.o);
        container.addView(adView);
        // The container is hidden after the view is added, so it takes no space until the callback
        // fires.
        container.setVisibility(View.GONE);
        adView.setAdListener(new d_2() {
            @Override
            public void k() {
                // Once destroy has cleared adView, a late callback leaves the container hidden.
                if (adView != null) {
                    container.setVisibility(View.VISIBLE);
                }
            }
        });
        adView.b(new g_2.a_2().g());
    }

    // The stand-in banner never refreshes, so there is nothing to pause or resume.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        if (adView != null) {
            container.removeView(adView);
            adView = null;
        }
    }
}
