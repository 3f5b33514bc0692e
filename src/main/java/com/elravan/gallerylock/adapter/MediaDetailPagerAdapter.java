/*
 * Builds one detail page per FileItem for a ViewPager, choosing among three presentations: a video
 * thumbnail with a play button that starts playback, an animated GIF view, or a still image
 * decoded at a reduced size. Each page is inflated from a shared layout and added to the
 * container, and destroyItem removes it again.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.vault.ImageLoader;
import com.elravan.gallerylock.view.GifView;

import java.util.ArrayList;

public class MediaDetailPagerAdapter extends PagerAdapter {

	public Context context;

	public ArrayList<FileItem> items;

	/**
	 * minSide and sampleSize are recalculated for each still image and only read within that same
	 * instantiateItem call.
	 */
	private int minSide;

	private int sampleSize = 8; // default sample 1 / 8

	public MediaDetailPagerAdapter(Context context,ArrayList<FileItem> items){
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items == null ?0:items.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final FileItem item = items.get(position);
		// Inflated without a parent because the page is attached to the container by addView
		// further down.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_item_detail, null);
		final ImageView imageView = view.findViewById(R.id.imageView);
		final GifView gifView = view.findViewById(R.id.gifView);
		ImageView playButton = view.findViewById(R.id.playBtn);
		if(item.isVideo){
			ImageLoader.loadVideoThumbnail(context,item.path,imageView);
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageUtils.playVideo(context,item.path);
                }
            });

		}else if(item.isGif){//gif

			  gifView.setVisibility(View.VISIBLE);
			  imageView.setVisibility(View.GONE);
			  gifView.setGifPath(item.path);

		}else { //图片

			gifView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);

			// The shorter side sets the divisor, which then shrinks both sides; a 4000 by 3000
			// photo with a divisor of 4 would load at 1000 by 750.
			minSide = item.width <= item.height ? item.width : item.height;
			sampleSize = ImageUtils.calculateSampleSize(minSide);

			ImageLoader.loadScaledImage(context,item.path,imageView,item.width/sampleSize,
					item.height/sampleSize);
		}
		container.addView(view);
		
		return view;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	

}
