package com.norberex.dev.alldj.slowremix.Song;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The screens' calls run, and the space kept for the
 * ad is hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Where the ad service would put an ad into the layout, this hides the layout. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The ad service would refresh its ads here; there are none. */
    public static void onActivityRestart() {
    }
}
