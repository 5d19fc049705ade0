/*
 * Settings screen built from the app_preferences XML whose edits are turned into ConfigManager
 * options. On view creation it loads the config if needed, hides the root-only switches, seeds the
 * summaries and wires a toggle that either deletes the copied ECF file or opens FilePicker. The
 * picked file returns through onActivityResult: an .ecf file is copied into the data directory and
 * a .dcf file is merged through ConfigManager.loadDcf. The change listener is active only between
 * onStart and onStop. onStop asks DroidVPNService to reload and saves droidvpn.conf when
 * ConfigManager reports changes. Nested preference screens open as SubSettingsFragment instances.
 */
package com.ixvedex.droidvpn;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;
import java.io.IOException;

/**
 * Implements the start-screen callback so nested screens open in a SubSettingsFragment, and the
 * change listener so each edited preference reaches ConfigManager.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * One Toast reused by every DeviceUtils.showToast call here; it is created at the end of
	 * onViewCreated and stays null if creation throws.
	 */
	private Toast toast;

	ConfigManager config;
	/**
	 * Absolute files directory with a trailing separator; the ECF copy and droidvpn.conf are
	 * addressed relative to it.
	 */
	String dataDir;

	ListPreference connectOnlyPref, udpModePref;

	Preference loadConfigPref;

	/**
	 * Display name of the loaded ECF, read from the "ecf_file" preference and updated after a
	 * pick; the copy on disk is always written as DroidVPN.ECF.
	 */
	String ecfFileName;

	/**
	 * Called during {@link #onCreate(Bundle)} 
	 * to supply the preferences for this fragment. Subclasses are expected to 
	 * call {@link #setPreferenceScreen(PreferenceScreen)} either directly or via 
	 * helper methods such as {@link #addPreferencesFromResource(int)}.
	 *
	 * @param savedInstanceState If the fragment is being re-created from a previous 
	 * saved state, this is the state
	 * @param rootKey If non-null, this preference fragment should be rooted at the 
	 * {@link PreferenceScreen} with this key. If null, then the rootKey of the 
	 * arguments will be used (provided via {@link #setArguments(Bundle)})
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Ignores rootKey and inflates the whole XML; SubSettingsFragment overrides this to root
		// at a nested screen.
		addPreferencesFromResource(R.xml.app_preferences);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("SettingsFragment", "onViewCreated()");
		PreferenceScreen prefScreen = getPreferenceScreen();
		SwitchPreferenceCompat runAsRootPref = findPreference("bool_run_as_root");
		SwitchPreferenceCompat useVpnService = findPreference("bool_use_vpnservice_api");
		config = ConfigManager.getInstance();
		dataDir = getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
		String nativeLibsDir = getActivity().getApplicationInfo().nativeLibraryDir + File.separator;
		// Loads the config only when it is not already loaded; a failure is just logged and the
		// screen still builds.
		if (!ConfigManager.isLoaded() && !ConfigManager.loadConfig(dataDir, nativeLibsDir))
			Log.e("SettingsFragment", "Cannot load config file!");
		if (runAsRootPref != null) {
			// The root and VPNService switches share one rule: both are removed unless the device
			// is rooted and on API 14 or later.
			if (!DeviceUtils.isDeviceRooted()
					|| !DeviceUtils.isApi14OrHigher()) {
				prefScreen.removePreference(runAsRootPref);
			}
		}
		if (useVpnService != null) {
			if (!DeviceUtils.isDeviceRooted()
					|| !DeviceUtils.isApi14OrHigher()) {
				prefScreen.removePreference(useVpnService);
			}
		}
		loadConfigPref = findPreference("load_config");
		connectOnlyPref = findPreference("connect_only_on");
		udpModePref = findPreference("udp_mode");
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Summaries are seeded from stored values here because the change listener only fires on
		// later edits.
		ecfFileName = sharedPref.getString("ecf_file", "DroidVPN.ECF");
		updateConnectOnlySummary(sharedPref.getString("connect_only_on", "0"));
		updateUdpModeSummary(sharedPref.getString("udp_mode", "0"));
		if (loadConfigPref != null) {
			// The title follows whether the copied file exists in dataDir, not the ecf_file
			// preference, which can still name a file that was unloaded.
			if (DeviceUtils.fileExists(dataDir + "DroidVPN.ECF")) {
				loadConfigPref.setTitle(R.string.unload_ecf);
				loadConfigPref.setSummary("Loaded " + ecfFileName + " file");
			} else {
				loadConfigPref.setTitle(R.string.load_ecf);
				loadConfigPref.setSummary(R.string.load_ecf_summary);
			}
			loadConfigPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// The click acts as a toggle: with a copy present it deletes it and
							// resets the title, otherwise it opens FilePicker.
							if (DeviceUtils.fileExists(dataDir
									+ "DroidVPN.ECF")) {
								DeviceUtils.deleteFile(dataDir
										+ "DroidVPN.ECF");
								Log.d("SettingsFragment",
										"Unloading DroidVPN.ECF");
								DeviceUtils.showToast(ecfFileName
										+ " is now unloaded!", toast);
								loadConfigPref.setTitle(R.string.load_ecf);
								loadConfigPref
										.setSummary(R.string.load_ecf_summary);
							} else {
								if (ContextCompat.checkSelfPermission(getActivity(),
										Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									// Returning false after asking for permission means the picker
									// does not open on this tap; the user taps again once access
									// is granted.
									ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
									return false;
								}

								Intent intent = new Intent(getActivity(),
										FilePicker.class);
								// Request code 16 is matched in onActivityResult, which copies or
								// applies the picked file.
								startActivityForResult(intent, 16);
							}
							return true;
						}
					});
		}
		try {
			toast = Toast.makeText(getActivity().getApplicationContext(),
					"", Toast.LENGTH_LONG);
		} catch (Exception e) {
		}
	}

	/**
	 * Registration here pairs with unregistration in onStop, so edits are forwarded only while the
	 * fragment is started.
	 */
	public void onStart() {
		super.onStart();
		Log.d("SettingsFragment", "SettingsFragment onStart()");
		// Register SharedPreference changes listener

		androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

	}

	public void onStop() {
		super.onStop();
		Log.d("SettingsFragment", "onStop()");
		// Signal the VPN service to reload configuration
		Intent intent = new Intent(getActivity().getApplicationContext(),
				DroidVPNService.class);
		// The service is sent this reload action on every stop, whether or not any setting
		// changed.
		intent.setAction("#RELOADCONFIG");
		getActivity().startService(intent);

		// Unregister SharedPreference changes listener
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

		if (dataDir == "") {
			dataDir = getActivity().getFilesDir().getAbsolutePath()
					+ File.separator;
		}

		// droidvpn.conf is written only when ConfigManager reports modifications.
		if (ConfigManager.isModified())
		{
			ConfigManager.saveConfig(dataDir + "droidvpn.conf");
		}
	}

	/**
	 * Falls back to the default when getString throws, for example when the key holds a boolean or
	 * int value.
	 */
	private String getPrefString(SharedPreferences sharedPref, String key,
								 String defaultValue) {
		try {
			return sharedPref.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPref,
										  String key) {
		try {
			// connect_only_on refreshes its summary and then passes its raw string value through.
			if (key.contentEquals("connect_only_on")) {
				updateConnectOnlySummary(getPrefString(sharedPref, key, "0"));
				ConfigManager.applyOption(key, getPrefString(sharedPref, key, "0"));
			} else {
				Log.d("SettingsFragment", "Updating " + key + " setting");
				String value = "0";
				if (key.contentEquals("udp_mode")) {
					updateUdpModeSummary(getPrefString(sharedPref, key, "0"));
					value = getPrefString(sharedPref, key, "0");
				} else if (key.startsWith("bool_")) {
					value = sharedPref.getBoolean(key, false) ? "1" : "0";
					ConfigManager.applyOption(key.substring(5), value);
					return;
				} else if (key.startsWith("int_")) {
					Log.d("SettingsFragment", key.substring(4) + " = " + sharedPref.getInt(key, 0));
					ConfigManager.setOption(key.substring(4), sharedPref.getInt(key, 0));
					return;
				} else if (key.equalsIgnoreCase("udp_port")
						|| key.equalsIgnoreCase("tcp_port")
						|| key.equalsIgnoreCase("udp_local_port")
						|| key.equalsIgnoreCase("tcp_local_port")) {
					// An empty or out-of-range port rewrites the stored setting to "0" and sends
					// "0"; "8080" is sent unchanged.
					String port = getPrefString(sharedPref, key, "");
					if (port != "") {
						int n = 0;
						try {
							n = Integer.parseInt(port);
						} catch (NumberFormatException ex) {
							port = "0";
						}
						// Non-numeric text leaves n at 0 with port set to "0", so it passes this
						// check and "0" is sent.
						if (n > DroidConstants.MAX_PORT_NUMBER || n < 0) {
							DeviceUtils.saveStringSetting(key, "0",
									getActivity());
						} else
							value = port;
					} else {
						DeviceUtils.saveStringSetting(key, "0", getActivity());
					}
					ConfigManager.applyOption(key, value);
					return;
				} else if (key.equalsIgnoreCase("link_mtu")) {
					// An accepted MTU is 0 or in 552..1450; 1500 or 300 is stored back and sent as
					// "0", while 1400 is sent as typed.
					String mtu = getPrefString(sharedPref, key, "");
					if (mtu != "") {
						int n = 0;
						try {
							n = Integer.parseInt(mtu);
						} catch (NumberFormatException ex) {
							mtu = "0";
						}
						if (n > 1450) {
							DeviceUtils.saveStringSetting(key, "0",
									getActivity());
						} else if (n > 0 && n < 552) {
							DeviceUtils.saveStringSetting(key, "0",
									getActivity());
						} else if (n < 0) {
							DeviceUtils.saveStringSetting(key, "0",
									getActivity());
						} else
							value = mtu;
					} else {
						DeviceUtils.saveStringSetting(key, "0", getActivity());
					}
					ConfigManager.applyOption(key, value);
					return;
				} else if (key.equalsIgnoreCase("http_headers")) {
					// An empty header template falls back to a default request; otherwise newline
					// and carriage-return characters are removed, since the template writes line
					// ends as [crlf] tokens.
					value = getPrefString(sharedPref, key, "");

					Log.d("SettingsFragment", key + " = " + value);
					if (value.isEmpty()) {
						value = "POST / HTTP/1.1[crlf]Host: www.google.com[crlf]Connection: keep-alive[crlf][crlf]";
					} else {
						value = value.replaceAll("[\n\r]", "");
					}
				} else if (key.equalsIgnoreCase("proxy_http_headers")) {
					// The proxy template follows the same rule, with a CONNECT default that uses
					// the [host_port] token.
					value = getPrefString(sharedPref, key, "");
					Log.d("SettingsFragment", key + " = " + value);

					if (value.isEmpty()) {
						value = "CONNECT [host_port] HTTP/1.1[crlf][crlf]";
					} else {
						value = value.replaceAll("[\n\r]", "");
					}
				} else {
					// Any other key is forwarded as its string value, or as empty if it is absent
					// or unreadable.
					Log.d("SettingsFragment", key + " = "
							+ getPrefString(sharedPref, key, ""));
					value = getPrefString(sharedPref, key, "");
				}

				ConfigManager.applyOption(key, value);
			}
		} catch (Exception e) {
			// Any exception while reading or applying a key is reported by toast instead of
			// propagating to the preference framework.
			DeviceUtils.showToast("Failed to save config " + key, toast);
		}
	}

	/**
	 * Values other than "0", "1" and "2" leave the existing summary unchanged.
	 */
	private void updateConnectOnlySummary(String value) {
		if (connectOnlyPref != null) {
			if (value.contentEquals("0")) {
				connectOnlyPref.setSummary(R.string.wifi_plus_mobile);
			} else if (value.contentEquals("1")) {
				connectOnlyPref.setSummary(R.string.wifi_only);
			} else if (value.contentEquals("2")) {
				connectOnlyPref.setSummary(R.string.mobile_only);
			} else {
				return;
			}
		}
	}

	/**
	 * Same scheme as connect_only_on: "0" is normal, "1" mode1, "2" compatv2, and other values
	 * keep the old summary.
	 */
	private void updateUdpModeSummary(String value) {
		if (udpModePref != null) {
			if (value.contentEquals("0")) {
				udpModePref.setSummary(R.string.udp_mode_normal);
			} else if (value.contentEquals("1")) {
				udpModePref.setSummary(R.string.udp_mode_mode1);
			} else if (value.contentEquals("2")) {
				udpModePref.setSummary(R.string.udp_mode_compatv2);
			} else {
				return;
			}
		}
	}

	/**
	 * Copies the picked file over dataDir/DroidVPN.ECF; on IOException it shows the message and
	 * returns false, so the caller skips updating the summary and preferences.
	 */
	private boolean loadEcf(String originData, String destData) {
		File f = new File(destData);
		try {
			File inFile = new File(originData);
			DeviceUtils.copyFile(inFile, f);
			loadConfigPref.setTitle(R.string.unload_ecf);
			DeviceUtils.showToast(originData + " is now loaded!", toast);
			return true;
		} catch (IOException ioe) {
			DeviceUtils.showToast(
					"Error loading DroidVPN.ECF : "
							+ ioe.getLocalizedMessage(), toast);
		}
		return false;
	}

	public void onPrepareOptionsMenu(Menu menu) {
		// Removes every menu item so this screen shows none of the activity's options.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// menu_action_update is consumed and does nothing here.
			case R.id.menu_action_update:
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/* Load the picked ECF or DCF file */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only FilePicker results with code 16 are handled, and the lowercased extension decides
		// the path: .ecf is copied in, .dcf is merged, and anything else is ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 16) {
			if (data.hasExtra("file_path")) {
				File f = new File(data.getStringExtra("file_path"));
				Log.d("SettingsFragment", "Loading " + f.getPath());
				if (DeviceUtils.fileExists(f.getPath())
						&& f.getPath().toLowerCase().endsWith(".ecf")) {
					if (!loadEcf(f.getPath(), dataDir + "DroidVPN.ECF"))
						return;
					loadConfigPref.setSummary("Loaded " + f.getName() + " file");
					ecfFileName = f.getName();
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(getActivity()
									.getApplicationContext());
					SharedPreferences.Editor editor = sharedPref.edit();
					// Stores the name and parent directory so the summary survives restarts; only
					// ecf_file is read back in this class.
					editor.putString("ecf_file", f.getName());
					editor.putString("ecf_file_path", f.getParent());
					editor.apply();
				} else if (DeviceUtils.fileExists(f.getPath())
						&& f.getPath().toLowerCase().endsWith(".dcf")) {
					if (ConfigManager.loadDcf(f.getPath(), dataDir)) {
						DeviceUtils.showToast(f.getName()
								+ " is now applied to your current settings!", toast);
					} else {
						DeviceUtils.showToast("Failed to load " + f.getName()
								+ "!", toast);
					}
				}
			}
		}
	}

	/**
	 * Returning this makes the preference library route taps on nested screens to
	 * onPreferenceStartScreen below.
	 */
	@Override
	public Fragment getCallbackFragment() {
		return this;
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
		Log.d("SettingsFragment", "onPreferenceStartScreen()");
		Bundle args = new Bundle();
		// The child is rooted at the tapped screen's key, which the library hands to
		// SubSettingsFragment as rootKey.
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());

		Fragment fragment = new SubSettingsFragment();
		fragment.setArguments(args);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.enter_from_left,
				R.anim.exit_to_right,
				R.anim.enter_from_right,
				R.anim.exit_to_left);
		// A back-stack entry named by the key lets Back return to the parent screen with the
		// reverse animations.
		ft.addToBackStack(pref.getKey());
		//TODO: find a better way to get view id instead of getting it's parent and cast it to ViewGroup
		ft.replace(((ViewGroup) getView().getParent()).getId(), fragment, pref.getKey());
		ft.commit();

		// Returning true tells the preference library the navigation was handled.
		return true;
	}
}
