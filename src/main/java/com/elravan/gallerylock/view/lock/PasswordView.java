/*
 * Builds a PIN pad entirely in code: a title, a row of dots showing how many digits are entered,
 * and a keypad of round keys in four rows of three. Every key press goes through onClick, which
 * edits the shared input buffer and then calls updateDots to repaint the dots from the buffer's
 * length. When the fourth digit arrives, the buffer is copied, emptied and repainted, and only
 * then is the copy passed to the listener, if one was given.
 */
package com.elravan.gallerylock.view.lock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.R;

/**
 * A 4-dot display over a 0-9 keypad with a delete key. The fourth digit hands the password to the
 * listener and clears the entry.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener {

    /**
     * Sets both the number of dots and the length at which onClick hands over the entry, so
     * changing it changes how many digits a password has.
     */
    private static final int PASSWORD_LENGTH = 4;

    private static final int COLOR_BACKGROUND = 0xFF263238;
    private static final int COLOR_DOT_EMPTY = 0x66FFFFFF;

    /**
     * Digits entered so far. It never exceeds PASSWORD_LENGTH, because onClick empties it as soon
     * as it reaches that length.
     */
    private final StringBuilder input = new StringBuilder();
    /**
     * Filled once in build. updateDots indexes every slot, so build must run before any repaint.
     */
    private final View[] dots = new View[PASSWORD_LENGTH];
    /**
     * The last key created. onClick tells deletion apart from digit entry by comparing the clicked
     * view with this reference.
     */
    private View deleteKey;
    private PasswordInputCallbacks.OnPasswordInputListener listener;

    public PasswordView(Context context) {
        this(context, (AttributeSet) null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor runs build here, because the other two delegate to this one.
        build();
    }

    /**
     * The listener is set after build, so build must never call it. The other constructors leave
     * it null, and completed entries are then discarded.
     */
    public PasswordView(Context context, PasswordInputCallbacks.OnPasswordInputListener listener) {
        this(context, (AttributeSet) null);
        this.listener = listener;
    }

    /**
     * Adds this view to the container, filling it.
     */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void build() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(COLOR_BACKGROUND);
        setClickable(true);

        TextView title = new TextView(getContext());
        title.setText(R.string.enterPwd);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout dotRow = new LinearLayout(getContext());
        dotRow.setGravity(Gravity.CENTER);
        int dotSize = dp(14);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            dots[i] = new View(getContext());
            LayoutParams lp = new LayoutParams(dotSize, dotSize);
            lp.leftMargin = lp.rightMargin = dp(10);
            dotRow.addView(dots[i], lp);
        }
        LayoutParams rowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(24);
        rowLp.bottomMargin = dp(32);
        addView(dotRow, rowLp);

        // Twelve labels, three per row, give the rows 1-3, 4-6 and 7-9, and a last row of blank, 0
        // and the delete label from resources.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0",
                getResources().getString(R.string.view_key_delete)};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at indexes 0, 3, 6 and 9, so row is never null when a key is added.
            if (i % 3 == 0) {
                row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER);
                addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // The null label becomes a plain View with no click listener, a spacer that keeps 0 in
            // the middle column. Only the last key gets the small text size.
            View key = keys[i] == null ? new View(getContext()) : createKey(keys[i], i == keys.length - 1);
            if (i == keys.length - 1) {
                deleteKey = key;
            }
            LayoutParams lp = new LayoutParams(dp(72), dp(72));
            lp.setMargins(dp(10), dp(8), dp(10), dp(8));
            row.addView(key, lp);
        }
        updateDots();
    }

    private TextView createKey(String text, boolean small) {
        TextView key = new TextView(getContext());
        key.setText(text);
        key.setTextColor(Color.WHITE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 14 : 28);
        key.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0x1AFFFFFF);
        background.setStroke(dp(1), 0x66FFFFFF);
        key.setBackgroundDrawable(background);
        // Only keys built here get this listener, which is why onClick can cast any clicked view
        // to TextView.
        key.setOnClickListener(this);
        return key;
    }

    @Override
    public void onClick(View v) {
        if (v == deleteKey) {
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
            }
            updateDots();
            return;
        }
        // Appends the key's one-digit label. The delete key was handled above, and the spacer
        // never calls onClick.
        input.append(((TextView) v).getText());
        if (input.length() == PASSWORD_LENGTH) {
            String password = input.toString();
            // The entry is cleared and the dots repainted before the listener runs, so the dots
            // already show empty while the listener handles the password.
            input.setLength(0);
            updateDots();
            if (listener != null) {
                listener.onPasswordInput(password);
            }
        } else {
            updateDots();
        }
    }

    private void updateDots() {
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // Dots whose index is below the entry length are filled. With 2 digits entered, dots 0
            // and 1 are white and dots 2 and 3 use the empty colour.
            dot.setColor(i < input.length() ? Color.WHITE : COLOR_DOT_EMPTY);
            dots[i].setBackgroundDrawable(dot);
        }
    }

    /**
     * Converts density-independent units to whole pixels by rounding. With density 1.5, dp(14) is
     * 21 and dp(10) is 15.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
