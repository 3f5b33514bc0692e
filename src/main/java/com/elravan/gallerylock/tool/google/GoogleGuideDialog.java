package com.elravan.gallerylock.tool.google;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.elravan.gallerylock.R;

/**
 * Explains that a Google sign-in lets a forgotten password be recovered (long press on %). The
 * caller sets R.layout.layout_google_guide; its OK button closes the dialog.
 */
public class GoogleGuideDialog extends Dialog {

    public GoogleGuideDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        findViewById(R.id.googleGuideOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
