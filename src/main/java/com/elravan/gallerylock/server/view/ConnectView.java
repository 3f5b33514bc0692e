package com.elravan.gallerylock.server.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravan.gallerylock.R;

/**
 * The Wi-Fi transfer state: a coloured disc with the state word on it (grey "Stopped", amber
 * "Starting…" with a pulse while the server starts, green "Running"). The state word is also the
 * content description.
 */
public class ConnectView extends FrameLayout {

    private static final int COLOR_STOPPED = 0xFF9E9E9E;
    private static final int COLOR_STARTING = 0xFFFFB300;
    private static final int COLOR_RUNNING = 0xFF43A047;
    private static final int DISC_SIZE_DP = 120;
    private static final int PULSE_SIZE_DP = 170;

    private final View pulseView;
    private final View circleView;
    private final TextView stateText;
    private ObjectAnimator pulseAnimator;

    public ConnectView(Context context) {
        this(context, null);
    }

    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pulse ring grows from the disc's size to its own, so it stays inside this view.
        pulseView = new View(context);
        addView(pulseView, new LayoutParams(dp(PULSE_SIZE_DP), dp(PULSE_SIZE_DP), Gravity.CENTER));

        circleView = new View(context);
        addView(circleView, new LayoutParams(dp(DISC_SIZE_DP), dp(DISC_SIZE_DP), Gravity.CENTER));

        stateText = new TextView(context);
        stateText.setTextColor(Color.WHITE);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        stateText.setGravity(Gravity.CENTER);
        addView(stateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        showStopped();
    }

    public void showStopped() {
        setState(R.string.view_state_stopped, COLOR_STOPPED);
    }

    public void showRunning() {
        setState(R.string.view_state_running, COLOR_RUNNING);
    }

    /**
     * The server is starting: amber, with a ring pulsing out of the disc until the next state.
     */
    public void startAnimation() {
        setState(R.string.view_state_starting, COLOR_STARTING);
        float start = (float) DISC_SIZE_DP / PULSE_SIZE_DP;
        pulseView.setVisibility(View.VISIBLE);
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, start, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, start, 1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.6f, 0f));
        pulseAnimator.setDuration(1000);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    /**
     * Stops the animation (the screen is going away).
     */
    public void release() {
        stopPulse();
    }

    private void setState(int textRes, int color) {
        stopPulse();
        String text = getResources().getString(textRes);
        stateText.setText(text);
        setContentDescription(text);
        circleView.setBackgroundDrawable(oval(color));
        pulseView.setBackgroundDrawable(oval(color));
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulseView.setVisibility(View.INVISIBLE);
        pulseView.setScaleX(1f);
        pulseView.setScaleY(1f);
        pulseView.setAlpha(1f);
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
