package com.priverio.dalailmerdu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the
 * ad layout empty and hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(LinearLayout.GONE);
        }
    }

    public static void refresh() {
    }
}
