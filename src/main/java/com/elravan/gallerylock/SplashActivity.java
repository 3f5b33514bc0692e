/*
 * Shows the launch splash: the logo and title slide up over one second while the subtitle slides
 * up over 1.5 seconds, then MainActivity opens. When the subtitle animation ends, the cancel
 * control is hidden and a jump is posted after splashDelay. Tapping cancel instead stops the
 * progress and the animations and jumps at once. goToMain checks isFinishing, so MainActivity is
 * started only once. onDestroy removes the pending jump and stops the animations.
 */
package com.elravan.gallerylock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.SdkManager;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.view.LoadingProgress;

/**
 * Launch splash screen
 */
public class SplashActivity extends BaseActivity {
	
	private LinearLayout adContainer = null;
	private ImageView iconView = null;
	private TextView titleView = null;
	private TextView subTitleView = null;
	private FrameLayout cancelLayout = null;
	
	private LoadingProgress loadingProgress = null;
	
	/**
	 * Delay before the jump; the subtitle's end handler sets it to 1000 ms before scheduleJump
	 * reads it.
	 */
	private long splashDelay = 2000;
	private AnimatorSet logoAnimator = null;
	private AnimatorSet subTitleAnimator = null;
	
	/**
	 * Created only when the jump is scheduled; onDestroy checks it for null.
	 */
	private Handler handler = null;
	/**
	 * One shared runnable, so onDestroy can remove exactly the callback that was posted.
	 */
	private Runnable jumpRunnable = new Runnable() {
		@Override
		public void run() {
			goToMain();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("-----1","'Splash_onCreat");

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        App.getInstance().registerActivity(this);
        
        adContainer = findViewById(R.id.adContainer);
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        subTitleView = findViewById(R.id.subTitle);
        cancelLayout = findViewById(R.id.layoutCancel);
        loadingProgress = findViewById(R.id.loadingProgress);
        
        SdkManager.trackEvent("Loading页面", "页面展示", "", 1);
        
        // Cancel stops the loading progress and both animations, then opens MainActivity at
        // once.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (loadingProgress != null)
					loadingProgress.stop();
				
				if (logoAnimator != null)
					logoAnimator.cancel();
				
				stopSubTitleAnimator();
				goToMain();
			}
		});
        
        startAnimations();
	}
	
	@Override
	protected void initContent(){
	}
	
	/**
	 * Back does nothing, so the splash can only be left through the jump or the cancel control.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private void startAnimations(){
		// logo animation: from bottom to top
		ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(iconView, 
				View.TRANSLATION_Y, 1000, 0);
		ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, 
				View.TRANSLATION_Y, 1000, 0);
		logoAnimator = new AnimatorSet();
		// The icon and the title move together from 1000 px below into place.
		logoAnimator.play(iconAnimator).with(titleAnimator);
		logoAnimator.setDuration(1000);
		logoAnimator.start();
		
		// subtitle animation: from bottom to top
		ObjectAnimator subTitleTranslation = ObjectAnimator.ofFloat(subTitleView, 
				View.TRANSLATION_Y, 1000, 0);
		this.subTitleAnimator = new AnimatorSet();
		this.subTitleAnimator.play(subTitleTranslation);
		this.subTitleAnimator.setDuration(1500);
		this.subTitleAnimator.start();
		// Added just after start; it still receives this run's end.
		this.subTitleAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Hides cancel once the jump is queued, using the shorter 1000 ms delay.
				splashDelay = 1000;
				cancelLayout.setVisibility(View.GONE);
				scheduleJump();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {			
			}
		});
	}
	
	/**
	 * Stops the subtitle animation without letting its end schedule a jump.
	 */
	private void stopSubTitleAnimator(){
		if (subTitleAnimator != null) {
			subTitleAnimator.removeAllListeners();
			subTitleAnimator.cancel();
		}
	}
	
	/**
	 * Called from the animation end on the UI thread, so the handler posts the jump to that
	 * thread.
	 */
	private void scheduleJump(){
		handler = new Handler();
		handler.postDelayed(jumpRunnable, splashDelay);
	}
	
	private void goToMain(){
		// Opens MainActivity once, even if a jump was already scheduled.
		if (isFinishing())
			return;
		startActivity(new Intent(this, MainActivity.class));			
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SdkManager.onResume(this);
	}
	
	@Override
	protected void onDestroy() {
		
		Log.e("-----1","'Splash_onDestroy");

		try {
			// The teardown is wrapped so a failure while stopping it still lets unregisterActivity
			// and super.onDestroy run.
			stopSubTitleAnimator();
			if (handler != null) {
				handler.removeCallbacks(jumpRunnable);
				handler = null;
			}
			
			if (logoAnimator != null)
				logoAnimator.cancel();
			
			if (loadingProgress != null)
				loadingProgress.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		App.getInstance().unregisterActivity(this);
		super.onDestroy();		
	}
}
