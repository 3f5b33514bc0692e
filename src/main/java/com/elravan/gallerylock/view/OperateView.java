package com.elravan.gallerylock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.elravan.gallerylock.R;

/**
 * The floating row of round buttons (gallery, camera and, on the main screen, add album),
 * inflated from layout_operate.
 */
public class OperateView extends LinearLayout implements View.OnClickListener {

    private View galleryButton;
    private View cameraButton;
    private View addAlbumButton;
    private boolean showAddAlbum = false;
    private OperateListener listener = null;

    public OperateView(Context context) {
        super(context);
    }

    public OperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        galleryButton = findViewById(R.id.operateGallery);
        cameraButton = findViewById(R.id.operateCamera);
        addAlbumButton = findViewById(R.id.operateAddAlbum);
        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        addAlbumButton.setOnClickListener(this);
        refresh();
    }

    public void setOnButtonClickEventListener(OperateListener listener) {
        this.listener = listener;
    }

    /**
     * The add-album button is shown only where albums can be created (the main screen).
     */
    public void setIsShouldShowAddAlbum(boolean show) {
        this.showAddAlbum = show;
        refresh();
    }

    /**
     * Applies the add-album flag to its button again.
     */
    public void refresh() {
        if (addAlbumButton != null) {
            addAlbumButton.setVisibility(showAddAlbum ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Slides and fades the buttons in; the view is VISIBLE from the start.
     */
    public void show(int duration) {
        setVisibility(View.VISIBLE);
        startAnimation(createAnimation(false, duration));
    }

    /**
     * Slides and fades the buttons out. The view is GONE at once, so getVisibility() tells the
     * final state; the parent keeps drawing the animation of its disappearing child until it ends.
     */
    public void hide(int duration) {
        startAnimation(createAnimation(true, duration));
        setVisibility(View.GONE);
    }

    private Animation createAnimation(boolean out, int duration) {
        float distance = getHeight() - galleryButton.getTop();
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(out ? new AlphaAnimation(1f, 0f) : new AlphaAnimation(0f, 1f));
        set.addAnimation(out ? new TranslateAnimation(0, 0, 0, distance)
                : new TranslateAnimation(0, 0, distance, 0));
        set.setDuration(duration);
        return set;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == galleryButton) {
            listener.onGalleryClick();
        } else if (v == cameraButton) {
            listener.onCameraClick();
        } else if (v == addAlbumButton) {
            listener.onAddAlbumClick();
        }
    }

    public interface OperateListener {
        void onGalleryClick();

        void onCameraClick();

        /**
         * The add-album button.
         */
        void onAddAlbumClick();
    }
}
