/*
 * Lets the user enter account credentials, stores them in the default shared preferences, and
 * opens the sign-up or password-reset page in a browser. onCreate fills the two fields from the
 * stored "Username" and "Password" values. The save button asks DroidVPNService to reload its
 * configuration, shows a blocking progress dialog and saves on a worker thread. That thread then
 * posts to a main-thread Handler, which dismisses the dialog and finishes the activity. The exited
 * flag is shared between the lifecycle methods and that Handler, so the Handler leaves the dialog
 * alone once onPause has already dismissed it.
 */
package com.ixvedex.droidvpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.zip.CRC32;

// Account activity
public class Account extends Activity {
	// LOG TAG
	private static final String TAG = "Account";

	// Local vars
	private Button btnSave;
	private Button btnRegister;
	private TextView forgot_password;
	private EditText txtUsername;
	private EditText txtPassword;
	/**
	 * True from onPause until the next onResume or save click; read by the save Handler on the
	 * main thread.
	 */
	private boolean exited = false;
	
	// Local progress dialog
	private static ProgressDialog progress;

	// After creating the activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Loading Account GUI...");
		super.onCreate(savedInstanceState);
		try {
			// Keep the soft keyboard hidden
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
			// Remove title bar
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
			// Set the layout
			setContentView(R.layout.account);
	
			// Get controls
			btnSave = findViewById(R.id.btnSave);
			btnSave.setOnClickListener(onLocalbtnSaveClick);
			
			forgot_password = findViewById(R.id.ForgotPassword);
			btnRegister = findViewById(R.id.btnRegister);
			btnRegister.setOnClickListener(onLocalbtnRegisterClick);
			
			txtUsername = findViewById(R.id.txtUsername);
			txtPassword = findViewById(R.id.txtPassword);
			
			// Get preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			
			// Load values
			txtUsername.setText(settings.getString("Username", "").toLowerCase());
			// The password is loaded exactly as stored, while the username above is lowercased,
			// matching how the save path writes them.
			txtPassword.setText(settings.getString("Password", ""));			
			
			// Set onclick listeners
			forgot_password.setOnClickListener(onLocalForgotPasswordClick);
			
		} catch (Exception e) {
			// Error in onCreate
			Log.e(TAG, "onCreate() Account.class", e);
		}
     }

	// Handles screen resume
	@Override
	protected void onResume() {
		super.onResume();
		exited = false;
	}
	
	// Screen shutdown
	@Override
	protected void onPause() {
		super.onPause();
		exited = true;
		// progress stays null until the first save click, hence the null check; dismissing here is
		// needed because the Handler skips its own dismiss once exited is true.
		if (progress != null && progress.isShowing()) progress.dismiss();
		Log.i(TAG, "Exiting onPause()");
	}

	// Handles screen shutdown
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
    // Save Changes
	private View.OnClickListener onLocalbtnSaveClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Make the service reload its configuration
			startService(new Intent(Account.this, DroidVPNService.class).setAction("#RELOADCONFIG"));

			// Reset exited
			exited = false;

			// Show progress
			progress = ProgressDialog.show(Account.this, "", getText(R.string.saving_please_wait), true);

			// Create handler
			Handler mIncomingHandler = new Handler(new Handler.Callback() {
				// The Handler is built inside onClick on the main thread, so it is bound to the
				// main looper and this callback runs there, where it may touch the dialog and call
				// finish() after the worker's message arrives.
				public boolean handleMessage(Message msg) {
					if (!exited && progress.isShowing()) {
						progress.dismiss();
					}
					finish(); // Finish activity
					return true;
				}
			});

			// Start a new thread
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// Save settings
		            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		            	final SharedPreferences.Editor editor = settings.edit();
		
						// The username is lowercased again before storing, so its CRC below is the
						// same whatever case was typed.
						String strUsername = txtUsername.getText().toString().toLowerCase();
						String strPassword = txtPassword.getText().toString();
						editor.putString("Username", strUsername);
						editor.putString("Password", strPassword);

						// Calculate the crc
						final CRC32 crc = new CRC32();
						
						// Calculate username hash (lowercase)
						crc.reset();
						crc.update(strUsername.getBytes(), 0, strUsername.length());
						
						// Save username hash (lowercase)
						final String strUsernameHash = Long.toHexString(crc.getValue());
						// Long.toHexString writes the CRC32 value, which lies in 0..0xFFFFFFFF, as
						// lowercase hex without leading zeros, so a value of 0x00ABCDEF is stored
						// as "abcdef", at most 8 characters.
						editor.putString("UsernameHash", strUsernameHash);
						
						// Calculate password hash (case sensitive)
						crc.reset();
						// Unlike the username, the password is not lowercased, so "Secret" and
						// "secret" give different CRC values.
						crc.update(strPassword.getBytes(), 0, strPassword.length());
						
						// Save password hash (case sensitive)
						final String strPasswordHash = Long.toHexString(crc.getValue());
						editor.putString("PasswordHash", strPasswordHash);
						
						// Save preferences
						editor.commit();
	
						// Send empty message
						mIncomingHandler.sendEmptyMessage(0);
							
					} catch (Exception e) {
						// Error in onClick
						Log.e(TAG, "onClick.Thread()", e);
						}
				}
			};
			thread.start();
		}
	};
	
	// Register
	private View.OnClickListener onLocalbtnRegisterClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the page in whichever app handles ACTION_VIEW for this URI; if there is none,
			// startActivity throws ActivityNotFoundException and a short toast is shown instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DroidConstants.SIGNUP_LINK));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getBaseContext(), getText(R.string.failed_urlopen_registration), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	// Forgot password
	private View.OnClickListener onLocalForgotPasswordClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Same pattern as registration, with the reset-password link and its own failure text.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DroidConstants.FORGOT_PASSWORD_LINK));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getBaseContext(), getText(R.string.failed_urlopen_reset_pass), Toast.LENGTH_SHORT).show();
			}
		}		
	};
}
