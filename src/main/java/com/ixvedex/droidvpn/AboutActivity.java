/*
 * Shows an About screen with the installed package's version name and code. It picks a dark or
 * light theme and locks portrait on phones before inflating the layout, and its back control
 * closes the screen.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * About screen showing the app version
 */
public class AboutActivity extends AppCompatActivity {
	private TextView versionText;
	private TextView backButton;

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("About", "onCreate()");

		// The dark theme is used when night mode is forced on or the device is in television mode,
		// otherwise the light one; setTheme runs before setContentView so that the theme applies.
		UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
				uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION )
			setTheme(R.style.DarkTheme);
		else
			setTheme(R.style.LightTheme);
		
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Portrait is locked only when the phone resource flag is set and the device is not in
		// television mode.
		if ((getResources().getBoolean(R.bool.is_mobile_phone) &&
				uiManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)) {
			Log.d("About", "Setting to SCREEN_ORIENTATION_PORTRAIT)");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.about_layout);
		
		// Get the version name / code
		String versionName = "1.0";
		// These defaults stay if the package lookup fails, which gives the text "Version: 1.0
		// (0)".
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("About", "DroidVPN VersionCode()", e);
		}
		
		// Set the version name / code
		versionText = findViewById(R.id.txtVersion);
		// For example, name 2.3 and code 45 give "Version: 2.3 (45)".
		versionText.setText("Version: " + versionName + " (" + versionCode + ")");

		backButton = findViewById(R.id.BackButton);
		backButton.setOnClickListener(backClickListener);
	}

	// Close the About activity
	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Closes this activity, returning to the previous screen.
			finish();
		}
    };
}
