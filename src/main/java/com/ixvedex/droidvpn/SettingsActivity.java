/*
 * Hosts the settings screen. It applies the dark or light theme and builds a toolbar with a
 * centred custom title and an up button. On first creation it places a SettingsFragment in the
 * settings frame. A back press pops any fragment pushed over the settings before it leaves the
 * activity.
 */
package com.ixvedex.droidvpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class SettingsActivity extends AppCompatActivity
{

    @Override
    public void onBackPressed()
    {
        // Pushed fragments are popped one at a time, and the activity finishes only when none
        // remain. The toolbar's up button takes this same path.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.d("AccountActivity", "onCreate()");

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        
        // A TV always gets the dark theme. The theme and the no-title feature both have to be set
        // before setContentView inflates the content.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
            uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            setTheme(R.style.DarkTheme);
        }
        else
        {
            setTheme(R.style.LightTheme);
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        View abl = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView)abl.findViewById(R.id.actionbar_textview)).setText(R.string.action_settings);
        // The inflated title view replaces the default title, which is turned off just below, and
        // the Gravity.CENTER params centre it.
        actionBar.setCustomView(abl, alp);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        uiModeManager.getCurrentModeType();
        // A recreated activity keeps its restored screens and back stack.
        if (savedInstanceState != null)
            return;
        
        Fragment settings = new SettingsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Tagged "Settings" so findFragmentByTag can find it. It is not put on the back stack, so
        // with nothing pushed, back leaves the activity.
        ft.replace(R.id.SettingsFrame, settings, "Settings");
        ft.commit();
    }
}
