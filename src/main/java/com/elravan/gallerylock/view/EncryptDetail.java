package com.elravan.gallerylock.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.adapter.PreviewAdapter;
import com.elravan.gallerylock.model.MediaItem;

import java.util.ArrayList;

/**
 * Full-screen pager over the vault items of an album (layout_viewpager), with a back button and
 * a bottom bar (move, delete, unlock, share) that acts on the page shown.
 */
public class EncryptDetail extends FrameLayout implements View.OnClickListener {

    private ViewPager viewPager;
    private PreviewAdapter adapter;
    private DetailListener listener = null;

    public EncryptDetail(Context context) {
        super(context);
    }

    public EncryptDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = findViewById(R.id.detailPager);
        findViewById(R.id.detailBack).setOnClickListener(this);
        findViewById(R.id.detailMove).setOnClickListener(this);
        findViewById(R.id.detailDelete).setOnClickListener(this);
        findViewById(R.id.detailUnlock).setOnClickListener(this);
        findViewById(R.id.detailShare).setOnClickListener(this);
    }

    public void setAdapterData(ArrayList<MediaItem> items) {
        adapter = new PreviewAdapter(getContext());
        adapter.setItems(items);
        viewPager.setAdapter(adapter);
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
    }

    public void setOnDetailOperateEventCallBack(DetailListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a changed item list; the pager rebuilds its pages.
     */
    public void refresh(ArrayList<MediaItem> items) {
        adapter.updateItems(items);
    }

    /**
     * Drops the pages (called once the view is taken off the screen).
     */
    public void close() {
        viewPager.setAdapter(null);
    }

    /**
     * Drops the pages and the callback (the activity is going away).
     */
    public void release() {
        close();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        int position = viewPager.getCurrentItem();
        int id = v.getId();
        if (id == R.id.detailBack) {
            listener.onBack();
        } else if (id == R.id.detailMove) {
            listener.onMove(position);
        } else if (id == R.id.detailDelete) {
            listener.onDelete(position);
        } else if (id == R.id.detailUnlock) {
            listener.onUnlock(position);
        } else if (id == R.id.detailShare) {
            listener.onShare(position);
        }
    }

    public interface DetailListener {
        void onMove(int position);

        void onDelete(int position);

        void onUnlock(int position);

        void onShare(int position);

        void onBack();
    }
}
