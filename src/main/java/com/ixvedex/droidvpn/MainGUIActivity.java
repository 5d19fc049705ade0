/*
 * Hosts the phone and tablet UI: a toolbar with a custom centred title, a navigation drawer, and a
 * fragment frame that starts with the MainFragment tagged "MainUI". Drawer items either launch
 * separate activities, push fragments onto the back stack through showFragment, or forward actions
 * to the visible MainFragment. Title and drawer indicator follow the back stack: a pushed screen
 * sets its own title and hides the drawer icon, and resetTitle restores both once the stack is
 * empty. Server-select mode, switched by MainFragment callbacks, is a second titled state that
 * back-press leaves before closing the activity. On TV devices it hands off to TVActivity, and
 * destroying it asks DroidVPNService to stop.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

public class MainGUIActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener, MainFragment.ServerListListener {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private TextView titleView;
    /**
     * True while MainFragment shows its server list; onBackPressed uses it to leave that list
     * before the activity is closed.
     */
    private boolean serverSelectMode = false;
    /**
     * Assigned in onCreateOptionsMenu; setServerSelectMode dereferences it, so it must not run
     * before the options menu exists.
     */
    Menu menu;
    /**
     * Installed on the drawer toggle; once setScreenTitle disables the drawer indicator, the
     * toolbar's navigation button routes through this to the same back handling as the system back
     * key.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainGUIActivity.this.onBackPressed();
        }
    };

    /**
     * Acts only when the "MainUI" fragment exists and is visible, so with Settings or Logs
     * replacing it in the frame the request is ignored.
     */
    private void checkForUpdate() {
        MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MainUI");
        if (mainFragment != null && mainFragment.isVisible()) {
            mainFragment.startUpdateCheck();
        }
    }

    /**
     * Sends the "#STOP_SERVICE" action as a start command rather than stopping the service
     * directly; on API 26 and up it goes through ContextCompat.startForegroundService.
     */
    private void stopVpnService() {
        Log.d("MainGUIActivity", "Stopping our DroidVPNService if needed");
        Intent intent = new Intent(this.getApplicationContext(), DroidVPNService.class);
        intent.setAction("#STOP_SERVICE");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            ContextCompat.startForegroundService(this, intent);
        else
            startService(intent);
    }

    public void showLogs() {
        showFragment(new LogsFragment(), null);
        setScreenTitle(R.string.action_logs);
    }

    /**
     * Disabling the drawer indicator turns the toolbar icon into an up arrow that uses
     * backClickListener.
     */
    public void setScreenTitle(int resId) {
        drawerToggle.setDrawerIndicatorEnabled(false);
        titleView.setText(resId);
    }

    /**
     * Each call replaces the frame's content and adds the transaction to the back stack, so back
     * pops to the previous screen and onBackStackChanged then calls resetTitle. The last two
     * animations play when the entry is popped.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right,
                R.anim.exit_to_left);
        ft.addToBackStack(tag);
        ft.replace(R.id.FragmentFrame, fragment);
        ft.commit();
    }

    @Override
    public void onServerListToggled(boolean shown) {
        setServerSelectMode(shown);
    }

    /**
     * Does nothing while any pushed screen remains, so that screen keeps the title it set; only an
     * empty stack brings back the drawer icon and app name.
     */
    public void resetTitle() {
        if (getSupportFragmentManager().getBackStackEntryCount()==0) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            titleView.setText(R.string.app_name);
        }
    }

    /**
     * The menu_update group is shown only in select mode, which puts the toolbar update action
     * next to the server list.
     */
    public void setServerSelectMode(boolean active) {
        boolean isVisible;
        if (active) {
            isVisible = true;
            serverSelectMode = true;
            setScreenTitle(R.string.select_server);
        } else {
            isVisible = false;
            serverSelectMode = false;
            resetTitle();
        }
        menu.setGroupVisible(R.id.menu_update, isVisible);
    }

    /**
     * Shows only the item that switches to the other theme, e.g. in dark theme only
     * nav_theme_light is visible.
     */
    public void updateThemeMenu(boolean isDarkTheme) {
        if (isDarkTheme) {
            navigationView.getMenu().findItem(R.id.nav_theme_dark).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_theme_light).setVisible(true);
        }
        else {
            navigationView.getMenu().findItem(R.id.nav_theme_dark).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_theme_light).setVisible(false);
        }
    }

    /**
     * Each back press undoes one layer in this order: open drawer, then pushed fragment, then
     * server-select mode, then the default handling. With Settings opened over the server list,
     * the first press pops Settings, the second leaves select mode and hides the list, the third
     * reaches super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            try {
                drawer.closeDrawer(Gravity.LEFT);
            } catch (Exception e) {}
        else {
            if (getSupportFragmentManager().getBackStackEntryCount()>0) {
                getSupportFragmentManager().popBackStack();
            } else if (serverSelectMode) {
                setServerSelectMode(false);
                MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MainUI");
                if (mainFragment != null && mainFragment.isVisible()) {
                    if (mainFragment.isServerListShown()) {
                        mainFragment.showServerList(false);
                    }
                }
            } else
                super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        resetTitle();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("MainGUIActivity", "onCreate()");

        // The TV check comes before any theme or layout work, and the return skips the rest of
        // setup; the task flags clear this activity's task so TVActivity becomes its root.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION){
            Log.d("MainGUIActivity", "Running on a TV Device");
            Intent intent = new Intent(this, TVActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Theme must be applied before setContentView so the inflated views pick it up.
        boolean isDarkTheme = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        if (isDarkTheme)
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.LightTheme);

        // A resource flag decides whether the screen is locked to portrait.
        if (this.getResources().getBoolean(R.bool.is_mobile_phone))
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main_gui_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = this.getLayoutInflater();
        // Inflated without a parent; its layout params are supplied via setCustomView instead,
        // centring the title in the action bar.
        @SuppressLint("InflateParams") View v = inflator.inflate(R.layout.actionbar_title_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER);
        titleView = v.findViewById(R.id.actionbar_textview);
        titleView.setText(DeviceUtils.decryptResource(R.string.app_namex, this));
        actionBar.setCustomView(v,params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);
        // syncState matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(backClickListener);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        updateThemeMenu(isDarkTheme);
        // Hidden below Jelly Bean, matching the SDK check that guards RewardActivity in
        // onNavigationItemSelected.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            navigationView.getMenu().findItem(R.id.nav_free_bandwidth).setVisible(false);

        //Start initial fragment, unless a recreated activity restored its screens and back stack
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.FragmentFrame, mainFragment, "MainUI");
            ft.commit();
        }

        // The initial "MainUI" transaction is never added to the back stack, so the main screen
        // corresponds to an entry count of zero.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

    }

    /**
     * The update group starts hidden and only setServerSelectMode shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_gui, menu);
        this.menu = menu;
        menu.setGroupVisible(R.id.menu_update, false);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d("MainGUIActivity", "onDestroy()");
        stopVpnService();
        super.onDestroy();
    }

    /**
     * Every branch except nav_share and the theme toggle falls through to closing the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        Log.d("MainGUIActivity", "onNavigationItemSelected");

        if (id == R.id.nav_account) {
            Intent intent = new Intent(this, AccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else if (id == R.id.nav_upgrade) {
            Intent intent = new Intent(this, UpgradeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else if (id == R.id.nav_free_bandwidth) {
            if (BuildInfo.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent(this, RewardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }else if (id == R.id.nav_settings) {
            showFragment(new SettingsFragment(), null);
            setScreenTitle(R.string.action_settings);
        }else if (id == R.id.nav_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else if (id == R.id.nav_update) {
            checkForUpdate();
        }else if (id == R.id.nav_checkip) {
            MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MainUI");
            if (mainFragment != null && mainFragment.isVisible()) {
                mainFragment.startIpCheck();
            }
        } else if (id == R.id.nav_logs) {
            showLogs();
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            finish();
        } else if (id == R.id.nav_share) {
            return true;
        } else if (id == R.id.nav_theme_dark || id == R.id.nav_theme_light) {
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            finish();
            Intent intent = new Intent(this, MainGUIActivity.class);
            startActivity(intent);
            return true;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        Log.d("MainGUIActivity", "onOptionsItemSelected");

        // This action lives in the menu_update group and is visible only in server-select mode.
        if (id == R.id.menu_action_update) {
            checkForUpdate();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
