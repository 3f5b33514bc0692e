/*
 * Sends each message to logcat and to a 64-slot memory buffer. Once the buffer fills, flush takes
 * a snapshot and a new thread appends those lines to the "log" file in the app's external files
 * directory. configure sets the on/off switch and deletes that file. A flush needs SdkCore's app
 * context to be set.
 */
package com.android.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class FileLogger {
    private static boolean enabled = true;
    /**
     * Fixed at 64 slots; bufferIndex is the next free slot and also the count of pending lines.
     */
    private static String[] buffer = new String[64];
    private static char bufferIndex;

    public static void configure(Context context, boolean enable) {
        enabled = enable;
        //clear logs
        new File(context.getExternalFilesDir("") + "/log").delete();
    }

    public static void log(String s) {
        if (enabled) {
            Log.e("SdkLog", s);
            append(s);
        }
    }

    private static void append(String s) {
        buffer[bufferIndex] = s;
        bufferIndex++;
        // Filling slot 63 raises the index to 64 and triggers a flush, which resets it to 0, so
        // the index never reaches past the array.
        if (bufferIndex >= 64) {
            flush();
        }

    }

    public static void flush() {
        if (bufferIndex == 0) {
            return;
        }

        // The pending lines are copied, so the background writer works on a snapshot while new
        // messages overwrite the buffer from slot 0.
        final String[] pending = new String[bufferIndex];
        System.arraycopy(buffer, 0, pending, 0, pending.length);
        bufferIndex = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Opened in append mode so each flushed batch adds to the file; closed on failure too.
                try (FileWriter sdCardWriter = new FileWriter(SdkCore.getAppContext().getExternalFilesDir("") + "/log", true)) {

                    for (int i = 0; i < pending.length; i++) {
                        sdCardWriter.write(pending[i]);
                        sdCardWriter.append('\n');
                    }


                    sdCardWriter.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public static boolean isEnabled() {
        return enabled;
    }

}
