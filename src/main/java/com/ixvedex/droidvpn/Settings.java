/*
 * A settings screen built from the settings XML. It attaches validating change listeners to the
 * protocol preference and to the bind, TCP and UDP port preferences. On every resume it checks for
 * root on a background thread, shows a progress dialog, and gets the result back through a
 * main-thread Handler. That callback then undoes choices that need root, sets up the VpnService
 * and ownership options, and dismisses the progress dialog. The static isRooted flag is shared by
 * the listeners and that callback. When the activity is destroyed it asks the service to reload
 * its configuration.
 */
package com.ixvedex.droidvpn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, DroidConstants {
	private static final String TAG = "Settings";
	private static final String LogTag = "Settings";
	/**
	 * These are static so the Handler callback in onResume can reach them. onCreate reassigns them
	 * for each new activity instance.
	 */
	private static ListPreference protoType;
	private static CheckBoxPreference FixOwnership, UseVpnServiceAPI;
	private static EditTextPreference bindPort;
	HTTPHeadersDialog HTTPHeadersSettings;
	ProxySettingsDialog ProxySettings;

	/**
	 * Once true, the check thread in onResume skips DeviceUtils.isRootAvailable. It falls back to
	 * false only when a check reports no root.
	 */
	private static boolean isRooted = false;

	private static ProgressDialog progress;
	/**
	 * Set by onPause, so a late root result does not try to dismiss the progress dialog after the
	 * user has left.
	 */
	private boolean exited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_background));
		getActionBar().setTitle(R.string.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		protoType = (ListPreference) findPreference("protoType");
		bindPort = (EditTextPreference) findPreference("bindPort");
		EditTextPreference tcpPort = (EditTextPreference) findPreference("tcpPort");
		EditTextPreference udpPort = (EditTextPreference) findPreference("udpPort");
		UseVpnServiceAPI = (CheckBoxPreference) findPreference("UseVpnServiceAPI");
		FixOwnership = (CheckBoxPreference) findPreference("FixOwnership");
		HTTPHeadersSettings = (HTTPHeadersDialog) findPreference("HTTPHeadersSettings");
		ProxySettings = (ProxySettingsDialog) findPreference("ProxySettings");

		// Startup gate: the header and proxy dialogs stay usable only when the displayed protocol
		// entry is tcp.
		if (protoType.getEntry().toString().compareToIgnoreCase("tcp") != 0) {
			HTTPHeadersSettings.setEnabled(false);
			HTTPHeadersSettings.setSummary(R.string.option_tcp_only);
			ProxySettings.setEnabled(false);
			ProxySettings.setSummary(R.string.option_tcp_only);
		}

		protoType.setSummary(getText(R.string.connect_using) + " "
				+ protoType.getEntry());
		protoType
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Returning false rejects the change, so ICMP without root is never
						// stored.
						boolean result = false;
						// ICMP selected but no root?
						if (!isRooted
								&& newValue.toString().compareToIgnoreCase(
										"icmp") == 0) {
							ShowAlert(
									getText(R.string.connection_protocol)
											.toString(),
									getText(R.string.no_root_icmp).toString());
						} else {
							if (newValue.toString().compareToIgnoreCase("tcp") == 0) {
								HTTPHeadersSettings.setEnabled(true);
								HTTPHeadersSettings
										.setSummary(R.string.http_headers_desc);
								ProxySettings.setEnabled(true);
								ProxySettings
										.setSummary(R.string.proxy_settings_desc);
							} else {
								HTTPHeadersSettings.setEnabled(false);
								HTTPHeadersSettings
										.setSummary(R.string.option_tcp_only);
								ProxySettings.setEnabled(false);
								ProxySettings
										.setSummary(R.string.option_tcp_only);
							}
							// The summary is built from the raw new value. For example, "tcp"
							// gives the connect_using text followed by " TCP".
							preference.setSummary(getText(R.string.connect_using)
									.toString()
									+ " "
									+ newValue.toString().toUpperCase());
							result = true;
						}

						return result;
					}
				});

		// BindPort
		SetPortSummary(bindPort, getText(R.string.bind_droidvpn_to).toString(),
				getText(R.string.bind_random).toString());
		bindPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Save as long as there is a length and a port up to 65535
				if (newValue.toString().length() == 0
						|| Integer.parseInt(newValue.toString()) > DroidConstants.MAX_PORT_NUMBER) {
					return false;
				}
				boolean result = false;
				// bind root only to ports <= 1024
				if (!isRooted && Integer.parseInt(newValue.toString()) <= 1024
						&& Integer.parseInt(newValue.toString()) >= 1) {
					ShowAlert(getText(R.string.bind_local_port).toString(),
							getText(R.string.bind_root_only).toString());

				} else {
					if (newValue.toString().contentEquals("0")) {
						preference.setSummary(R.string.bind_random);
					} else {
						preference.setSummary(getText(
								R.string.bind_droidvpn_to).toString()
								+ " "
								+ newValue.toString());
					}
					result = true;
				}
				return result;
			}
		});

		// TCP Port
		SetPortSummary(tcpPort,
				getText(R.string.connect_to_server_tcp).toString(),
				getText(R.string.connect_random).toString());
		tcpPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Same empty and upper-bound checks as the bind port, but with no root
				// restriction, because this is the remote server's port.
				boolean result = false;
				// Save as long as there is a length and a port up to 65535
				if (newValue.toString().length() == 0
						|| Integer.parseInt(newValue.toString()) > DroidConstants.MAX_PORT_NUMBER) {
					result = false;
				} else {
					if (newValue.toString().contentEquals("0")) {
						preference.setSummary(R.string.connect_random);
					} else {
						preference.setSummary(getText(
								R.string.connect_to_server_tcp).toString()
								+ " " + newValue.toString());
					}
					result = true;
				}
				return result;
			}
		});

		// UDP Port
		SetPortSummary(udpPort,
				getText(R.string.connect_to_server_udp).toString(),
				getText(R.string.connect_random).toString());
		udpPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Unlike the TCP listener, this one also rejects negative values, which limits the
				// UDP port to 0..MAX_PORT_NUMBER.
				boolean result = false;
				// Save as long as there is a length b/w 0-65535
				if (newValue.toString().length() == 0
						|| Integer.parseInt(newValue.toString()) > DroidConstants.MAX_PORT_NUMBER
						|| Integer.parseInt(newValue.toString()) < 0) {
					result = false;
				} else {
					if (newValue.toString().contentEquals("0")) {
						preference.setSummary(R.string.connect_random);
					} else {
						preference.setSummary(getText(
								R.string.connect_to_server_udp).toString()
								+ " " + newValue.toString());
					}
					result = true;
				}
				return result;
			}
		});

	}

	protected void onResume() {
		super.onResume();
		exited = false;
		// Indeterminate and left on screen until the Handler callback or onPause dismisses it.
		progress = ProgressDialog.show(Settings.this, "",
				getText(R.string.loading_settings), true);
		// Created on the UI thread, so it is bound to that looper and handleMessage runs where
		// preferences can be changed.
		final android.os.Handler mIncomingHandler = new android.os.Handler(
				new android.os.Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The check thread sends what=1 for rooted and 0 otherwise.
						if (msg.what == 1)
							isRooted = true;
						else
							isRooted = false;

						// Any Changes if device is rooted or not
						// Change back from ICMP?
						if (!isRooted
								&& protoType.getValue().compareToIgnoreCase(
										"icmp") == 0) {
							protoType.setValue("udp");
							protoType.setSummary(getText(R.string.connect_using)
									.toString() + " UDP");
						}

						// Change back from the privileged port
						if (!isRooted
								&& Integer.parseInt(bindPort.getText()) <= 1024
								&& Integer.parseInt(bindPort.getText()) >= 1) {
							bindPort.setText("0");
							bindPort.setSummary(R.string.bind_random);
						}

						// Enable vpnServiceAPI
						if (DeviceUtils.isVpnServiceSupported()) {
							if (isRooted) {
								UseVpnServiceAPI.setEnabled(true);;
							} else {
								UseVpnServiceAPI.setEnabled(false);
								UseVpnServiceAPI.setChecked(true);
							}
						} else {
							UseVpnServiceAPI.setEnabled(false);
							UseVpnServiceAPI.setChecked(false);
							UseVpnServiceAPI.setSummary(R.string.ics_feature_only);
						}
						// This only ever enables FixOwnership and never disables it. Its default
						// state comes from the XML.
						if (isRooted)
							FixOwnership.setEnabled(true);

						if (!exited && progress.isShowing())
							progress.dismiss();
						return true;
					}
				});

		// The root check may block, so it runs off the UI thread and reports back only through
		// mIncomingHandler.
		new Thread() {
			public void run() {
				try {
					boolean rooted_device;
					if (isRooted) {
						// we already have root.. no need to check for it
						rooted_device = true;
					} else {
						rooted_device = DeviceUtils.isRootAvailable();
					}

					if (rooted_device)
						mIncomingHandler.sendEmptyMessage(1);
					else
						mIncomingHandler.sendEmptyMessage(0);

				} catch (Exception e) {
					Log.e(LogTag, "onCreate.Thread()", e);
				}
			}
		}.start();
	}

	/**
	 * Marks the screen as left and dismisses any open progress dialog.
	 */
	protected void onPause() {
		super.onPause();
		exited = true;
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		Log.i(LogTag, "Exiting onPause()");
	}

	/**
	 * Function: SetPortSummary Sets the summary and allows only a specific port
	 * range.
	 * 
	 * Parameters: EditTextPreference pref
	 */
	public void SetPortSummary(EditTextPreference pref, String SummaryText,
			String SummaryTextDefault) {
		// Stored values that are empty or outside 0..MAX_PORT_NUMBER are rewritten to "0". For
		// example, "" becomes "0" and gets the default summary, while "1194" gets SummaryText
		// followed by " 1194".
		if (pref.getText().length() == 0
				|| Integer.parseInt(pref.getText()) > DroidConstants.MAX_PORT_NUMBER
				|| Integer.parseInt(pref.getText()) < 0) {
			pref.setText("0");
		}

		if (pref.getText().contentEquals("0")) {
			pref.setSummary(SummaryTextDefault);
		} else {
			pref.setSummary(SummaryText + " " + pref.getText());
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
	}

	/**
	 * A plain notice. The Ok button has no listener and only closes the dialog.
	 */
	public void ShowAlert(String local_title, String local_message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setMessage(local_message).setTitle(local_title)
				.setCancelable(true).setPositiveButton("Ok", null).show();
	}

	// Force reload of the droid configuration; ask for a restart if the engine runs
	protected void onDestroy() {
		super.onDestroy();
		startService(new Intent(this, DroidVPNService.class).setAction("#RELOADCONFIG"));

		// Any engine status other than 0 is treated as running, so the user is told a restart is
		// needed.
		if (DroidVPNService.getEngineStatus() != 0) {
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.restart_settings,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (up) closes the screen. Every item returns true, so all of them count as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

}
