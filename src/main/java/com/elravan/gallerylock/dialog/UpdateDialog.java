/*
 * Shows a new-version AlertDialog whose update button calls an optional UpdateCallback, while the
 * later button only closes. The callback field is read when the button is clicked, so setting it
 * after show() still takes effect; a press before it is set only closes the dialog.
 */
package com.elravan.gallerylock.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.elravan.gallerylock.R;

/**
 * "A new version is available". Not a Dialog: show() returns this so the callback can be chained.
 */
public class UpdateDialog {

    private Context context;
    private UpdateCallback callback;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    public UpdateDialog show() {
        // The built dialog is not stored, so this object has no way to dismiss or show it again.
        new AlertDialog.Builder(context)
                .setTitle(R.string.updateTitle)
                .setMessage(R.string.updateMsg)
                .setNegativeButton(R.string.updateLater, null)
                .setPositiveButton(R.string.updateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onUpdate();
                        }
                    }
                })
                .show();
        return this;
    }

    public void setUpdateCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    public interface UpdateCallback {
        void onUpdate();
    }
}
