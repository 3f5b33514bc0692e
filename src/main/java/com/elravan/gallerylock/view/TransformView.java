package com.elravan.gallerylock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A scaled image laid over the screen while an item is moved out of an album.
 */
public class TransformView extends ImageView {

    public TransformView(Context context) {
        super(context);
    }

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
