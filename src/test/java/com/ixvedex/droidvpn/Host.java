/*
 * installService must run before the app binds DroidVPNService, because bindService is answered
 * from the binder registered there; installBilling does the same for the billing bind. Robolectric
 * only queues start intents, and they reach the service through deliverStarts, which waitFor and
 * idleFor call on every round, so tests wait with these methods rather than a bare looper idle.
 * The service controller is kept in a static field, and ConnectTest destroys it after each test.
 */
package com.ixvedex.droidvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixvedex.droidvpn.stubs.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The device's part, which Robolectric leaves to the caller: it creates DroidVPNService when the
 * app binds or starts it, hands the app the service's binder and delivers the start intents.
 */
class Host {
    /**
     * Null until installService runs; deliverStarts drops starts while it is null.
     */
    static ServiceController<DroidVPNService> service;

    /**
     * Creates the service and answers the app's bindService with the service's own binder.
     */
    static void installService() {
        Application app = RuntimeEnvironment.getApplication();
        // the installer's native library folder: the stand-ins built for this machine
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        Intent bind = new Intent(app, DroidVPNService.class);
        service = Robolectric.buildService(DroidVPNService.class, bind).create();
        // onBind is called once here, so every bind gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DroidVPNService.class), service.get().onBind(bind));
    }

    /**
     * Binds Google Play's billing service, here the stand-in that answers unpaid.
     */
    static BillingServiceStandIn installBilling() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn billing = new BillingServiceStandIn(app);
        // Robolectric matches the bind by this intent, so the action and package must be the ones
        // the app uses.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /**
     * The user's earlier consent to the VPN dialog.
     */
    static void grantVpnConsent() {
        // A null prepare result makes VpnService.prepare report that no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Delivers every start intent the app sent to DroidVPNService since the last call.
     */
    static void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Start ids count from 1 again on each call, not across calls.
        int id = 1;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Starts aimed at other services are still taken off the queue, and are dropped.
            if (service != null && DroidVPNService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, id++);
            }
        }
    }

    /**
     * Runs the main looper, and delivers service starts, for the given time.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Uses waitFor with a clock condition, so the 10 s cap also bounds idleFor.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Runs the main looper, and delivers service starts, until the condition holds (10 s at most).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep each give the 10 s cap; the condition is checked before
        // each round, so a condition that already holds costs no sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            Thread.sleep(50);
        }
        // One last idle runs whether the loop ended on the condition or on the cap; waitFor
        // doesn't throw on timeout, so callers assert afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
