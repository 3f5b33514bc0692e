/*
 * Feeds a ViewPager with full-screen pages for media items: a downsampled image, an animated gif,
 * or a video thumbnail with a play button that opens VideoActivity. For items marked as ads, the
 * page wraps a shared primaryView instead. Each page object is the page's root view, which
 * isViewFromObject and destroyItem rely on. notifyDataSetChanged arms a counter that makes the
 * next getItemPosition calls report POSITION_NONE, so the pager rebuilds its pages after the list
 * changes. Taps on a media page go to PageClickListener.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.vault.ImageLoader;
import com.elravan.gallerylock.videoplay.VideoActivity;
import com.elravan.gallerylock.view.GifView;

import java.util.ArrayList;

public class PreviewAdapter extends PagerAdapter {

    public ArrayList<MediaItem> items;

    private int minSide;
    /**
     * Number of upcoming getItemPosition calls that still answer POSITION_NONE.
     */
    private int pendingRemovals = 0;
    private int sampleSize = 8;

    public PreviewAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置数据源
     */
    public void setItems(ArrayList<MediaItem> items) {
        // Sets the list without a refresh, for use before the pager first asks for pages.
        this.items = items;
    }

    public void updateItems(ArrayList<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Example: with 6 items, the next 6 getItemPosition calls return POSITION_NONE, so those
        // pages are destroyed and built again from the current list.
        this.pendingRemovals = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        if (pendingRemovals > 0) {
            pendingRemovals--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            // The object is the view added in instantiateItem, so removing it detaches the page.
            container.removeView((View) object);
        }
    }

    View primaryView = null;

    public void setPrimaryView(View view) {
        this.primaryView = view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final MediaItem item = items.get(position);
        if (item.isAd) {
            if (primaryView != null) {
                // The shared ad view may still sit in a page built earlier; its parent is emptied
                // first because a view can have only one parent.
                if (primaryView.getParent() != null) {
                    ((ViewGroup) primaryView.getParent()).removeAllViews();
                }
                LinearLayout layout = new LinearLayout(context);
                layout.setGravity(Gravity.CENTER);
                layout.addView(primaryView);
                container.addView(layout);
                return layout;
            }

            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_detail, null);
        ImageView imageView = view.findViewById(R.id.imageView);
        GifView gifView = view.findViewById(R.id.gifView);
        ImageView playImage = view.findViewById(R.id.playBtn);
        if (TextUtils.equals(item.type, "video")) {
            ImageLoader.loadVideoThumbnail(context, item.encryptPath, imageView);
            playImage.setVisibility(View.VISIBLE);
            playImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    // The player receives the encrypted vault path under the "video_path" extra.
                    intent.putExtra("video_path", item.encryptPath);
                    context.startActivity(intent);
                }
            });
        } else if (TextUtils.equals(item.type, "gif")) {
            gifView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            gifView.setGifPath(item.encryptPath);
        } else {
            gifView.setVisibility(View.GONE);
            playImage.setVisibility(View.GONE);
            minSide = item.width <= item.height ? item.width : item.height;
            sampleSize = ImageUtils.calculateSampleSize(minSide);
            // Example: with sampleSize 4, a 4000 by 3000 picture is requested at 1000 by 750.
            ImageLoader.loadResizedImage(context, item.encryptPath, R.mipmap.big_placeholder, imageView, item.width / sampleSize, item.height / sampleSize);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onPageClick();
                }
            }
        });
        container.addView(view);
        return view;
    }

    /**
     * Used to inflate pages, load images and start VideoActivity; set in the constructor.
     */
    public Context context;

    public PageClickListener clickListener = null;

    public void setClickListener(PageClickListener listener) {
        this.clickListener = listener;
    }

    public interface PageClickListener {
        void onPageClick();
    }
}
