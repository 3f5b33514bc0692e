package com.elravan.gallerylock.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elravan.gallerylock.R;

/**
 * Short toasts that may be asked for from any thread; they are always shown on the main thread.
 */
public class Toaster {

    public static void show(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the message, or the import-finished text when it is null.
     */
    public static void showImportDone(Context context, String message) {
        show(context, message == null ? context.getString(R.string.ImportSuccessfully) : message);
    }
}
