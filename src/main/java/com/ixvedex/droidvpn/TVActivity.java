/*
 * Runs the TV home screen. A MainFragment tagged "MainUI" fills the primary frame, and a row of
 * image buttons either opens other activities or acts on that fragment. Other fragments, such as
 * the logs view, are pushed over it through showFragment with a back-stack entry, so back returns
 * to the main view. mainUiExpanded follows whether the main fragment's server list is open,
 * through the ServerListListener callback. Back presses unwind in order: pushed fragments first,
 * then the open server list, and only then the activity itself.
 */
package com.ixvedex.droidvpn;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class TVActivity extends FragmentActivity implements MainFragment.ServerListListener
{
	Context appContext;

	ImageView settingsButton;
	ImageView updateButton;
	ImageView accountButton;
	ImageView upgradeButton;
	ImageView logsButton;
	ImageView logoView;
	ImageView checkIpButton;
    
    /**
     * True while the server list is open, so that onBackPressed closes the list before it leaves
     * the activity.
     */
    private boolean mainUiExpanded = false;

	/**
	 * Stops the service only when getEngineStatus returns 0. Otherwise the service keeps running
	 * after the activity is left.
	 */
	private void stopVpnServiceIfIdle()
	{
		if(DroidVPNService.getEngineStatus() == 0)
			stopService(new Intent(TVActivity.this, DroidVPNService.class));
	}
	
	public void showFragment(Fragment fragment, String tag)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The new fragment slides in from the left and slides out to the left when popped; the
		// zero exit and pop-enter animations leave the main fragment still. The back-stack entry
		// lets a back press bring back the fragment that was replaced.
		ft.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_left);
		ft.addToBackStack(null);
        ft.replace(R.id.PrimaryFragmentFrame, fragment, tag);
        ft.commit();
	}
    
    @Override
    public void onServerListToggled(boolean isShown)
    {
        setMainUiExpanded(isShown);
    }
    
    public void setMainUiExpanded(boolean isExpanded)
    {
        mainUiExpanded = isExpanded;
    }
	
	@Override
    public void onBackPressed()
    {
        // The flag is cleared even when the main fragment is not visible or its list is already
        // closed, so the next back press goes on to leave the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else if(mainUiExpanded)
        {
            setMainUiExpanded(false);
            
            MainFragment mainUI = (MainFragment)getSupportFragmentManager().findFragmentByTag("MainUI");
            
            if(mainUI != null && mainUI.isVisible() && mainUI.isServerListShown())
                mainUI.showServerList(false);
        }
        else
        {
        	// The idle check runs before super.onBackPressed finishes the activity.
        	stopVpnServiceIfIdle();
            super.onBackPressed();
        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appContext = this;

		setContentView(R.layout.tv_layout);

		// Tagged "MainUI" so that onBackPressed and the listeners below can look it up.
		Fragment mainUI = new MainFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.PrimaryFragmentFrame, mainUI, "MainUI");
        ft.commit();

		settingsButton = findViewById(R.id.btnSettings);
		settingsButton.setOnClickListener(settingsClickListener);

		updateButton = findViewById(R.id.btnUpdate);
		updateButton.setOnClickListener(updateClickListener);

		checkIpButton = findViewById(R.id.btnCheckIP);
		checkIpButton.setOnClickListener(checkIpClickListener);

		accountButton = findViewById(R.id.btnAccount);
		accountButton.setOnClickListener(accountClickListener);
		
		upgradeButton = findViewById(R.id.btnUpgrade);
		upgradeButton.setOnClickListener(upgradeClickListener);

		logsButton = findViewById(R.id.btnLogs);
		logsButton.setOnClickListener(logsClickListener);

		logoView = findViewById(R.id.droid_logo);
		logoView.setOnClickListener(logoClickListener);
		
		TooltipCompat.setTooltipText(settingsButton, getText(R.string.action_settings));
		TooltipCompat.setTooltipText(updateButton, getText(R.string.action_update));
		TooltipCompat.setTooltipText(accountButton, getText(R.string.my_account));
		TooltipCompat.setTooltipText(upgradeButton, getText(R.string.upgrade));
	}

	private View.OnClickListener logoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            // Does nothing while the main view is on screen; from a pushed fragment it acts as a
            // back press.
            MainFragment mainUI = (MainFragment)getSupportFragmentManager().findFragmentByTag("MainUI");
            
            if(mainUI != null && mainUI.isVisible())
                return;
    
            onBackPressed();
		}
	};

	private View.OnClickListener settingsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(appContext,SettingsActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener accountClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(appContext,AccountActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener logsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Works as a toggle: a visible logs fragment is closed with a back press, and
			// otherwise a new LogsFragment is created and pushed.
			Fragment logs = getSupportFragmentManager().findFragmentByTag("Logs");
			
			if(logs != null && logs.isVisible())
			{
				onBackPressed();
			}
			else
			{
				logs = new LogsFragment();
				
				showFragment(logs, "Logs");
			}
		}
	};
	
	private View.OnClickListener updateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            // The update check runs only from the main view; from anywhere else the tap acts as a
            // back press.
            MainFragment mainUI = (MainFragment)getSupportFragmentManager().findFragmentByTag("MainUI");
            
            if(mainUI != null && mainUI.isVisible())
                mainUI.startUpdateCheck();
            else
                onBackPressed();
		}
	};

	private View.OnClickListener checkIpClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            // Follows the same rule as the update button: the IP check runs only while the main
            // view is showing.
            MainFragment mainUI = (MainFragment)getSupportFragmentManager().findFragmentByTag("MainUI");
            
            if(mainUI != null && mainUI.isVisible())
                mainUI.startIpCheck();
            else
                onBackPressed();
		}
	};
	
	private View.OnClickListener upgradeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(appContext,UpgradeActivity.class);
			startActivity(intent);
		}
	};
}
