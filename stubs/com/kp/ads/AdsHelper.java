// Stand-in for the ad network SDK's helper (com.kp.ads), which is not available. It does nothing.
package com.kp.ads;

import android.content.Context;

public class AdsHelper {

    public static void init(Context context) {
    }
}
