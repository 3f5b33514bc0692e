/*
 * Finds groups of similar photos, shows them in a three-column grid with a full-width header for
 * each group, and moves the selected ones to the recycle bin. initContent builds the grid and,
 * after one second, starts a thread running ImageScanner. Each onResult batch adds a header and
 * its records to scanItems at once, and to displayItems through posts to the UI thread. Records
 * start selected unless marked best. Delete first checks purchase or trial days, then a worker
 * thread walks scanItems, recycles the selected items and removes them from the adapter on the UI
 * thread.
 */
package com.elravan.gallerylock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.photo.similar.ImageScanner;
import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.android.client.SdkManager;
import com.elravan.gallerylock.adapter.SimilarAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.MediaCache;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Similar image scanner
 */
public class SimilarActivity extends BaseActivity 
	implements View.OnClickListener, SimilarAdapter.OnSimilarClickListener{
	
	private RelativeLayout loadingLayout = null;
	
	private TextView totalSizeText = null;
	private RecyclerView recyclerView = null;
	
	private LinearLayout tryTipLayout = null;
	private TextView tryTipText = null;
	
	private SimilarAdapter adapter = null;
	
	/**
	 * Created with the activity on the UI thread; it holds the delayed scan start that onDestroy
	 * removes.
	 */
	private Handler handler = new Handler();
	/**
	 * Run on its own thread, so the scan never blocks the UI thread.
	 */
	private Runnable scanRunnable = new Runnable() {		
		@Override
		public void run() {
			startScan();
		}
	};
	/**
	 * Byte total reported by the scanner, lowered by each deleted item's size and shown in
	 * megabytes.
	 */
	private long totalSize = 0;
	
	/**
	 * displayItems backs the adapter and changes on the UI thread only; scanItems holds the same
	 * records, headers included, is shared by the scan and delete threads, and deletion walks it.
	 */
	private ArrayList<PhotoRecord> displayItems = new ArrayList<PhotoRecord>();
	private List<PhotoRecord> scanItems = new CopyOnWriteArrayList<PhotoRecord>();
	
	/**
	 * True while deleteRunnable runs, so another delete request is ignored; the worker clears it
	 * when it finishes.
	 */
	private boolean deleting = false;
	private Runnable deleteRunnable = new Runnable() {		
		@Override
		public void run() {
			RecycleBinManager binMgr = RecycleBinManager.getInstance(getApplicationContext());
			
			ArrayList<PhotoRecord> deleteItems = new ArrayList<PhotoRecord>();
			
			// Only records of item type that are selected are recycled, never headers. Each
			// removal is posted as it happens, so the displayed total drops step by step.
			for (int i = 0; i < scanItems.size(); i++) {
				final PhotoRecord photo = scanItems.get(i);
				if (photo.selected && photo.type == PhotoRecord.TYPE_ITEM) {
					totalSize -= photo.size;
					deleteItems.add(photo);
					binMgr.recycle(photo);
					
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							if (adapter != null)
								adapter.removeItem(photo);
							
							if (totalSizeText != null)
								totalSizeText.setText(formatSize(totalSize));
						}
					});
				}
			}
			
			// Records are removed only after the walk, so the indexes the loop reads do not shift
			// under it.
			for (PhotoRecord item : deleteItems) {
				scanItems.remove(item);
			}
			
			// displayItems now refers to the adapter's list, which already reflects the removals.
			if (adapter != null)
				displayItems = adapter.getItems();
			
			deleting = false;
			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// Runs after every selected item has been recycled.
					MediaSelectionCache.getInstance().clear();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_similar);
		
		App.getInstance().registerActivity(this);
		
		initContent();
		
		SdkManager.trackEvent("相似图片", "页面展示", "", 1);
	}
	
	@Override
	public void onBackPressed() {
		AppState.exiting = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {		
		// A scan not yet started is dropped with the screen.
		handler.removeCallbacksAndMessages(null);
		App.getInstance().unregisterActivity(this);
		super.onDestroy();		
	}
	
	@Override
	protected void initContent() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ashbin).setOnClickListener(this);
		findViewById(R.id.deleteBtn).setOnClickListener(this);
		
		loadingLayout = findView(R.id.layoutLoading);
		
		totalSizeText = findView(R.id.totalSize);
		recyclerView = findView(R.id.recycleView);
		
		tryTipLayout = findView(R.id.layoutTryTip);
		tryTipText = findView(R.id.tryTipText);
		
		// three-column grid
		WrapContentGridLayoutManager gridLayout = new WrapContentGridLayoutManager(this, 3);
		// header spans the whole row
		gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// A header takes all three columns, so each group begins on its own row; every
				// other view type takes one cell.
				int viewType = adapter.getItemViewType(position);
				if (viewType == PhotoRecord.TYPE_HEADER)
					return 3;
				else
					return 1;
			}
		});
		recyclerView.setLayoutManager(gridLayout);
		
		adapter = new SimilarAdapter(this, displayItems);
		recyclerView.setAdapter(adapter);
		adapter.setOnSimilarClickListener(this);
		
		// scan with a delay
		handler.postDelayed(new Runnable() {					
			@Override
			public void run() {
				// The scan runs on a plain thread, and its results come back through
				// runOnUiThread.
				new Thread(scanRunnable).start();
			}
		}, 1000);
		
		// show try tips
		if (AppState.isPurchased(this)) {
			if (tryTipLayout != null)
				tryTipLayout.setVisibility(View.GONE);
		} else {
			// Unpurchased users see the days left, shown as 0 once the count falls outside 0..7.
			int days = getRemainingTryDays(this);
			if (isTryExpired(days))
				days = 0;
			
			if (tryTipText != null)
				tryTipText.setText(getString(R.string.tryTip, days));
		}
	}
	
	/**
	 * On the first call this stores the current time as the trial start. It returns 7 minus the
	 * days since the start value read on entry: a start three days ago gives 4.
	 */
	public int getRemainingTryDays(Context context){
		long startTime = (Long)ImageUtils.getParam(context, "similarTryTime", (long)-1);
		
		if (startTime == -1) {
			// Start to try
			ImageUtils.setParam(context, "similarTryTime", System.currentTimeMillis());
		}
		
		return (int)(7L - ImageUtils.daysSince(startTime));
	}
	
	/**
	 * Opens AdvancedActivity; the purchase dialog calls this with a null view.
	 */
	public void onTip(View view){
		startActivity(new Intent(this, AdvancedActivity.class).putExtra("TAG", "tag"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SdkManager.onResume(this);
		
		// Check again on resume in case the vip status changed
		if (AppState.isPurchased(this)) {
			if (tryTipLayout != null)
				tryTipLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.back:
			finish();
			break;
		case R.id.deleteBtn:
			SdkManager.trackEvent("相似图片", "删除相似图片", "", 1);
			
			// Unpurchased users are shown an ad before the delete check runs.
			if (!AppState.isPurchased(this))
				SdkManager.showAd("custom");
			
			confirmDelete();
			break;
		case R.id.ashbin:
			SdkManager.trackEvent("相似图片", "进入回收站", "", 1);
			startActivity(new Intent(this, RecycleActivity.class));
			break;
		}
	}
	
	/**
	 * Runs on the scan thread; a SecurityException from the scanner is logged and leaves the shown
	 * results unchanged.
	 */
	private void startScan(){
		try {
			ImageScanner scanner = new ImageScanner();
			scanner.scan(this, new ImageScanner.ScanListener() {				
				@Override
				public void onLoaded(ArrayList<PhotoRecord> items,
						ArrayList<ArrayList<PhotoRecord>> sequence, long totalSize,
						long duplicateSize) {
					// onLoaded only hides the loading layout; the records arrive through onResult.
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							if (loadingLayout != null) {
								if (loadingLayout.getVisibility() == View.VISIBLE)
									loadingLayout.setVisibility(View.GONE);
							}
						}
					});
				}
				
				@Override
				public void onResult(int progress, ArrayList<PhotoRecord> appendList, 
						ArrayList<ArrayList<PhotoRecord>> sequence, long totalSize) {
					showResults(sequence, appendList, totalSize);
				}
				
				@Override
				public void onComplete() {					
				}

				@Override
				public void onItemScanned(int taskIndex,
						ArrayList<PhotoRecord> items) {				
				}

				@Override
				public void onGroupScanned(int indexOfGroup,
						ArrayList<PhotoRecord> items) {				
				}
			});
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called on the scan thread for each result batch; a null batch only hides the loading layout.
	 */
	private void showResults(ArrayList<ArrayList<PhotoRecord>> sequence, 
			ArrayList<PhotoRecord> append, final long totalSize){		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (loadingLayout != null) {
					if (loadingLayout.getVisibility() == View.VISIBLE)
						loadingLayout.setVisibility(View.GONE);
				}
			}
		});
		
		if (append == null)
			return;
		
		// The scanner's total replaces the previous value instead of adding to it.
		this.totalSize = totalSize;
		
		// Add header item
		final PhotoRecord header = new PhotoRecord();
		header.setType(PhotoRecord.TYPE_HEADER);
		// Each batch opens with a header record, so the span lookup gives the group a full row.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayItems.add(header);
			}
		});
		scanItems.add(header);
		
		for (final PhotoRecord item : append) {
			item.setType(PhotoRecord.TYPE_ITEM);
			// default select
			item.setSelected(!item.isBest);
			
			// scanItems gets the record at once on this thread, while displayItems gets it later
			// on the UI thread.
			scanItems.add(item);
			
			// Posted once per item so the adapter's list grows and is notified on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						displayItems.add(item);
						if (adapter != null)
							adapter.insertItem(displayItems.size());
						
						if (recyclerView != null)
							recyclerView.scrollToPosition(displayItems.size() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if  (totalSizeText != null)
					totalSizeText.setText(formatSize(totalSize));
			}
		});
	}
	
	/**
	 * Converts bytes to megabytes with one decimal: 5,767,168 bytes gives "5.5".
	 */
	private String formatSize(long size){
		DecimalFormat format = new DecimalFormat("0.0");
		return format.format(size / 1024.0f / 1024.0f);
	}

	@Override
	public void onSelectClick(int position, PhotoRecord item,
			ImageView selectIcon) {
		// Toggle select item
		try {
			// The flag is set through both lists at this position and on the item itself. An
			// out-of-range position is caught and logged after the icon has already changed.
			if (item.selected) {
				selectIcon.setImageResource(R.mipmap.select_off);
				
				displayItems.get(position).selected = false;
				scanItems.get(position).selected = false;
				item.selected = false;
			} else {
				selectIcon.setImageResource(R.mipmap.select_on);
				
				displayItems.get(position).selected = true;
				scanItems.get(position).selected = true;
				item.selected = true;
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Purchased users delete at once. Others delete while their days left are within 0..7;
	 * otherwise the purchase dialog opens, and confirming it goes to AdvancedActivity.
	 */
	private void confirmDelete(){		
		if (AppState.isPurchased(this)) {
			deleteSelected();
		} else {
			int left = getRemainingTryDays(this);
			if (isTryExpired(left)) {
				// Show buy dialog
				SdkManager.trackEvent("相似图片", "付费弹窗", "展示", 1);
				
				TipDialog dlg = new TipDialog(this);
				dlg.show().setOnConfirmListener(new TipDialog.OnConfirmListener() {					
					@Override
					public void onConfirm() {
						onTip(null);
					}
				});
			} else
				deleteSelected();
		}
	}
	
	private void deleteSelected(){
		if (deleting)
			return;
		
		deleting = true;
		
		// Every record in scanItems, headers included, is appended to the cache's selected list
		// before the worker thread starts.
		ArrayList<PhotoRecord> appends = MediaCache.getInstance().getSelectedItems();
		for (PhotoRecord item : scanItems) {
			appends.add(item);
		}
		MediaCache.getInstance().setSelectedItems(appends);
		
		// Delete
		new Thread(deleteRunnable).start();
	}
	
	/**
	 * Whether the remaining try days are outside 0..7
	 */
	public boolean isTryExpired(int left){
		// For example, 0 and 7 are not expired, while -1 and 8 are.
		return (left > 7 || left < 0);
	}
}
