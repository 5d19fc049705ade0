package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

/**
 * Account configuration screen
 */
public class AccountActivity extends AppCompatActivity {

	/**
	 * These static fields are shared with worker threads and listeners. appContext is set in
	 * onCreate, which runs before onStart.
	 */
	private static Context appContext;
	private static String filesPath;
	ConfigManager config;
	/**
	 * onPause sets this to true. The worker threads and the UI handler check it, so they stop
	 * touching the screen once it has been left.
	 */
	private static boolean paused;

	// Controls for UI
	private TextInputEditText usernameInput;
	private TextInputEditText passwordInput;
	private TextInputLayout passwordLayout;
	private TextView forgotPasswordView;
	private Button saveButton;
	private Button registerButton;
	private TextView backView;
	private ProgressBar progressBar;

	// Start loading this activity
	@Override
	public void onStart() {
		super.onStart();
		try {
			// This is cleared on every start, so a returning screen loads the credentials again.
			AccountActivity.paused = false;
			progressBar.setVisibility(View.VISIBLE);

			// Disable inputs
			usernameInput.setEnabled(false);
			passwordInput.setEnabled(false);
			this.saveButton.setEnabled(false);
			this.saveButton.setText(R.string.loading);
			this.passwordLayout.setPasswordVisibilityToggleEnabled(false);

			// Callback to update UI from thread
			@SuppressLint("HandlerLeak") final
			Handler uiHandler = new Handler( new Handler.Callback() {
				// The handler is created on the main thread, so it runs there. The worker thread
				// only signals it with sendEmptyMessage.
				@Override
				public boolean handleMessage(Message msg) {
					// Stored values equal to "Username" or "password" are placeholders and leave
					// the field untouched.
					if (!AccountActivity.paused) {
						// Load and display the username and password, if we have it
						if (!ConfigManager.username.contentEquals("Username")) {
							usernameInput.setText(ConfigManager.username);
						}
						if (!ConfigManager.password.contentEquals("password")) {
							restorePassword();
						}

						// Re-enable inputs
						progressBar.setVisibility(View.INVISIBLE);
						usernameInput.setEnabled(true);
						passwordInput.setEnabled(true);
						saveButton.setEnabled(true);
						saveButton.setText(R.string.save_login_details);
					}
					return true;
				}
			});

			// Run worker thread to fetch credentials
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// Wait for context
						while (!AccountActivity.paused && appContext == null) {
							// This polls once per second until a context exists or the screen is
							// paused.
							Thread.sleep(1000);
						}
						if (!AccountActivity.paused) {
							filesPath = appContext.getFilesDir().getAbsolutePath() + File.separator;
							String libPath = getApplicationInfo().nativeLibraryDir + File.separator;

							// Get the VPN config file
							config = ConfigManager.getInstance();
							// The config is a shared singleton and is loaded only once. A failed
							// load is only logged, and the UI is still re-enabled.
							if (!config.isLoaded()) {
								if (!config.loadConfig(filesPath, libPath)) {
									Log.e("AccountActivity", "Cannot load config file!");
								}
							}

							// Update UI with loaded config
							uiHandler.sendEmptyMessage(0);

						}
					}
					catch(Exception e) {
						Log.e("AccountActivity", "onAttach.Thread", e);
					}
				}
			};
			thread.start();
		} catch(Exception e) {
			Log.e("AccountActivity", "onAttach Error", e);
		}
	}

	// Stop loading this activity
	@Override
	public void onPause() {
		super.onPause();
		if (appContext !=null)
			DeviceUtils.hideKeyboard(appContext);
		AccountActivity.paused = true;
		Log.i("AccountActivity","Exiting onPause()");
	}

	// Replace password with ***, length shows how many digits is the password
	// If the stored value is longer than 64 characters, its end holds the password length
	private void restorePassword() {
		// The stored form is a 64-character digest followed by the plain password length in
		// decimal, as built when saving. For example, 64 hex characters plus "8" make 65
		// characters, giving a suffix of 8. The suffix must be all digits for parseInt.
		if ((ConfigManager.password.length() > 64) && (ConfigManager.password.length() < 40+64)) {
			// Find how many * is in password
			int passwordLength = Integer.parseInt(ConfigManager.password.substring(64));
			// Any length above 40 falls back to showing the placeholder text.
			if (passwordLength <= 40) {
				String mask = "";
				for (int i=0; i< passwordLength; i++) {
					mask += "*";
				}
				this.passwordInput.setText(mask);
			} else {
				// Invalid password saved. Set to "password"
				this.passwordInput.setText("password");
			}
		} else if ((ConfigManager.password.length() > 40) && (ConfigManager.password.length() < 4)) {
			// Invalid password. Set to "password"
			this.passwordInput.setText("password");
		} else {
			// Show the stored value as is
			this.passwordInput.setText(ConfigManager.password);
		}
	}

	// Start this activity
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AccountActivity", "onCreate()");

		// This is kept static so that the worker threads and the click listeners can reach a
		// context.
		appContext = this;

		UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
				uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION )
			setTheme(R.style.DarkTheme);
		else
			setTheme(R.style.LightTheme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if ((getResources().getBoolean(R.bool.is_mobile_phone) &&
				uiManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)) {
			Log.d("AccountActivity", "Setting to SCREEN_ORIENTATION_PORTRAIT)");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.account_activity);

		// Inflate views
		progressBar = findViewById(R.id.progressBar);
		saveButton = findViewById(R.id.btnSave);
		saveButton.setOnClickListener(saveClickListener);
		forgotPasswordView = findViewById(R.id.ForgotPassword);
		forgotPasswordView.setOnClickListener(forgotPasswordClickListener);
		backView = findViewById(R.id.BackButton);
		backView.setOnClickListener(backClickListener);
		registerButton =  findViewById(R.id.btnRegister);
		registerButton.setOnClickListener(registerClickListener);
		usernameInput = findViewById(R.id.txtUsername);
		passwordInput = findViewById(R.id.txtPassword);
		passwordLayout = findViewById(R.id.input_layout_password);

		// Handle focus changes on the password field
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String currentPassword=passwordInput.getText().toString();
				// Asterisks are ignored, so 0 means the field is empty or holds only the mask.
				int passwordLength = currentPassword.replace("*", "").length();

				// Lost focus
				if (!hasFocus) {
					// If focus is lost with nothing typed beyond the mask, the masked form of the
					// stored password is shown again.
					if (passwordLength == 0) {
						// Restore hidden password by adding back * characters
						restorePassword();
						// Disable reveal password option for the masked password
						passwordLayout.setPasswordVisibilityToggleEnabled(false);
					} else if ((passwordLength == 0) || (currentPassword.equals("password"))) {
						// Disable reveal password option if input corresponds to default value
						passwordLayout.setPasswordVisibilityToggleEnabled(false);
					} else {
						// Enable reveal password option if there is a password entered and user tapped outside input
						passwordLayout.setPasswordVisibilityToggleEnabled(true);
					}
				} else {
					// Got focus
					if ((passwordLength == 0) || (currentPassword.equals("password"))) {
						// Remove all characters if value corresponds to default value
						passwordInput.setText("");
					}
					// Enable reveal password option if there is a password entered and user tapped into input
					passwordLayout.setPasswordVisibilityToggleEnabled(true);
				}
			}
		});
	}

	// Close this activity on Back button click
	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The screen closes only once onCreate has set appContext.
			if (appContext != null)
				finish();
		}
    };

	// Open the web site for password resets
    private OnClickListener forgotPasswordClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/forgot-password"));
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(appContext, getText(R.string.failed_urlopen_reset_pass), Toast.LENGTH_SHORT).show();
			}
		}
    };

    // Display the signup web page
	private OnClickListener registerClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/signup"));
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(appContext, getText(R.string.failed_urlopen_registration), Toast.LENGTH_SHORT).show();
			}
		}
	};

	// Get the entered credentials, encrypt the password and save them
	private OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String username = usernameInput.getText().toString();

			// Confirm username is not an email address
			if (username.contains("@")) {
				// A username containing "@" is rejected with a dialog, and nothing is saved.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(AccountActivity.this);
				alertDialog.setTitle("Account Details")
						.setMessage("Invalid username.\n" +
								"\nPlease enter your username and not an email address."
						)
						.setCancelable(true)
						.show();
			} else {
				// Worker thread to save the configuration
				AccountActivity.paused = false;
				progressBar.setVisibility(View.VISIBLE);
				saveButton.setEnabled(false);
				saveButton.setText(R.string.saving);

				// Handler to update the UI once saving completes
				@SuppressLint("HandlerLeak") final
				Handler uiHandler = new Handler( new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// This runs on the main thread after a successful save and closes the
						// screen. If saving throws, no message is sent and the button stays
						// disabled.
						progressBar.setVisibility(View.INVISIBLE);
						saveButton.setText(R.string.save);
						saveButton.setEnabled(true);
						finish();
						return true;
					}
				});

				// Worker thread to save credentials
				Thread thread  = new Thread(){

					@Override
					public void run() {
						try {
							String username = usernameInput.getText().toString();
							// Encrypt password
							String password = passwordInput.getText().toString();
							config.applyOption("username", username);
							// The password is rewritten only when something other than the mask or
							// the placeholder was typed. Otherwise the stored digest is kept
							// unchanged.
							int passwordLength = password.replace("*","").length();
							if ((passwordLength > 0) && (!password.equals("password"))) {
								// The stored value is the SHA-256 hex of the password plus a fixed
								// suffix, followed by the plain length. For example, an
								// 8-character password is saved as 64 hex characters and then "8",
								// which restorePassword reads back from index 64.
								String encPassword = DeviceUtils.sha256Hex(password + DeviceUtils.decryptString("UVZCCRaXLKMPd33VVINDPRghUNKMTzgLOTbORXxjZMHIbSjWZvbjVPX3a2EUBQQ2O1uRS6HkGcR", appContext)) + password.length();
								config.applyOption("password", encPassword);
							}
							// filesPath is set by the worker that onStart launches, so saving
							// relies on that worker having run.
							config.saveConfig(filesPath + "droidvpn.conf");

							uiHandler.sendEmptyMessage(0);
						}
						catch(Exception e) {
							Log.e("AccountActivity", "onClick.Thread()", e);
						}
					}
				};
				thread.start();
			}
		}
	};
}
