/*
 * Feeds a ViewPager with one ImageView per gallery item, each decoded at a reduced size derived
 * from the screen. The constructor fixes the screen size and divisor once, instantiateItem reads
 * them for every page, and returning POSITION_NONE makes the pager drop and rebuild all pages
 * after notifyDataSetChanged.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.model.GalleryItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

	private ArrayList<GalleryItem> items;

	private Context context;

	private int screenWidth;

	private int screenHeight;

	private int sampleSize = 8; // default 1/8

	public ImagePagerAdapter(Context context, ArrayList<GalleryItem> items) {
		this.context = context;
		this.items = items;
		screenWidth = DisplayUtils.getScreenWidth(this.context);
		screenHeight = DisplayUtils.getScreenHeight(this.context);

		// Falls back to 1080 by 1920 when the display helper reports a non-positive size, so the
		// requested decode size is never built from a zero or negative dimension.
		screenWidth = screenWidth<=0?1080:screenWidth;
		screenHeight = screenHeight<=0?1920:screenHeight;

		// The divisor comes from the width alone and is applied to both dimensions; if it were 2,
		// a 1080 by 1920 screen would request 540 by 960.
		this.sampleSize = ImageUtils.calculateSampleSize(screenWidth);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(context);
		GalleryItem item = items.get(position);

		ImageLoader.loadScaledImage(context,item.path,view,screenWidth / sampleSize,screenHeight / sampleSize);
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}

}
