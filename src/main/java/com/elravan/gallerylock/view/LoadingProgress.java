package com.elravan.gallerylock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The splash screen's loading bar: indeterminate (animating while attached) until stop(), which
 * leaves it full.
 */
public class LoadingProgress extends ProgressBar {

    public LoadingProgress(Context context) {
        this(context, null);
    }

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }

    public void stop() {
        setIndeterminate(false);
        setProgress(getMax());
    }
}
