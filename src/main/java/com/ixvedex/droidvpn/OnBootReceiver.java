/*
 * Starts DroidVPNService with the "#BOOT" action whenever this receiver is triggered, letting the
 * service tell this start apart from others.
 */
package com.ixvedex.droidvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context.getApplicationContext(), DroidVPNService.class);
        Log.i("OnBootReceiver", "DroidVPNService was started on ACTION_BOOT_COMPLETED");
        //Start the service
        i.setAction("#BOOT");
        // API 26 and up require startForegroundService for starts from a receiver; older versions
        // use startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, i);
        } else {
            context.startService(i);
        }
    }
}
