/*
 * Shows a screen where the user watches a rewarded video ad for free data, with an adaptive banner
 * ad below. onCreate sets the theme and builds the toolbar. It starts the Mobile Ads SDK unless an
 * earlier initialization has completed, and reads a user name from ConfigManager and a country
 * code from the telephony service. It then loads the banner and the first rewarded ad. The user
 * name and country code go into the ad's server-side verification data, so both are set before
 * createRewardedAd runs. setLoadingState swaps the buttons for a spinner while an ad loads, and
 * closing a shown ad starts the next load.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.io.File;

public class RewardActivity extends AppCompatActivity 
{
	private Context appContext;

	private RewardedAd rewardedAd;
	private Button watchButton;
	private TextView loadingText;
	private ProgressBar progressBar;
	
	private LinearLayout rewardButtons;
	private LinearLayout offersButtons;
	
	private FrameLayout adContainer;
	private AdView bannerAdView;
	
	/**
	 * Static, so it is shared by every instance of this activity in the process. It turns true
	 * only when the SDK reports completion, so an instance created before then starts
	 * initialization again.
	 */
	private static boolean adsInitialized = false;
	
	ConfigManager configLoader;
	String userId;
	private String countryCode;
	
	/**
	 * The size has to be set on the view before loadAd, and it is recomputed from the current
	 * screen width on each call.
	 */
	private void loadBannerAd()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		AdSize adSize = createAdSize();
		bannerAdView.setAdSize(adSize);
		bannerAdView.loadAd(adRequest);
	}
	
	/**
	 * Converts the display width from pixels to density-independent pixels, the unit the adaptive
	 * banner size takes; for example 1080 px at density 2.625 gives 411.4, truncated to 411.
	 */
	private AdSize createAdSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    	display.getMetrics(outMetrics);

	    	float widthPixels = outMetrics.widthPixels;
	    	float density = outMetrics.density;

	    	int adWidth = (int) (widthPixels / density);
	    	
	    	return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * Loading hides the reward buttons and shows the waiting text with the spinner; not loading
	 * shows the buttons and hides both.
	 */
	private void setLoadingState(boolean isLoading)
	{
		if(isLoading)
		{
			loadingText.setText(getText(R.string.waiting_for_video).toString());
			rewardButtons.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			rewardButtons.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts loading at once and returns before the load finishes, so the ad is usable only after
	 * onRewardedAdLoaded fires.
	 */
	public RewardedAd createRewardedAd()
	{
		String adId = "REWARDED_AD_UNIT_ID";
		
		RewardedAd rwdAd  = new RewardedAd(this, adId);
		
		ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder().setUserId(userId).setCustomData(countryCode).build();
		              
		rwdAd.setServerSideVerificationOptions(options);
		
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback()
		{
			@Override
			public void onRewardedAdLoaded()
			{
				setLoadingState(false);
				// The label carries the reward amount; an amount of 50 gives " ( Get free 50MB) "
				// after the watch text.
				watchButton.setText(getText(R.string.watch_video).toString() + " ( Get free " + rewardedAd.getRewardItem().getAmount() + "MB) ");
				Log.e("Rewards", "MobileAds RewardedVideo Loaded");
			}
			
			@Override
			public void onRewardedAdFailedToLoad(int errorCode)
			{
				Log.e("Rewards", "MobileAds RewardedVideo failed to load");
				
				setLoadingState(false);
				
				// A no-fill error gets its own message; every other error code gets the generic
				// load-failure message.
				if(errorCode == AdRequest.ERROR_CODE_NO_FILL)
					loadingText.setText( getText(R.string.no_video_available).toString() );
				else
					loadingText.setText( getText(R.string.failed_load_video).toString() );
			}
		};
		
		rwdAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		
		return rwdAd;
	}
	
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.d("Rewards", "onCreate()");
		
		appContext = this;
		
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
	    
		// A TV always gets the dark theme, whatever the night-mode setting. The theme is set
		// before setContentView so the inflated views use it.
		if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
		    uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) 
		{
		    setTheme(R.style.DarkTheme);
		} 
		else 
		{
		    setTheme(R.style.LightTheme); 
		}

		// Must come before setContentView, where the window's features are fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.reward_layout);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		View abl = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
		ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		((TextView)abl.findViewById(R.id.actionbar_textview)).setText(R.string.rewards_title);
		actionBar.setCustomView(abl, alp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
		    @Override
		    public void onClick(View v)
		    {
		    	onBackPressed();
		    }
		});
		
		if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
		{
			actionBar.hide();
		}
		
		rewardButtons = findViewById(R.id.reward_buttons);
		offersButtons = findViewById(R.id.offers_buttons);
		progressBar = findViewById(R.id.progressBar);
		loadingText = findViewById(R.id.loading_rewarded_vids);
			
		watchButton = findViewById(R.id.btnWatchVideo);
		watchButton.setOnClickListener(watchVideoListener);
		
		// INVISIBLE rather than GONE, so the offers area still takes up its space in the layout.
		offersButtons.setVisibility(View.INVISIBLE);

		// The waiting view is shown only on this path; the rewarded ad's load callback clears it
		// later.
		if(!adsInitialized)
		{
			setLoadingState(true);
			Log.e("Rewards", "Initializing MobileAds");
			MobileAds.initialize(appContext,new OnInitializationCompleteListener()
		    {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus)
				{
					adsInitialized = true;
					Log.e("Rewards", "MobileAds Initialized");
				}
		    });
		}
		

		String appFolder = appContext.getFilesDir().getAbsolutePath()+ File.separator;
		String appLibFolder = getApplicationInfo().nativeLibraryDir+File.separator;

		configLoader = ConfigManager.getInstance();
		// Loads only if the shared instance is not loaded yet. A failure is only logged, and the
		// code goes on with whatever username the instance holds.
		if(!configLoader.isLoaded()&&configLoader.loadConfig(appFolder, appLibFolder)==false)
			Log.e("Rewards","Cannot load config file!");

		// createRewardedAd, called at the end of onCreate, sends this as the verification user id.
		userId = configLoader.username;

		RequestConfiguration requestConfig = new RequestConfiguration.Builder().build();

		MobileAds.setRequestConfiguration(requestConfig);

		try
		{
			TelephonyManager telMgr = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (telMgr != null)
			{
				countryCode = telMgr.getNetworkCountryIso();

				// The network country comes first. The SIM country is used when that is null or
				// empty, and "NA" only when the SIM value is null too.
				if (countryCode == null||countryCode.isEmpty())
					countryCode = telMgr.getSimCountryIso();

				if (countryCode == null)
					countryCode = "NA";
			}

			Log.v("Rewards", "DATA CC: " + countryCode);
		}
		catch (Exception e)
		{
			// Any exception from the telephony lookup is logged and leaves the country code empty.
			Log.e("Rewards","DATA CC Error: " + e);
			countryCode = "";
		}
		
		// The banner view is built in code and attached to the container before loadBannerAd sizes
		// it and loads it.
		adContainer = findViewById(R.id.adContainerView);
	    bannerAdView = new AdView(appContext);
	    bannerAdView.setAdUnitId("BANNER_AD_UNIT_ID");
	    adContainer.addView(bannerAdView);
	    
	    loadBannerAd();
	    
		// The user id and country code above must already be set, as this call puts them into the
		// ad's verification options.
		rewardedAd = createRewardedAd();
	}

	@Override
	protected void onDestroy()
	{
		// the banner holds its web content until it is destroyed
		bannerAdView.destroy();
		super.onDestroy();
	}

	/**
	 * Shows the ad only once it has loaded; otherwise a dialog tells the user and the pending load
	 * goes on.
	 */
	private View.OnClickListener watchVideoListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (rewardedAd.isLoaded())
			{
				RewardedAdCallback adCallback = new RewardedAdCallback()
				{
					@Override
					public void onRewardedAdOpened()
					{
						// Ad opened.
						Log.e("Rewards", "MobileAds RewardedVideo Opened");
					}
					
					@Override
					public void onRewardedAdClosed()
					{
						// Ad closed.
						Log.e("Rewards", "MobileAds RewardedVideo Closed");
						// After a close, a new RewardedAd is created and loaded so the next tap
						// has one. The waiting view stays up until that load reports back.
						setLoadingState(true);

						rewardedAd = createRewardedAd();
					}
					
					// The reward shows up only as a dialog with the amount from the passed item;
					// an amount of 50 reads "You got 50MB reward".
					@Override
					public void onUserEarnedReward(@NonNull RewardItem reward)
					{
						// User earned reward.
						Log.e("Rewards", "MobileAds RewardedVideo onUserEarnedReward");
						
						// Reward the user.
						DialogHelper.showAlertDialog(appContext, "Reward","You got "+reward.getAmount()+"MB reward",false);
					}
					
					@Override
					public void onRewardedAdFailedToShow(int errorCode)
					{
						// Ad failed to display
						Log.e("Rewards", "MobileAds RewardedVideo Failed to show");
						
						// A failed show keeps the same rewardedAd and starts no new load.
						DialogHelper.showAlertDialog(appContext, "Error","Failed to show rewarded video",false);
					}
				};
				
				// RewardActivity.this is needed because a plain this here would be the click
				// listener.
				rewardedAd.show(RewardActivity.this, adCallback);
			} 
			else
			{
				Log.d("TAG", "The rewarded ad wasn't loaded yet.");
				DialogHelper.showAlertDialog(appContext, "Ads","Ads is not loaded yet!",false);
			}
		}
	};
}
