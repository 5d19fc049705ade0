package com.ixvedex.droidvpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.io.File;

/**
 * Rewards page for IronSource rewarded videos and offerwall, with credit tied to the saved
 * username.
 */
public class RewardsActivity extends AppCompatActivity {
	private static String ironSourceAppKey = "YOUR_IRONSOURCE_APP_KEY";
	/**
	 * One placement serves video, offerwall and the capping check.
	 */
	private static String rewardsPlacement = "Rewards_Page";
	Context context;

	private Button watchVideoButton;
	private Button showOffersButton;
	private TextView backButton;
	private LinearLayout waitingForOffersView;
	private LinearLayout waitingForVideoView;

	private static String configDir;
	ConfigManager config;

	private View.OnClickListener watchVideoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The user id is passed again before each show, so credit follows the username
			// currently in config.
			if ( IronSource.isRewardedVideoAvailable() ) {
				IronSource.setDynamicUserId(config.username);
				IronSource.showRewardedVideo(rewardsPlacement);
			} else {
				// A capped placement gets its own message, separate from plain unavailability.
				if ( IronSource.isRewardedVideoPlacementCapped(rewardsPlacement) ) {
					showMessage( getText(R.string.max_videos_watched_reached).toString() );
				} else {
					showMessage( getText(R.string.no_video_available).toString() );
				}
			}
		}
	};

	private View.OnClickListener showOffersClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if ( IronSource.isOfferwallAvailable() ) {
				IronSource.setDynamicUserId(config.username);
				IronSource.showOfferwall(rewardsPlacement);
			} else {
				showMessage( getText(R.string.no_apps_available).toString() );
			}
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Close this activity
			finish();
		}
	};

	private OfferwallListener offerwallListener = new OfferwallListener() {
		@Override
		// Invoked when the Offerwall availability changes
		public void onOfferwallAvailable(boolean isAvailable) {}

		@Override
		public void onOfferwallOpened() {
		}

		@Override
		// Invoked when the Offerwall fails to show
		public void onOfferwallShowFailed(IronSourceError ironSourceError) {}

		@Override
		// Invoked when the user has been credited for completed offers
		public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
			showMessage("Congratulations we have added "+credits+" MB to your total bandwidth");
			return false;
		}

		@Override
		// Invoked when the method 'getOfferwallCredits' fails to retrieve
		// The user current number of offerwall credits
		public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {}

		@Override
		// Invoked when the Offerwall is closed
		public void onOfferwallClosed() {}
	};

	private RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {
		@Override
		public void onRewardedVideoAvailabilityChanged(boolean available) {
			// called when there's a change in the video availability
			RewardsActivity.this.runOnUiThread( new Runnable() {
				public void run() {
					// Hide waiting view we finished loading properly on startup
					waitingForVideoView.setVisibility(View.INVISIBLE);
				}
			});
		}

		@Override
		public void onRewardedVideoAdClosed() {
			// this event will be invoked every time the user click the "X" button in the rewarded video player
		}

		@Override
		public void onRewardedVideoAdOpened() {
			//this event will be invoked every time the rewarded video player will open
		}

		@Override
		public void onRewardedVideoAdStarted() {
			//this event will be invoked every time the rewarded video start playing
		}

		@Override
		public void onRewardedVideoAdEnded() {
			//this event will be invoked every time the rewarded video finishes playing
		}

		@Override
		public void onRewardedVideoAdShowFailed(IronSourceError error) {
		}

		@Override
		// Invoked when the user has completed the video and the content can be rewarded
		public void onRewardedVideoAdRewarded(Placement placement) {
			String reward_item = placement.getRewardName();
			int reward_amount = placement.getRewardAmount();
			showMessage("Congratulations you've been awarded an additional "+reward_amount+" MB of "+reward_item);
		}
	};

	/**
	 * Relies on context, which is assigned in onCreate, so it must not run before then.
	 */
	private void showMessage( String message ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( context,
				R.style.AppAlertDialog );
		builder.setTitle(getText(R.string.rewards));
		builder.setMessage(message);
		builder.setPositiveButton(getText(android.R.string.ok),null);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("RewardsActivity", "onCreate()");
		// Set first so dialogs shown from SDK callbacks have a context.
		context = this;
		// Must precede setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		// If we are on mobile phone
		if (getResources().getBoolean(R.bool.is_mobile_phone)) {
			// and not on Android TV device
			if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
				// Force to portrait mode
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
		}
		setContentView(R.layout.rewards_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar( toolbar );
		ActionBar ab = getSupportActionBar();
		View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_title_layout,
				null);
		// A custom title view, centred with WRAP_CONTENT width and full height.
		ActionBar.LayoutParams params =
				new ActionBar.LayoutParams(//Center the textview in the ActionBar !
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
		TextView textviewTitle = viewActionBar.findViewById(R.id.actionbar_textview);
		textviewTitle.setText(R.string.rewards);
		ab.setCustomView(viewActionBar, params);

		ab.setDisplayShowCustomEnabled( true );
		ab.setDisplayShowTitleEnabled( false );
		ab.setDisplayHomeAsUpEnabled( true );
		ab.setHomeButtonEnabled( true );
		ab.setDisplayShowHomeEnabled( true );

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// If on TV hide the toolbar/actionbar
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			ab.hide();
		}

		watchVideoButton = findViewById( R.id.btnWatchVideo );
		showOffersButton = findViewById( R.id.btnShowRecommendedApps );
		backButton = findViewById( R.id.btnBack );

		// Set on click event listeners
		watchVideoButton.setOnClickListener(watchVideoClickListener);
		showOffersButton.setOnClickListener(showOffersClickListener);
		backButton.setOnClickListener(backClickListener);

		waitingForOffersView = findViewById( R.id.waiting_for_offers );
		waitingForVideoView = findViewById( R.id.waiting_for_video );

		// The config is loaded synchronously here, because the username must be known before the
		// user id is given to IronSource.
		configDir = getApplicationContext().getFilesDir().getAbsolutePath()+File.separator;
		// Init config manager and load config file data
		config = ConfigManager.getInstance();
		if ( !config.isLoaded() ) {
			if ( !config.loadConfig(configDir, getApplicationInfo().nativeLibraryDir + File.separator) ) {
				Log.e("RewardsActivity", "Cannot load config file!");
			}
		}
		// Pass username into Reward IDs
		IronSource.setUserId(config.username);

		// setUserId is called before init, so the id is in place when the SDK starts.
		IronSource.init(this, ironSourceAppKey);

		IronSource.setRewardedVideoListener(rewardedVideoListener);
		IronSource.setOfferwallListener(offerwallListener);

		// Logs whether the IronSource integration is set up as the SDK expects.
		IntegrationHelper.validateIntegration(this);
   	}

	public void onDestroy() {
		// Detaches the listeners so the SDK stops calling into this destroyed activity.
		IronSource.removeOfferwallListener();
		IronSource.removeRewardedVideoListener();
	    Log.d("RewardsActivity", "onDestroy()");
	    super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards lifecycle events to IronSource, paired with onResume below.
		IronSource.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IronSource.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
