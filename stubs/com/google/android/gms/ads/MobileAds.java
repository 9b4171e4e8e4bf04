// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the ad service is not
// rebuilt, so initialising it does nothing and no ads load.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
