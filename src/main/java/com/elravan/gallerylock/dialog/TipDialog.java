/*
 * Shows a trial-ended AlertDialog whose confirm button calls an optional OnConfirmListener, while
 * cancel has no listener and only closes. The confirm handler reads the field when clicked, so
 * show().setOnConfirmListener(...) still takes effect even though the dialog is already visible.
 */
package com.elravan.gallerylock.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.elravan.gallerylock.R;

/**
 * "Trial over, go premium?". Not a Dialog: show() returns this so the listener can be chained.
 */
public class TipDialog {

    private Context context;
    private OnConfirmListener listener;

    public TipDialog(Context context) {
        this.context = context;
    }

    public TipDialog show() {
        // The built dialog is not kept, so this object cannot dismiss it later.
        new AlertDialog.Builder(context)
                .setTitle(R.string.tipTitle)
                .setMessage(R.string.tipMsg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tipConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .show();
        return this;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
