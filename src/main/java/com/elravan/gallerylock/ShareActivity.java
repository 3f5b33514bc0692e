/*
 * Takes images or videos shared from other apps and moves them into the vault, showing progress as
 * it goes. onCreate binds the views, then handleIntent reads the launching intent and, after a
 * one-second delay posted to the decor view, starts handleSingleShare or handleMultipleShare. Both
 * run an ImportTask on the thread pool; its background step resolves each Uri to a file path,
 * builds a FileItem into the shared entries list and hands that list to VaultService.moveToVault
 * with the same ProgressListener. Listener callbacks arrive off the UI thread and are reposted
 * with runOnUiThread, and back press or onDestroy cancels the running task.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.tool.UriUtils;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.view.CustomProgressBar;
import com.elravan.gallerylock.view.ShareProgress;

import java.io.File;
import java.util.ArrayList;

/**
 * shared data transfer activity
 */
public class ShareActivity extends BaseActivity{
	/**
	 * Screen size read in initContent and copied into each entry by createEntry; while it is 0,
	 * createEntry uses 1080 x 1920 instead.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private LinearLayout prepareLayout = null;
	private ImageView cancelButton = null;
	private CustomProgressBar prepareProgress = null;
	private ShareProgress shareProgress = null;
	private TextView titleView = null;
	private TextView progressText = null;
	private TextView eventText = null;	
	/**
	 * Filled by ImportTask on its background thread and handed to the vault move; cleared before
	 * each new import starts.
	 */
	private ArrayList<FileItem> entries = new ArrayList<FileItem>();
	
	/**
	 * Kept so back press and onDestroy can cancel the import; null before one starts and after
	 * cancelling.
	 */
	private ImportTask importTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        
        initContent();
        handleIntent();
	}
	
	@Override
	protected void initContent(){
		prepareLayout = findView(R.id.layoutPrepare);
		cancelButton = findView(R.id.cancelPrepare);
		prepareProgress = findView(R.id.prepareProgress);
		shareProgress = findView(R.id.shareProgress);
		titleView = findView(R.id.title);
		progressText = findView(R.id.progress);
		eventText = findView(R.id.event);
		
		// The progress text starts at 0 before any file is processed.
		if (progressText != null)
			progressText.setText(String.format(getString(R.string.shareImportProgress), 0));
		
		screenWidth = DisplayUtils.getScreenWidth(this);
		screenHeight = DisplayUtils.getScreenHeight(this);
		
		prepareProgress.setProgress(100);
		prepareProgress.setProgress(0);
		
		// Provisional maximum; the handle methods replace it with the number of shared Uris.
		shareProgress.setMaxProgress(100);
		shareProgress.setProgress(0);
		
		// The event text is made visible only in showResult, so this tap closes the screen after a
		// finished import.
		eventText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// cancel(true) makes importUris return at its next isCancelled check, and the framework
		// then skips onPostExecute.
		if (importTask != null) {
			importTask.cancel(true);
			importTask = null;
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		if (importTask != null) {
			importTask.cancel(true);
			importTask = null;
		}
		
		if (shareProgress != null)
			shareProgress.reset();
		
		super.onDestroy();
	}
	
	/**
	 * With no intent, or one carrying the "self" extra, the screen just finishes. ACTION_SEND with
	 * an image/ or video type imports one stream, and any other single type shows the unsupported
	 * dialog. ACTION_SEND_MULTIPLE with any non-null type imports the list. Other actions leave
	 * the screen open with nothing started.
	 */
	private void handleIntent(){
		final Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		
		if (intent.hasExtra("self")) {
			finish();
			return;
		}
		
		final String action = intent.getAction();
	    final String type = intent.getType();
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	    	if (type.startsWith("image/") || type.startsWith("video")) {	    		
	    		// The import starts one second later on the UI thread; the single path hides the
	    		// prepare layout because it reports no per-file preparation.
	    		getWindow().getDecorView().postDelayed(new Runnable() {					
					@Override
					public void run() {
						prepareLayout.setVisibility(View.GONE);
						shareProgress.setMaxProgress(100);
						shareProgress.setProgress(0);
						
						handleSingleShare(intent);
					}
				}, 1000);
	    	} else
	    		showErrorDialog(R.string.unsupportedFormat);
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) 
	    		&& type != null) {
	    	// Multiple shares keep the prepare layout visible so onPrepared can advance
	    	// prepareProgress.
	    	getWindow().getDecorView().postDelayed(new Runnable() {					
				@Override
				public void run() {
					prepareLayout.setVisibility(View.VISIBLE);
					shareProgress.setMaxProgress(100);
					shareProgress.setProgress(0);
					
					handleMultipleShare(intent);
				}
			}, 1000);
	    }
	}
	
	/*
	 * handle a single share intent using parcelable 
	 */
	void handleSingleShare(final Intent intent) {
		entries.clear();
        // The one EXTRA_STREAM Uri is wrapped in a list so ImportTask treats both share kinds the
        // same way, which makes the bar's maximum 1.
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        
        shareProgress.setMaxProgress(uris.size());
        
        // onPrepared is left empty here. onImported gets its count from the vault move and shows
        // count + 1, so a count of 0 displays as 1.
        importTask = new ImportTask(uris, new ProgressListener() {
			@Override
			public void onPrepared(int count) {
			}
			
			@Override
			public void onImported(final int count) {
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (shareProgress != null)
							shareProgress.setProgress(count + 1);
						if (progressText != null)
							progressText.setText(String.format(getString(R.string.shareImportProgress), count + 1));
					}
				});
			}
		});
        // The shared pool keeps this import from queuing behind other AsyncTasks on the default
        // serial executor.
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/*
	 * handle a multiple share intent using parcelable-array list
	 */
	void handleMultipleShare(final Intent intent){
		entries.clear();
        // Both bars are scaled to the Uri count; with 5 Uris, each onPrepared call moves
        // prepareProgress one fifth of the way.
        final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        prepareProgress.setMax(uris.size());
        shareProgress.setMaxProgress(uris.size());
        
        importTask = new ImportTask(uris, new ProgressListener() {
			@Override
			public void onPrepared(final int count) {
				// These callbacks run on the import thread, so the widget updates are posted to
				// the UI thread.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (prepareProgress != null)
							prepareProgress.setProgress(count);
					}
				});
			}
			
			@Override
			public void onImported(final int count) {
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {						
						if (shareProgress != null)									
							shareProgress.setProgress(count + 1);
						
						if (progressText != null)
							progressText.setText(String.format(getString(R.string.shareImportProgress), count + 1));
					}
				});
			}
		});
        
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Show error dialog, closing the activity on confirm
	 * @param resId message resource
	 */
	private void showErrorDialog(int resId){
		AlertDialog dlg = new AlertDialog.Builder(this)			
			.setMessage(resId)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		dlg.show();
	}
	
	/*
	 * Create a FileItem entry from the path
	 */
	private FileItem createEntry(String path){
		FileItem entry = new FileItem();
		entry.id = -1;
        entry.path = path;
        entry.name = new File(path).getName();
        // If initContent has not read the screen size, the entry gets 1080 x 1920.
        entry.width = screenWidth > 0 ? screenWidth : 1080;
        entry.height = screenHeight > 0 ? screenHeight : 1920;
        
        // The type is judged only by the file extension, ignoring case: "CLIP.MP4" becomes a
        // video, "a.GIF" a GIF, and "a.jpg" a plain image.
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".aac") || lowerPath.endsWith(".3gp") || lowerPath.endsWith(".mp4") 
        		|| lowerPath.endsWith(".rmvb") || lowerPath.endsWith(".avi") || lowerPath.endsWith(".wmv")  
        		|| lowerPath.endsWith("flv")) {
        	entry.isGif = false;
        	entry.isVideo = true;
        } else if (lowerPath.endsWith(".gif")) {
        	entry.isGif = true;
        	entry.isVideo = false;
        } else {
        	entry.isGif = false;
        	entry.isVideo = false;
        }
        
        return entry;
	}
	
	/*
	 * Async task to prepare and import the shared files
	 */
	public class ImportTask extends AsyncTask<String, Void, String>{
		/**
		 * The Uris to import and the listener that reports progress, both set once by the
		 * constructor.
		 */
		private ArrayList<Uri> uris = null;	
		private ProgressListener listener = null;
		
		public ImportTask(ArrayList<Uri> uris, ProgressListener listener){
			this.uris = uris;
			this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {			
			// The task is executed with no parameters, so arg0 is empty; importUris does all the
			// work.
			return importUris(arg0);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
		
		protected String importUris(String... arg0){
			// Returns null, which showResult treats as failure, when the task is cancelled, when
			// there are no Uris, or when any Uri yields an empty path. A bad path ends the loop
			// before the vault move, even if earlier entries were built.
			if (isCancelled())
				return null;
			
			if (uris == null || uris.size() == 0)
				return null;
			
			for (int i = 0; i < uris.size(); i++) {
				if (isCancelled())
					return null;
				
				final Uri uri = uris.get(i);
				// Resolves the shared Uri to a file path on this background thread.
				String path = UriUtils.getPath(ShareActivity.this, uri);
				if (TextUtils.isEmpty(path))
					return null;
		        
		        try {
			        FileItem entry = createEntry(path);
			        entries.add(entry);
			        
			        // Reports i + 1, so the third Uri reports 3, on the same scale as
			        // prepareProgress's maximum of the Uri count.
			        if (listener != null)
			        	listener.onPrepared(i + 1);
		        } catch (NullPointerException e) {
		        	e.printStackTrace();
		        }
			}
			
			// import the prepared entries into "main"
			VaultService.moveToVault(ShareActivity.this, entries, "main", this, listener);
			
			// Any non-null result counts as success in showResult.
			return "ok";
		}
		
		/**
		 * onPostExecute is skipped after cancel(); a null result (nothing imported) shows the error
		 * dialog, otherwise the result text and button are shown.
		 */
		protected void showResult(String result){
			super.onPostExecute(result);
			if (result == null) {
				showErrorDialog(R.string.unsupportedFormat);
				return;
			}
			// On success, the progress text, the title and the tap-to-close event text switch to
			// their finished state.
			if (progressText != null)
				progressText.setText(R.string.shareImportResult);
			if (titleView != null)
				titleView.setText(R.string.shareImported);
			if (eventText != null)
				eventText.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Listen the prepare & import progress
	 */
	public interface ProgressListener {
		/**
		 * Called from the import thread with how many Uris have become entries so far.
		 */
		void onPrepared(int count);		
		/**
		 * Called during the vault move with its count; both handlers here display count + 1.
		 */
		void onImported(int count);
	}
}
