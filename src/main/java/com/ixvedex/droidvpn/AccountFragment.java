/*
 * Lets the user view and save the account username and password. onStart shows a loading dialog
 * while a background thread gets the shared ConfigManager, loading the config file if needed, and
 * then a main-thread Handler fills the fields. Saving runs the reverse on another thread: it
 * writes the options and the config file, then its Handler finishes the activity. The static
 * paused flag and progressDialog are shared by these flows and onPause. A new password is stored
 * as sha256Hex of the password plus a decrypted constant, followed by the password's length, which
 * showSavedPassword uses to draw a mask.
 */
package com.ixvedex.droidvpn;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.textfield.TextInputEditText;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class AccountFragment extends Fragment {
	/**
	 * Static so that onPause can reach the dialog shown by a load or save handler; each new show
	 * replaces the previous reference.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Set true by onPause and reset when a new load or save starts, so handlers skip dismissing a
	 * dialog onPause already closed.
	 */
	private static boolean paused = false;
	/**
	 * Files directory path ending in a separator, set by the onStart thread; the save listener
	 * appends the config file name to it.
	 */
	private static String configDir;

	private Button saveButton;
	private Button registerButton;
	private TextInputEditText usernameField;
	private TextInputEditText passwordField;
	private TextView forgotPasswordView;
	private TextView backButton;

	/**
	 * Assigned on the onStart background thread; the save listener and showSavedPassword both rely
	 * on that assignment having happened.
	 */
	ConfigManager config;

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Show Save Pending
			paused = false;
			progressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.saving_please_wait), true);
			// Created on the main thread during onClick, so its callback runs there and may touch
			// the dialog and activity; it finishes the activity even when paused.
			final Handler handler = new Handler(new Handler.Callback() {
				public boolean handleMessage( Message msg ) {
					if ( !paused && progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					getActivity().finish();
					return true;
				}
			});
			Thread thread = new Thread() {
				public void run() {
					try {
						String newUsername = usernameField.getText().toString();
						String newPassword = passwordField.getText().toString();
						config.applyOption("username", newUsername);
						// Fields made only of asterisks, or holding the word "password", are
						// placeholders written by showSavedPassword and mean "keep the stored
						// password". For example, "****" strips to length 0 and is skipped, while
						// "ab**" strips to "ab" and is hashed.
						if ( newPassword.replace("*", "").length() > 0 && !newPassword.equals("password") ) {
							// Appends the typed length, so a 6-character password yields the
							// digest followed by "6", which showSavedPassword reads back.
							newPassword = DeviceUtils.sha256Hex(newPassword + DeviceUtils.decryptString("UVZEYXiHVHHZc09KEEBHDDcvNOFMZyiDQEhZQQqxXTGZxDkVQhpfSVC8i7BUDCW7O2jER9ApUmN", getContext())) + newPassword.length();
							config.applyOption("password", newPassword);
						}
						// The handler message is sent only after this write; if any step throws,
						// the exception is logged and the activity is not finished.
						config.saveConfig(configDir+"droidvpn.conf");
						// Close Save Pending
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						Log.e("Account","onClick.Thread()",e);
					}
				}
			};
			thread.start();
		}
	};

	private View.OnClickListener registerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Open Create Account page
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://vpnservice.example/signup"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(getActivity().getApplicationContext(),getText(R.string.failed_urlopen_registration), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Open Reset Password page
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://vpnservice.example/forgot-password"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(getActivity().getApplicationContext(),getText(R.string.failed_urlopen_reset_pass), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Close the account page
			getActivity().finish();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_fragment, container, false);
    }	
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Save button to close Account activity
		saveButton = view.findViewById(R.id.btnSave);
		saveButton.setOnClickListener(saveClickListener);
		
		// Link to the Password reset page
		forgotPasswordView = view.findViewById(R.id.ForgotPassword);
		forgotPasswordView.setOnClickListener( forgotPasswordClickListener );

		backButton = view.findViewById(R.id.BackButton);
		backButton.setOnClickListener(backClickListener);
		
		// Link to the Account registration page
		registerButton = view.findViewById(R.id.btnRegister);
		registerButton.setOnClickListener( registerClickListener );

		usernameField = view.findViewById(R.id.txtUsername);
		passwordField = view.findViewById(R.id.txtPassword);
		// Clears a placeholder when the field gains focus so typing starts empty. When focus
		// leaves an empty field, the saved display is restored, so saving then keeps the stored
		// password.
		passwordField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			public void onFocusChange( View v, boolean hasFocus ) {
				// If gained focus and we have masked password
				if ( hasFocus ) {
					String currentTxt = passwordField.getText().toString();
					if ( currentTxt.replace("*","").length() == 0 || currentTxt.equals("password") ) {
						passwordField.setText("");
					}
				} else {
					String currentTxt = passwordField.getText().toString();
					if ( currentTxt.length() == 0 ) {
						showSavedPassword();
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		DeviceUtils.hideKeyboard(getActivity());
		paused = true;
		// The dialog is null if neither a load nor a save has started yet.
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
		Log.i("Account", "Exiting onPause()");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Load and show saved Account info, check if available
		try {
			paused = false;
			progressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.loading), true);

			// Unlike the save handler, this one does all its work only while not paused and the
			// loading dialog is still up.
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if ( !paused && progressDialog.isShowing() ) {
						// Show saved username
						if ( !config.username.contentEquals("Username") ) {
							// "Username" and "password" are treated as default values meaning
							// nothing is saved, so they are not copied into the fields.
							usernameField.setText(config.username);
						}
						// Show saved password masked
						if ( !config.password.contentEquals("password") ) {
							showSavedPassword();
						}
						progressDialog.dismiss();
					}
					return true;
				}
			});
			Thread thread = new Thread() {
				public void run() {
					try {
						configDir = getActivity().getApplicationContext().getFilesDir().getAbsolutePath()+File.separator;

						// Init config manager and load config file data
						config = ConfigManager.getInstance();
						// ConfigManager is shared, so a config already loaded by another screen is
						// reused.
						if ( !config.isLoaded() ) {
							// A failed load is only logged; the handler still fires and shows
							// whatever values the config holds.
							if ( !config.loadConfig(configDir, getActivity().getApplicationInfo().nativeLibraryDir + File.separator) ) {
								Log.e("Account", "Cannot load config file!");
							}
						}
						// Close Load pending
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						Log.e("Account", "onClick.Thread()", e);
					}
				}
			};
			thread.start();
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The logs item is consumed here without any action.
		if ( id == R.id.menu_action_logs ) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu hides every options-menu item while this fragment is shown.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}	
		
	/**
	 * Shows the saved password in the password field, masked when its length is stored.
	 */
	private void showSavedPassword() {
		// Values of 65 to 103 characters are read as a 64-character digest plus a length suffix.
		// For example, a suffix of "8" gives eight asterisks, while lengths over 40 show the
		// "password" placeholder instead.
		if ( config.password.length() > 64 && config.password.length() < 104 ) {
			int pass_len = Integer.parseInt( config.password.substring(64) );
			if ( pass_len <= 40 ) {
				String masked_pass = "";
				for ( int pl = 0; pl < pass_len; pl++ ) {
					masked_pass += "*";
				}
				passwordField.setText(masked_pass);
			} else {
				passwordField.setText("password");
			}
		} else if ( config.password.length() > 40 && config.password.length() < 4 ) {
			passwordField.setText("password");
		} else {
			// Any other stored value is shown exactly as stored.
			passwordField.setText(config.password);
		}
	}
			
} // End class
