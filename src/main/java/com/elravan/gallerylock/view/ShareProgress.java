/*
 * A horizontal-style ProgressBar with wrappers for setting the maximum and returning to zero;
 * callers advance it with setProgress.
 */
package com.elravan.gallerylock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The import bar of ShareActivity: one step per shared file.
 */
public class ShareProgress extends ProgressBar {

    public ShareProgress(Context context) {
        this(context, null);
    }

    public ShareProgress(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setMaxProgress(int max) {
        setMax(max);
    }

    /**
     * Leaves the maximum unchanged.
     */
    public void reset() {
        setProgress(0);
    }
}
