/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It reaches no ad server:
 * initialize does nothing and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
