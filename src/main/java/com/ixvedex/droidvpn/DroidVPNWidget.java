/*
 * Rebuilds the home-screen widget whenever the system asks for an update and decides what its
 * single button does. onUpdate passes straight to showWidget. showWidget reads the root and
 * VpnService checks from DeviceUtils and the static vpnPrepared flag from MainFragment, logs them,
 * and wires the button either to DroidVPNService or to MainGUIActivity. Any exception while
 * building the views is logged and shown as a short toast rather than passed to the widget host.
 */
package com.ixvedex.droidvpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

// Appwidget provider
public class DroidVPNWidget extends AppWidgetProvider {
	// Log tag
	private static final String TAG = "DroidVPNWidget";
	
	// On widget updated
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log.d(TAG, "onUpdate()");
		
		// Show widget
		showWidget(context, appWidgetManager, appWidgetIds, false);
	}
	
	private void showWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean showProgress) {

		Log.d(TAG, "showWidget()");
		
		try {
			// Loading layout...
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget_onof);
			// One RemoteViews is built here and later applied to every id in appWidgetIds, so all
			// placed copies of the widget share the same click target until the next update.
			boolean rooted = DeviceUtils.isDeviceRooted();
			boolean no_root_allowed = DeviceUtils.isVpnServiceSupported();
			
			if (MainFragment.vpnPrepared) {
				Log.d(TAG, "Widget: VpnPrepared=true");
			} else {
				Log.d(TAG, "Widget: VpnPrepared=false");
			}
			
			if (no_root_allowed) {
				
				Log.d(TAG, "Widget: No root allowed");
			}
			
			if (rooted) {
				Log.d(TAG, "Widget: Device rooted");
			}
			

			
			// Check whether VPN has been prepared before
			// PLUS check if the device is rooted OR allows VPN without root
			if (MainFragment.vpnPrepared && (no_root_allowed || rooted)) {
				// Let the widget button start the vpn service
				final Intent intent = new Intent(context, DroidVPNService.class);
				// A tap goes straight to the service, carrying TAG_WIDGET as its action, only when
				// the VPN was prepared and the device is rooted or supports VpnService; in every
				// other case the tap opens MainGUIActivity.
				intent.setAction(DroidConstants.TAG_WIDGET);
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
				views.setOnClickPendingIntent(R.id.btn_widget, pendingIntent);
			} else { // VPN is not yet prepared
				// Otherwise open the main activity to ask user for privileges
				final Intent intent = new Intent(context, MainGUIActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				views.setOnClickPendingIntent(R.id.btn_widget, pendingIntent);
			}
			
			// Widget complete, tell the appwidget manager to update the widget.
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		} catch (Exception e) {
			Toast.makeText(context, "Failed to load widget!", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "showWidget()", e);
		}
	}
}
