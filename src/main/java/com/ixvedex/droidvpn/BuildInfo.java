/*
 * Exposes the device's Android SDK level and release string as constants.
 */
package com.ixvedex.droidvpn;

import android.os.Build;

public interface BuildInfo {
	public static final int sdkInt = Build.VERSION.SDK_INT;
	public static final String release = Build.VERSION.RELEASE;
}
