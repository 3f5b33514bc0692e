// Stand-in for the redeem-code check, which a licence server answers. That server is not
// available, so every code is refused and nothing is stored.
package com.elravan.gallerylock.tool.redeem;

import android.content.Context;

public class RedeemCodeHelper {

    /**
     * Always false: no code is accepted without the licence server.
     */
    public static boolean redeem(Context context, String code) {
        return false;
    }
}
