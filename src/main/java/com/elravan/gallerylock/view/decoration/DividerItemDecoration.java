/*
 * getItemOffsets reserves space after each item but the last, and onDraw, which runs before the
 * items are drawn, paints the drawable into that space. Both decide through hasDivider, so
 * reserved space and painted dividers always match. The constructor's orientation puts the gap on
 * the right, sized by the drawable's intrinsic width, or at the bottom, sized by its intrinsic
 * height; any value other than HORIZONTAL_LIST is treated as vertical.
 */
package com.elravan.gallerylock.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable between the items of a list: between rows for VERTICAL_LIST, between
 * columns for HORIZONTAL_LIST. No divider follows the last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A vertical list: dividers between rows, as tall as the drawable's intrinsic height.
     */
    public static final int VERTICAL_LIST = 0;
    /**
     * A horizontal list: dividers between columns, as wide as the drawable's intrinsic width.
     */
    public static final int HORIZONTAL_LIST = 1;

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation, int drawableRes) {
        this.orientation = orientation;
        // The drawable's intrinsic size along the orientation is the gap size, so it needs that
        // size set.
        this.divider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only attached children are visited, so dividers are painted just for items on screen.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == HORIZONTAL_LIST) {
                // Starts after the child's right margin and follows its translation, so the
                // divider moves with items while they animate; it spans the parent's height inside
                // padding.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            } else {
                // Placed below the child's bottom margin and shifted with its vertical
                // translation, spanning the parent's width inside padding.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent, state)) {
            // The last item, and any view without an adapter position, get no extra space.
            outRect.set(0, 0, 0, 0);
        } else if (orientation == HORIZONTAL_LIST) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    private boolean hasDivider(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        // NO_POSITION covers views being removed or not yet bound; with 5 items, positions 0 to 3
        // get a divider and 4 does not.
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }
}
