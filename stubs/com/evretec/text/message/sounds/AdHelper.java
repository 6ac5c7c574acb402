// Stand-in for the ad service, which is not rebuilt here: it shows no ads and keeps the ad space
// out of the layout.
package com.evretec.text.message.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /**
     * There is no ad to show, so the space for it is hidden.
     */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onRestart() {
    }
}
