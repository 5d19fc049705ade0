package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

@SuppressLint("NewApi")
public class Vpnservice  extends VpnService {
    /**
     * Shared by startTunnel and closeTunnel.
     */
    Builder builder = new Builder();
    private static final String Tag = "vpnservice";

    private void addRoutes (Context context, Builder paramBuilder, String vpn_ip, String vpn_gw ,boolean use_routes_not_defaultroute) {
        CidrAggregator ab = new CidrAggregator();
        CidrAggregator.CidrBlock ignorecb = new CidrAggregator.CidrBlock(new Cidr("224.0.0.0", 3), true); // ignore all multicasts
        ab.addBlock(new Cidr("0.0.0.0", "128.0.0.0"), true); // all default routes are split into two (more specific)
        ab.addBlock(new Cidr("128.0.0.0", "128.0.0.0"), true);

        if (use_routes_not_defaultroute) {
            // packets to the internal route should be excluded
            for (String local_address : DeviceUtils.getIpAddresses(context, false)) {

                // Each entry must have the form "ip/prefix"; an entry without a slash throws and
                // aborts route setup.
                String[] address_prefix = local_address.split("/");
                int prefix = Integer.parseInt(address_prefix[1]);
                String ip = address_prefix[0];
                Log.d(Tag,"LOCAL route: "+local_address);
                // Local networks go in with the false flag, the set that the final log lists as
                // excluded.
                ab.addRange(new Cidr(ip, prefix), false);

            }

        }

        // Each block is tried on its own, so one route that addRoute rejects with
        // IllegalArgumentException is logged and the rest are still added.
        for (CidrAggregator.CidrBlock cb : ab.getAggregated())
            try {
                if (ignorecb.covers(cb))
                    Log.d(Tag, "Ignoring Multicast route: " + cb.formatIpv4() + "/" + cb.prefix);
                else {
                    Log.d(Tag, "Adding route: " + cb.formatIpv4() + "/" + cb.prefix);
                    paramBuilder.addRoute(cb.formatIpv4(), cb.prefix);
                }
            } catch (IllegalArgumentException iae) {
                Log.e(Tag, "Route rejected" + cb + " " + iae.getLocalizedMessage());
            }

        Log.d(Tag, "ROUTES Included: " + ab.getBlocks(true));
        Log.d(Tag, "ROUTES Excluded: " + ab.getBlocks(false));

        ab.clear();
    }

    private void addDisallowedApps(Builder builder,Context context) {

        String[] apps = {
                "VWwxYUFFVmFYMXhEVkZ4REFGTkNXVXRmUlE",
                "VWwxYUFGSkhSRnBlUTBCU1FFUUFVMEpZVkZ4RA",
                "VWwxYUFGUkxYRjVaV0ZGWVNsVmNIa2hkUkZZ",
                "UjFaVEFFQlBYa1JRVUVKSFhR",
                "VWwxYUFFUkxWVUZmUWwxUldoNVVSRUZEUTFkWldn",
                "UjF0WlIwUkRIbGRGUWc",
                "V1VjWldsRkpRMEZYUlJ4RFdsOWNRa3RmUlJ4YlIwUkw",
                "VWwxYUFFWmJTa3NmUlYxRlhGVkFSQUJWWGtWWlFsOVBWRXRE",
                "VWwxYUFFVmFYMXhEVkZ4REFGTkNXVXRmUlJ4SFhGOA",
                "V0VZWlFGMEFSRUZEUTFkWldrTkxVVnhTV1E",
                "VWwxYUFGWmNYMTFGUmx0RlN4NVBYa3BEWGx0VA",
                "VWwxYUFIRkFWRnhlV0ZaMkFIUmNYMGQxWGtWWlFsOVBWRXRE",
                "VWwxYUFGMUJVa2RkV0VaT1NGeEJSd0JGWGtCRlMxNWE",
                "VWwxYUFGMUJVa2RkV0VaT1NGeEJSd0JGUjBJ",
                "VWwxYUFGSkhSRnBlUTBCU1FFUUFVMEpZVkZ4REFFQmNYdw",
                "VWwxYUFGVldSRnhRUlYxRlhGVkFSQUJjU0ZOWlNrSkJXVXBCWFVkRQ",
                "VWwxYUFGWmJSRUZEUTFkWldoNWFYMXhEVkZ4REFGTkNXVXRmUlE",
                "VWwxYUFGNVBRRUZkWGtSVEFFQkhRazlGVkZGV1dn",
                "VWwxYUFGMVBWRU5RU1Z0WlRSNWFYMXhEVkZ4RA",
                "WGtCUUFGbGFRMDlDWGxSRFdWRmNWUUJGWGtCRlMxNWFIbDFGUTFkV1ExbEFWdw",
                "VWwxYUFGZFBYVXRjVUY1REFFTmFRa3RRWEVaWVhFSkxYbHBIV0ZaU1FVTQ",
                "VWwxYUFGRkZXVUJXV0J4RFFVSmNWVUJG",
                "UlVRWlRGbGFTQUJjVkZaZVR3",
                "VWwxYUFGOUhWRTlCUVVFWlRGbGFSRUZEUTFkWldn",
                "VWwxYUFGNUxYVUVmUjF0VFExRmFWUQ"
        };
        PackageManager packageManager = context.getPackageManager();
        String appstring = null;
        // Each entry is decoded, then looked up; getPackageInfo throws NameNotFoundException for a
        // package that is not installed, and that package is skipped rather than passed to
        // addDisallowedApplication.
        for (int i = 0; i < apps.length; i++) {
            appstring = DeviceUtils.decryptString(apps[i],context);
            try {
                packageManager.getPackageInfo(appstring, 0);
               builder.addDisallowedApplication(appstring);
            } catch (PackageManager.NameNotFoundException e) {
               continue;
            }
        }
    }

    @SuppressLint("NewApi")public int startTunnel(
            String vpn_gw, String address, String dns_server, String mtu, Context context, boolean useDNSProxy, boolean use_routes_not_defaultroute
    ) {


        // allowFamily exists only from Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.allowFamily(OsConstants.AF_INET);
        }

        // The tunnel gets the given address as a single /32 host.
        builder.addAddress(address, 32);
        builder.addDnsServer(dns_server);
        String androidVersion= Build.VERSION.RELEASE;
        // workaround for Android bug #70916
           if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !androidVersion.startsWith("4.4.3") && !androidVersion.startsWith("4.4.4")
                && !androidVersion.startsWith("4.4.5") && !androidVersion.startsWith("4.4.6")) {


            if (Short.parseShort(mtu)<1280) {
                builder.setMtu(1280);
                Log.e(Tag,"Forcing MTU to 1280 instead of "+mtu+ " to workaround Android Bug #70916");
            } else {


                builder.setMtu(Short.parseShort(mtu));
            }

         } else builder.setMtu(Short.parseShort(mtu));

         addRoutes(context,builder,address,vpn_gw,use_routes_not_defaultroute);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // App exclusions need Lollipop and apply only when the DNS proxy is off.
            if (!useDNSProxy) addDisallowedApps(builder,context);
        }

        builder.setSession("DroidVPN");
        try {
            Intent i = new Intent(context, MainGUIActivity.class);

            // Tapping the VPN's configure entry opens MainGUIActivity; a failure here is only
            // logged and does not stop the tunnel from opening.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setConfigureIntent(pi);
        } catch (Exception e) {
            Log.e(Tag,"VpnService.builder.setConfigureIntent",e);
        }

        ParcelFileDescriptor pfd = builder.establish();
        // establish returns null when the app is not prepared as the VPN, and the caller gets 0
        // instead of a descriptor.
        if (pfd==null) return 0;
        // detachFd passes ownership of the descriptor to the caller, so closing pfd afterwards
        // leaves the tunnel open; the caller must close tun_fd itself.
        int tun_fd=pfd.detachFd();
        try {
            pfd.close();

        } catch (java.io.IOException e) {
            Log.e(Tag,"pfd.close()",e);
        }

        return tun_fd;
    }

    public void releaseBuilder() {
        builder = null;
    }


    public boolean protectSocket(int fd) {
        // A protected socket sends its traffic outside the tunnel, keeping the VPN's own
        // connection from routing back into it.
        return  protect(fd);
    }

    public void closeTunnel() {
        try {
            // Establishes the builder again and closes the result; a null from establish or a
            // released builder ends in an exception that is caught and logged.
            builder.establish().close();
        } catch (Exception e) {
            Log.e("Vpnservice.close()","Error close()",e);
        }

    }


    @Override
    public void onRevoke() {
            try {
                // Called by the system when the VPN permission is taken away; any error while
                // stopping the engine is logged so the callback still finishes.
                DroidVPNService.disconnectEngine();
            } catch (Exception e) {
               Log.e(Tag,"onRevoke()",e);
            }


          Log.e(Tag,"onRevoke() - VPN Connection disconnected by user");
    }

    @Override
    public boolean setUnderlyingNetworks(Network[] networks) {
        return super.setUnderlyingNetworks(networks);

    }
}
