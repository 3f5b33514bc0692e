package com.elravan.gallerylock.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.FileItem;

/**
 * After an import, asks whether the original files should be deleted. The callback gets true for
 * "delete" and false for "keep" (or when the question is cancelled).
 */
public class ItemDeleter {

    private Context context;

    public ItemDeleter(Context context) {
        this.context = context;
    }

    /**
     * item is the first of the imported files; the caller deletes the whole selection on true.
     */
    public void ask(FileItem item, final DeleteCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.deleteOriginTitle)
                .setMessage(R.string.deleteOriginMsg)
                .setNegativeButton(R.string.deleteOriginNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false);
                    }
                })
                .setPositiveButton(R.string.deleteOriginYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onResult(false);
                    }
                })
                .show();
    }

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }
}
