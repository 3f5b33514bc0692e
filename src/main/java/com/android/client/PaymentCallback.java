/*
 * Logs a fixed message each time it is told that payment is valid.
 */
package com.android.client;

import com.android.core.FileLogger;

public class PaymentCallback {

    public void onPaymentValid() {
        FileLogger.log("onPaymentSystemValid");
    }
}
