package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravan.gallerylock.R;

/**
 * A counter dialog (bar plus "3/10" text) for importing recovered files. The caller shows it
 * before setting R.layout.progress_dialog, so the views are found lazily.
 */
public class ProgressDialog3 extends Dialog {

    public ProgressDialog3(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setMax(int max) {
        ((ProgressBar) findViewById(R.id.progressDialogBar)).setMax(max);
    }

    public void setProgress(int progress) {
        ((ProgressBar) findViewById(R.id.progressDialogBar)).setProgress(progress);
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.progressDialogText)).setText(text);
    }
}
