/*
 * Wraps an AlertDialog with a later button and a rate button and forwards each to an optional
 * PraiseListener. Every handler reads the listener field only when it fires, so a listener set
 * after prepare still gets the events. Rate calls onPraiseChanged(true) and then onPraise. A
 * button press also closes the dialog, so the listener sees the button event first and onDismiss
 * afterwards.
 */
package com.elravan.gallerylock.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.elravan.gallerylock.R;

/**
 * "Rate us". prepare() builds and shows the dialog; the listener is set right after, so it is
 * read when a button is pressed.
 */
public class PraiseDialog {

    private Context context;
    /**
     * Null until setPraiseListener is called; every handler checks it, so with no listener the
     * dialog simply closes.
     */
    private PraiseListener listener;

    public PraiseDialog(Context context) {
        this.context = context;
    }

    public PraiseDialog prepare() {
        // The built dialog is not kept, so this object cannot dismiss or show it again later.
        new AlertDialog.Builder(context)
                .setTitle(R.string.praiseTitle)
                .setMessage(R.string.praiseMsg)
                .setNegativeButton(R.string.praiseLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setPositiveButton(R.string.praiseRate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPraiseChanged(true);
                            listener.onPraise();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Also fires when the dialog is cancelled with back, which calls neither
                        // button callback, so onDismiss is then the only event the listener gets.
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                })
                .show();
        return this;
    }

    public PraiseDialog setPraiseListener(PraiseListener listener) {
        this.listener = listener;
        return this;
    }

    public interface PraiseListener {
        void onPraise();

        void onPraiseChanged(boolean isPraise);

        void onCancel();

        void onDismiss();
    }
}
