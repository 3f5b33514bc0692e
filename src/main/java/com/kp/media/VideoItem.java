/*
 * A media item typed as "Video" that logs its position and then lets the base class show it.
 */
package com.kp.media;

import com.android.client.SyncStateListener;
import com.android.core.FileLogger;

public class VideoItem
        extends MediaItem
{
    @Override
    protected String getTypeName()
    {
        return "Video";
    }

    @Override
    public void show(SyncStateListener listener)
    {
        FileLogger.log("show video at : " + position);
        super.show(listener);
    }
}
