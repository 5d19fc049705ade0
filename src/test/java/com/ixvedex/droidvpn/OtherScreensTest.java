/*
 * Covers screens and entry points outside the main flow: help, about, the home-screen widget, the
 * boot receiver and the drawer's theme and exit items. Several tests drive the shared service and
 * static fields, and these persist for the whole run. So each test sets the static values it
 * needs, and the theme test resets the night mode when it finishes.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void helpShowsTheQuestionsOrTheLastErrorInRed() throws Exception {
        // A fresh help screen with no recorded error shows the question list and the default
        // prompt.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.list_first_question).getVisibility());
        assertEquals(help.getString(R.string.whats_the_problem),
                ((TextView) help.findViewById(R.id.main_text)).getText().toString());

        // an engine error, as the service records it
        ConnectTest.saveAccount("Username");
        // Waiting for the ready notification ensures the service has finished starting before it
        // receives a command.
        Host.installService();
        Host.waitFor(() -> ConnectTest.notificationText().equals(app.getString(R.string.vpn_ready_to_connect)));
        Bundle data = new Bundle();
        // The account saved as "Username" makes this connect end in an engine error.
        // ServiceRulesTest shows the recorded message starting "Incorrect Username".
        data.putString("DATA", "#CONNECT:1203.0.113.7");
        Message msg = Message.obtain(null, 3);
        msg.setData(data);
        // Sends what 3 through a Messenger wrapped around the binder from the service's onBind,
        // the same path ServiceRulesTest uses for commands.
        new Messenger(Host.service.get().onBind(new Intent(app, DroidVPNService.class))).send(msg);
        // Both conditions are needed: the error text is set and the engine is back at status 0.
        Host.waitFor(() -> DroidVPNService.getLastError().length() > 0 && DroidVPNService.getEngineStatus() == 0);

        // A second activity is built so its setup runs after the error was recorded. The asserts
        // show the error replaces the questions and is shown in red.
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView text = help.findViewById(R.id.main_text);
        assertEquals(View.GONE, help.findViewById(R.id.list_first_question).getVisibility());
        assertTrue(text.getText().toString().startsWith("Error: Incorrect Username"));
        assertEquals(ContextCompat.getColor(help, R.color.colorTextRed), text.getCurrentTextColor());
    }

    @Test
    public void aboutShowsTheVersionAndItsBackLinkCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is compared exactly, so a version change must update this string.
        assertEquals("Version: 1.56 (156)", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        about.findViewById(R.id.BackButton).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void widgetStartsTheServiceWhenPreparedElseOpensTheApp() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        ComponentName provider = new ComponentName(app, DroidVPNWidget.class);
        shadow.setAllowedToBindAppWidgets(true);

        // vpnPrepared is static, so it is set before each widget is created and clicked.
        MainFragment.vpnPrepared = false;
        int notPrepared = shadow.createWidget(DroidVPNWidget.class, R.layout.vpn_widget_onof);
        // When the VPN is not prepared, the widget opens the main screen instead of starting the
        // service.
        shadow.getViewFor(notPrepared).findViewById(R.id.btn_widget).performClick();
        assertEquals(MainGUIActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        MainFragment.vpnPrepared = true;
        int prepared = shadow.createWidget(DroidVPNWidget.class, R.layout.vpn_widget_onof);
        shadow.getViewFor(prepared).findViewById(R.id.btn_widget).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DroidVPNService.class.getName(), started.getComponent().getClassName());
        // When prepared, the click starts the service with the widget action.
        assertEquals(DroidConstants.TAG_WIDGET, started.getAction());
        // Both widgets created above stay registered for the provider.
        assertTrue(manager.getAppWidgetIds(provider).length == 2);
    }

    @Test
    public void bootStartsTheServiceWithBoot() {
        // The broadcast is limited to the app's own package, and idling the main looper delivers
        // it to the boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("#BOOT", started.getAction());
    }

    @Test
    public void drawerTogglesTheThemeAndExits() {
        MainGUIActivity activity = MainScreenTest.launch().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_theme_dark).isVisible());
        // Picking the dark theme sets the process-wide night mode, finishes this activity and
        // starts a replacement.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_theme_dark));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The replacement is built from the intent the old activity started, and its drawer offers
        // the light theme instead.
        MainGUIActivity dark = Robolectric.buildActivity(MainGUIActivity.class, restart).setup().get();
        NavigationView darkNav = dark.findViewById(R.id.nav_view);
        assertTrue(darkNav.getMenu().findItem(R.id.nav_theme_light).isVisible());

        dark.onNavigationItemSelected(darkNav.getMenu().findItem(R.id.nav_exit));
        assertTrue(dark.isFinishing());
        // The default night mode is static, so it is reset here to keep later tests on the light
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
