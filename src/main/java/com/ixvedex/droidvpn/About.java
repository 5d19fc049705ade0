/*
 * Shows the app's About screen. onCreate hides the title bar and locks phones, but not TVs, to
 * portrait. It then reads the installed package's version name and code and displays them, and the
 * back button just finishes the activity.
 */
package com.ixvedex.droidvpn;

import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class About extends AppCompatActivity {
	private TextView backButton;
	private TextView versionView;

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Close this page
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("About", "onCreate()");
		// Must run before setContentView below, since window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
// If we are on mobile phone
		if (getResources().getBoolean(R.bool.is_mobile_phone)) {
// and not on Android TV device
			if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
// Force to portrait mode
				Log.d("About", "Setting to SCREEN_ORIENTATION_PORTRAIT)");
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
		}		
		setContentView(R.layout.about_layout);
		
		// Fallback values used when the package lookup fails, which would display "Version: 1.0
		// (0)".
		int versionCode = 0;
		String versionName = "1.0";
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e("About","DroidVPN VersionCode()",nnfe);
		}	
		
		versionView = findViewById(R.id.txtVersion);
		// For example, versionName "2.3" and versionCode 45 produce "Version: 2.3 (45)".
		versionView.setText("Version: "+versionName+" ("+versionCode+")");

		backButton = findViewById(R.id.BackButton);
		backButton.setOnClickListener(backClickListener);
   	}
	

}
