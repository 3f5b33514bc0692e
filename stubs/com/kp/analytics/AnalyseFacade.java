// Stand-in for the analytics SDK (com.kp.analytics), which is not available. Nothing is sent
// anywhere: events are only written to the SDK log through FileLogger.
package com.kp.analytics;

import android.app.Activity;
import android.content.Context;

import com.android.core.FileLogger;

import org.json.JSONArray;

public class AnalyseFacade {
    private static AnalyseFacade instance;

    public static AnalyseFacade getInstance() {
        if (instance == null) {
            instance = new AnalyseFacade();
        }
        return instance;
    }

    public void init(Context context, JSONArray config) {
        FileLogger.log("analytics stand-in: init");
    }

    public void attachActivity(Activity activity) {
    }

    public void trackEvent(String category, String action, String label, int value) {
        FileLogger.log("event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
