/*
 * Builds the card in code and adds it at the end of the given container while the stored flag is
 * unset. The text takes all spare width and the close label sits at its right. Only the close
 * click writes the flag, so a card never closed comes back on each show call, and two calls before
 * closing add two cards.
 */
package com.elravan.gallerylock.tool;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.util.ImageUtils;

/**
 * A one-time card on the main screen pointing at the gallery and camera buttons. Closing it stores
 * "guide_shown", after which it is never added again.
 */
public class GuideCardHelper {

    public static void show(final Activity activity, final LinearLayout container) {
        // The false default covers a first launch, when nothing is stored yet.
        if ((Boolean) ImageUtils.getParam(activity, "guide_shown", false)) {
            return;
        }
        int padding = DisplayUtils.dpToPx(activity, 12);
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(activity);
        text.setText(R.string.guideCardText);
        text.setTextColor(Color.parseColor("#212121"));
        card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView close = new TextView(activity);
        close.setText(R.string.guideCardClose);
        close.setTextColor(Color.parseColor("#1E88E5"));
        close.setPadding(padding, 0, 0, 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.setParam(activity, "guide_shown", true);
                // Removes only the card captured here, so a second card added by another show call
                // stays until that screen is rebuilt.
                container.removeView(card);
            }
        });
        card.addView(close);

        container.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
