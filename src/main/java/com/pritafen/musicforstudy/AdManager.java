/*
 * Static entry points for the screens' ad slot; the private constructor blocks instances, and
 * loadAd and refresh both return without touching their arguments.
 */
package com.pritafen.musicforstudy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills the screens' content ad slot (R.id.contentAdLayout): no ad
 * service can be had here, so it shows no ad and leaves the slot empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
