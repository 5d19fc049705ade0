/*
 * Roots the shared preference XML at rootKey and inherits SettingsFragment's handlers for nested
 * screens.
 */
package com.ixvedex.droidvpn;

import android.os.Bundle;

public class SubSettingsFragment extends SettingsFragment {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.app_preferences, rootKey);
	}
}
