// Stand-in for the ad network SDK's ad item base class (com.kp.media.MediaItem), which is not
// available. show() never shows an ad and answers its listener at once with "no ad".
package com.kp.media;

import com.android.client.SyncStateListener;
import com.android.core.FileLogger;

public class MediaItem {
    protected int position;

    protected String getTypeName() {
        return "Media";
    }

    public void show(SyncStateListener listener) {
        FileLogger.log("media stand-in: no " + getTypeName() + " ad at " + position);
        if (listener != null) {
            listener.onSyncFailed();
        }
    }
}
