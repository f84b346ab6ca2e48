// Stand-in for the ad service, which is not rebuilt: it shows no ad and lets the screen run.
package com.evlerel.kuamieugene;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
