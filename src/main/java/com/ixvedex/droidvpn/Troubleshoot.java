/*
 * Runs connection checks for a VPN client in one of two modes: a full diagnostics pass started by
 * a button, or a troubleshooter that starts at once when the launching intent carries an error
 * message and maps that message to a known problem. The checks run on a background AsyncTask and
 * report everything through publishProgress; onProgressUpdate reads each published string as a log
 * line, a colour hint, a command to hide the log panel, or a result tag. Each check returns true
 * when it has found a problem, and that return ends the chain. A result tag is stored in ErrorTag
 * and picks the solution text, the action button and the help link. The report menu gathers the
 * loaded settings, app logs, the on-screen log, the routing table and logcat on a separate thread
 * and posts them to a support server.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Troubleshoot extends AppCompatActivity
{
	private static final String TAG = "Troubleshoot";
	/**
	 * A progress string that starts with this prefix carries a result tag after it;
	 * onProgressUpdate strips the prefix and uses the rest as a string-resource name and as
	 * ErrorTag.
	 */
	private static final String RESULT_TAG = "RESULT: ";
	/**
	 * Progress strings that start with this prefix are shown in red, and they also reveal the help
	 * button and hide both the cancel and back buttons.
	 */
	private static final String ERROR_TAG = "ERROR: ";
	/**
	 * Sentinel progress string that hides the diagnostics log panel; it is published before
	 * results for which the step-by-step log is of no use.
	 */
	private static final String HIDE_LOGS = "hide-logs";
	/**
	 * onProgressUpdate compares status words against the whole published string to choose their
	 * colour, so each must be published exactly as written here, trailing newline included.
	 */
	private static final String _passed = "passed\n";
	private static final String _yes = "yes\n";
	private static final String _failed = "failed\n";
	private static final String _no = "no\n";
	private static final String _na = "NA\n";
	private static final String _no_problem_found = "No problems found!\n";
	private static final int MENU_REPORT = Menu.FIRST;
	/**
	 * Target of the UDP port probes in TestUDPPort; a port counts as open only when this host
	 * answers from the same port.
	 */
	private static final String PORT_SCAN_SERVER = "203.0.113.10";
	
	/**
	 * Static default; doInBackground overwrites it with the context's files directory before any
	 * check runs, and busybox_path is reset along with it.
	 */
	@SuppressLint("SdCardPath")
	private static String basedir = "/data/data/com.ixvedex.droidvpn/files/";
	private static String busybox_path = basedir;

	/**
	 * Settings fields filled by LoadConfiguration; apart from isRooted-style flags below, they are
	 * only read when the problem report is built, so they stay at their defaults until a
	 * diagnostics run has loaded them.
	 */
	boolean DebugMode;
	boolean use_vpnservice_api;
	boolean DisconnectNow;
	boolean FixOwnership;
	boolean WakeLockEnabled;
	boolean LockWiFi;
	boolean AutoReconnectOnChange;
	boolean HideNotification;
	boolean ShowSpeedNotification;
	boolean enable_http_headers;
	boolean enable_proxy;
	int lastNetworkType;

	String ServerIP = "";
	String ServerDBHash;
	String strUsername;
	String strPassword;
	String strUsernameCRC32;
	String strPasswordCRC32;
	String protoType;
	String udpPort;
	String tcpPort;
	String bindPort;
	String http_headers;
	String proxy_host;
	String proxy_port;
	String proxy_username;
	String proxy_password;
	String basic_proxy_auth;
	
	Button cancel_button;
	Button back_button;
	Button action_button;
	Button start_button;
	Button more_button;
	TextView info_message;
	TextView checking_problem_title;
	TextView checking_problem_logs;
	TextView diagnostics_solution;
	ScrollView logs_panel;
	LinearLayout error_title_panel;
	LinearLayout solution_panel;
	LinearLayout diagnostics_logs_panel;

	RunDiagnostics DiagnosticsThread;
	MenuItem report_menu = null;
	Context mContext;

	/**
	 * Empty when the activity was opened without an error message, which selects diagnostics mode;
	 * ErrorTag holds the last result tag, or a slug of ErrorMsg for generic results, and drives
	 * doAction and the help link.
	 */
	String ErrorMsg = "";
	String ErrorTag = "";

	boolean isDiagnostics = true;
	/**
	 * Set by checkRoot and checkProtoICMP; both the ICMP step in diagnostics mode and the root
	 * branch of check_module read it, so checkRoot has to run before them.
	 */
	boolean isRooted = false;
	boolean isSuBinaryAvailable = false;
	String module_path = "";
	boolean module_loaded = false;
	boolean found_module = false;
	/**
	 * Written by SignalStrengthListener and read by the worker thread in checkInternetConnection;
	 * it stays 0 when no signal callback has arrived.
	 */
	int mobile_signal = 0;
	
	SignalStrengthListener signalStrengthListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.troubleshoot);
		
		
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
			mContext = this;
		

		// The signal listener is registered only when the device is on mobile data at creation
		// time, so mobile_signal can stay 0 if the network type changes later; onDestroy
		// unregisters it only when it was created.
		if(DeviceUtils.getNetworkType(getBaseContext()) == ConnectivityManager.TYPE_MOBILE)
		{
			signalStrengthListener = new SignalStrengthListener();
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(signalStrengthListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		
		TextView error_message = findViewById(R.id.error_message);
		checking_problem_logs = findViewById(R.id.checking_problem_logs);
		diagnostics_solution = findViewById(R.id.diagnostics_solution);
		checking_problem_title = findViewById(R.id.checking_problem_title);
		logs_panel = findViewById(R.id.logs_panel);
		error_title_panel = findViewById(R.id.error_title_panel);
		solution_panel = findViewById(R.id.solution_panel);
		diagnostics_logs_panel = findViewById(R.id.diagnostics_logs_panel);
		info_message = findViewById(R.id.info_message);

		cancel_button = findViewById(R.id.cancel_button);
		more_button = findViewById(R.id.more_button);
		back_button = findViewById(R.id.back_button);
		start_button = findViewById(R.id.start_button);
		action_button = findViewById(R.id.action_button);
	
		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});

		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
	
		start_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				StartTroubleshooter();
			}
		});

		action_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				doAction();
			}
		});

		more_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// ErrorTag is empty until a result arrives, but this button is only made visible
				// alongside an error line or a result, so in practice the link carries a tag.
				OpenURL("https://appvendor.example/troubleshoot/problem/"+ErrorTag);
			}
		});

		// get error message passed with the intent
		Intent intent = getIntent();
		// Without extras, ErrorMsg keeps its initial empty string, and that selects diagnostics
		// mode below.
		if(intent.getExtras() != null)
			ErrorMsg = intent.getExtras().getString("ErrorMsg");
	
		// start diagnostics or troubleshooter
		if(ErrorMsg.length() > 0)
		{
			// Troubleshooter mode starts checking at once; diagnostics mode only sets up the
			// panels and waits for the start button.
			isDiagnostics = false;
			getSupportActionBar().setTitle(R.string.troubleshooter_title);
			error_message.setText(getText(R.string.troubleshoot_error)+" "+ErrorMsg);
			info_message.setVisibility(View.GONE);
			logs_panel.setVisibility(View.VISIBLE);
			cancel_button.setVisibility(View.VISIBLE);
			checking_problem_title.setText(R.string.checking_problem);
			StartTroubleshooter();
		}
		else
		{
			isDiagnostics = true;
			getSupportActionBar().setTitle(R.string.diagnostics);
			info_message.setVisibility(View.VISIBLE);
			logs_panel.setVisibility(View.GONE);
			start_button.setVisibility(View.VISIBLE);
			error_title_panel.setVisibility(View.GONE);
			solution_panel.setVisibility(View.GONE);
			checking_problem_title.setText(R.string.diagnostics_logs);
		}
		
		
		
	}

	/**
	 * Looks for a string resource named "action_" plus the tag, so a tag such as "old_version"
	 * looks up "action_old_version"; when getIdentifier returns 0 the raw tag becomes the button
	 * label.
	 */
	private void showActionButton(String tag)
	{
		int resID = getResources().getIdentifier("action_"+tag, "string", getPackageName());
	
		if(resID != 0)
			action_button.setText(resID);
		else
			action_button.setText(tag);

		action_button.setVisibility(View.VISIBLE);
	}

	/**
	 * The tag itself is looked up as a string-resource name, for example "server_is_full", and the
	 * raw tag is shown when no such resource exists. The link movement method makes links inside
	 * the solution text clickable.
	 */
	private void ShowResult(String result)
	{
		int resID = getResources().getIdentifier(result, "string", getPackageName());
	
		if(resID != 0)
			diagnostics_solution.setText(resID);
		else
			diagnostics_solution.setText(result);

		solution_panel.setVisibility(View.VISIBLE);
		diagnostics_solution.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@SuppressLint("NewApi")
	private void StartTroubleshooter()
	{
		Log.i(TAG, "StartCheck() Called");
		// A new task is built only when none exists or the last one is no longer RUNNING, because
		// an AsyncTask instance can execute just once and repeated taps during a run must be
		// ignored. On Honeycomb and later the thread-pool executor keeps this task from queueing
		// behind other AsyncTasks on the serial executor.
		if(this.DiagnosticsThread == null ||
			(this.DiagnosticsThread != null && this.DiagnosticsThread.getStatus() != AsyncTask.Status.RUNNING))
		{
			this.DiagnosticsThread = new RunDiagnostics();
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				this.DiagnosticsThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				this.DiagnosticsThread.execute();
		}
	}

	/**
	 * The text length is taken before and after the append so that the colour span covers only the
	 * newly added text; the cast to Spannable works because TextView.append switches the view to
	 * an editable buffer.
	 */
	private void appendColoredText(String text, int color)
	{
		int start = checking_problem_logs.getText().length();
		checking_problem_logs.append(text);
		int end = checking_problem_logs.getText().length();
		Spannable sText = (Spannable)checking_problem_logs.getText();
		sText.setSpan(new ForegroundColorSpan(color), start, end, 0);
	}

	/**
	 * Appends without a span, so the text takes the view's default colour.
	 */
	private void AddToLogs(String line)
	{
		checking_problem_logs.append(line);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// cancel(true) interrupts the worker thread and causes onCancelled to run, which sets the
		// flag that makes onProgressUpdate drop any later output.
		if(DiagnosticsThread != null)
			DiagnosticsThread.cancel(true);
		if(signalStrengthListener != null)
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(signalStrengthListener,PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Matches ErrorTag with contains, so a slug produced from ErrorMsg can also trigger a branch;
	 * tags that have no branch here do nothing. The button is only shown for results that were
	 * published with a second argument.
	 */
	private void doAction()
	{
		if(ErrorTag.contains("invalid_username_password"))
		{
			Intent i = new Intent(mContext, Account.class);
			startActivity(i);
		}
		else if(ErrorTag.contains("old_version"))
		{
			OpenURL("https://appvendor.example/download.php");
		}
		else if(ErrorTag.contains("root_required_below_ics"))
		{
			OpenURL("http://appvendor.example/page/how-to-root-my-device-44/");
		}
		else if(ErrorTag.contains("tun_not_loaded") || ErrorTag.contains("dev_tun_not_created"))
		{
			OpenURL("https://appvendor.example/page/what-is-the-use-of-tunko-1/");
		}
	}
	
	/**
	 * When no app can handle the view intent, a short toast shows the link text instead, so the
	 * user can still copy it.
	 */
	private void OpenURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try
		{
			startActivity(intent);
		}
		catch(android.content.ActivityNotFoundException ex)
		{
			Toast.makeText(getBaseContext(), getText(R.string.failed_urlopen).toString()+"\n\n"+
				"Link: "+url, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the response body with its lines joined without separators, or a string starting
	 * with "Error - " on failure; checkHTTPConnection relies on that prefix to tell failures from
	 * foreign pages. The keep-alive property is set for the whole process, and both the connect
	 * and read timeouts are 10 * 1000 = 10000 ms.
	 */
	private String DownloadURL(String urlStr)
	{
		try
		{
			System.setProperty("http.keepAlive", "false");
			URL url = new URL(urlStr);
			HttpURLConnection urlconn = (HttpURLConnection)url.openConnection();
			
			urlconn.setRequestMethod("GET");
			urlconn.setInstanceFollowRedirects(true);
			urlconn.setDefaultUseCaches(false);
			urlconn.setReadTimeout(10 * 1000);
			urlconn.setConnectTimeout(10 * 1000);
			urlconn.connect();
			
			// The 256-character buffer only affects how much is read at a time; the whole body is
			// still collected into sbuff.
			BufferedReader input = new BufferedReader(new InputStreamReader(urlconn.getInputStream()), 256);
			StringBuffer sbuff = new StringBuffer();
			
			String line = null;
			while((line = input.readLine()) != null)
				sbuff.append(line);
	
			input.close();
			
			urlconn.disconnect();
			return sbuff.toString();
		}
		catch(MalformedURLException e)
		{
			Log.e(TAG, "DownloadString: "+e.getMessage(), e);
			return "Error - MalformedURLException";
		}
		catch(SocketTimeoutException e)
		{
			Log.e(TAG, "DownloadString() - SocketTimeout");
			return "Error - SocketTimeoutException";
		}
		catch(UnknownHostException e)
		{
			Log.e(TAG, "DownloadString() - Failed to resolve hostname!");
			return "Error - UnknownHostException";
		}
		catch(Exception e)
		{
			Log.e(TAG, "DownloadString: "+e.getMessage(), e);
		}
		return "Error - UnexpectedException";
	}
	
	
	/**
	 * Runs the checks off the main thread. Each progress value holds one or two strings: the text,
	 * plus an optional colour name, or any second value that marks a result as having an action.
	 */
	class RunDiagnostics extends AsyncTask<Void, String, Void>
	{
		/**
		 * Set in onCancelled; once true, onProgressUpdate ignores everything, so an update already
		 * queued after cancel does not touch the views.
		 */
		boolean cancelled = false;

		/**
		 * Runs on the main thread before doInBackground; it hides the intro text and every button
		 * except cancel, which is why each later result has to decide which buttons to show again.
		 */
		@Override
		protected void onPreExecute()
		{

			Log.i(TAG, "RunDiagnostics started...");
			info_message.setVisibility(View.GONE);
			logs_panel.setVisibility(View.VISIBLE);
			diagnostics_logs_panel.setVisibility(View.VISIBLE);
			cancel_button.setVisibility(View.VISIBLE);
			more_button.setVisibility(View.GONE);
			back_button.setVisibility(View.GONE);
			start_button.setVisibility(View.GONE);
			action_button.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled()
		{
			cancelled = true;
		}

		/**
		 * In diagnostics mode the checks run in a fixed order, and the first one that returns true
		 * ends the run with its result already published. In troubleshooter mode the first branch
		 * whose text matches ErrorMsg decides, so the order of the else-if chain matters. A branch
		 * that runs a check and finds nothing falls through to "No problems found!".
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Resolved here rather than at class load so that busybox is taken from the real
				// files directory of this install.
				basedir = getBaseContext().getFilesDir().getAbsolutePath()+File.separator;
				busybox_path = basedir;
				if(isDiagnostics)
				{
					publishProgress("Running Diagnostics...\n", "white");
					publishProgress("Loading configuration...\n", "gray");
					LoadConfiguration();
					publishProgress("DroidVPN Version "+DroidVPNService.versionName+"\n");
					publishProgress(getText(R.string.device_version)+": "+DroidConstants.DEVICE_VERSION_RELEASE+
						"("+DroidConstants.DEVICE_VERSION+")\n");
					// checkRoot goes first because it sets isRooted, which check_module and the
					// ICMP step read later.
					if(checkRoot())
						return null;
					if(checkInternetConnection())
						return null;
					if(checkConnectivity())
						return null;
					if(check_module())
						return null;

					// ICMP
					if(isRooted && checkProtoICMP())
						return null;
				}
				else
				{
					publishProgress("Starting troubleshooter...\n", "white");
					publishProgress("Loading configuration...\n", "gray");
					LoadConfiguration();

					// root
					if(ErrorMsg.contentEquals("Root access required!"))
					{
						if(checkRoot())
							return null;
					}
					// bandwidth limit reached
					else if(ErrorMsg.contains("bandwidth limit"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"bandwidth_limit_reached");
						return null;
					}
					// invalid username/password
					else if(ErrorMsg.contains("Invalid username/password"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"invalid_username_password", "action");
						return null;
					}
					// using an old version
					else if(ErrorMsg.contains("using an old version"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"old_version", "action");
						return null;
					}
					// invalid or already used voucher
					else if(ErrorMsg.contains("Invalid voucher code") || ErrorMsg.contains("Voucher is already used"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"invalid_voucher_code");
						return null;
					}
					// user not allowed to enter this server
					else if(ErrorMsg.contains("not allowed to enter this server"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"user_not_allowed");
						return null;
					}
					// server is busy
					else if(ErrorMsg.contains("Server is busy"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"auth_server_is_busy");
						return null;
					}
					// account is currently suspended
					else if(ErrorMsg.contains("account is currently suspended"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"account_suspended");
						return null;
					}
					// not activated
					else if(ErrorMsg.contains("not activated"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"not_activated");
						return null;
					}
					// subsription is currently paused
					else if(ErrorMsg.contains("subsription is currently paused"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"subscription_paused");
						return null;
					}
					// server is for premium users only
					else if(ErrorMsg.contains("premium users only"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"premium_users_only");
						return null;
					}
					// ICMP connection timeout
					else if(ErrorMsg.contains("ICMP Connection timeout"))
					{
						if(checkProtoICMP())
							return null;
					}
					// no WiFi/mobile/network connection available
					else if(ErrorMsg.contains(getText(R.string.no_network_connection).toString()))
					{
						if(checkInternetConnection())
							return null;
					}
					// server is full
					else if(ErrorMsg.contains("Server is full"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"server_is_full");
						return null;
					}
					// no open UDP port found
					else if(ErrorMsg.contains("No open UDP port found"))
					{
						if(checkNoOpenUDPPort())
							return null;
					}
					// Failed to open TUN file
					// TUN module is not loaded
					else if(ErrorMsg.contains("Failed to open TUN") || ErrorMsg.contains("TUN module is not loaded"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"tun_not_loaded", "action");
						return null;
					}
					// Cannot enable TUN
					else if(ErrorMsg.contains("Cannot enable TUN"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"no_vpn_support");
						return null;
					}
					// Failed to initialize TUN
					else if(ErrorMsg.contains("Failed to initialize TUN"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"vpnservice_api_not_accepted");
						return null;
					}
					// Failed to establish VPNService
					else if(ErrorMsg.contains("Failed to establish VPNService"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"vpnservice_api_not_accepted");
						return null;
					}
					// Cannot Prepare VPN
					else if(ErrorMsg.contains(getText(R.string.cannot_prepare_vpn).toString()))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"prepare_vpn_error");
						return null;
					}
					// Failed to enable TUN
					else if(ErrorMsg.contains("Failed to enable TUN"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"no_vpn_support");
						return null;
					}
					// Proxy connection failed
					else if(ErrorMsg.contains("Proxy connection failed"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"proxy_connection_failed");
						return null;
					}
					// Proxy authentication is required
					else if(ErrorMsg.contains("Proxy authentication is required"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"proxy_authentication_is_required");
						return null;
					}
					// Proxy authentication failed
					else if(ErrorMsg.contains("Proxy authentication failed"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"proxy_authentication_failed");
						return null;
					}
					// SELinux Permission Denied
					else if(ErrorMsg.contains("SELinux permission denied"))
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"selinux_permission_denied");
						return null;
					}
					// no offline solution found for this problem
					else
					{
						publishProgress(HIDE_LOGS);
						publishProgress(RESULT_TAG+"no_offline_solution");
						return null;
					}
				}
				// no problem found
				publishProgress(_no_problem_found);
			}
			catch(Exception e)
			{
				Log.e(TAG, "RunDiagnostics.Thread()", e);
			}
			return null;
		}

		/**
		 * Tests run in a fixed order: error prefix, exact status words, the no-problem line,
		 * result prefix, the hide sentinel, and only then the colour name in data[1]. Because
		 * exact matches come first, a status word published with a colour still gets its status
		 * colour.
		 */
		@Override
		protected void onProgressUpdate(String... data)
		{
			if(!cancelled)
			{
				if(data[0].startsWith(ERROR_TAG))
				{
					appendColoredText(data[0], Color.RED);
					more_button.setVisibility(View.VISIBLE);
					cancel_button.setVisibility(View.GONE);
					back_button.setVisibility(View.GONE);
				}
				else if(data[0].contentEquals(_passed) || 
					data[0].contentEquals(_yes))
				{
					appendColoredText(data[0], Color.GREEN);
				}
				else if(data[0].contentEquals(_failed) || 
					data[0].contentEquals(_no))
				{
					appendColoredText(data[0], Color.RED);
				}
				else if(data[0].contentEquals(_na))
				{
					appendColoredText(data[0], Color.GRAY);
				}
				else if(data[0].contentEquals(_no_problem_found))
				{
					appendColoredText(data[0], Color.GREEN);
					cancel_button.setVisibility(View.GONE);
					back_button.setVisibility(View.VISIBLE);
					more_button.setVisibility(View.GONE);
					// show report menu
					UpdateReportButton(true);
				}
				else if(data[0].startsWith(RESULT_TAG))
				{
					// For example "RESULT: old_version" yields the tag "old_version" by cutting
					// off the prefix length.
					ErrorTag = data[0].substring(RESULT_TAG.length());
					ShowResult(ErrorTag);
					// Only the count of arguments is checked: any result published with a second
					// value gets an action button, whatever that value is.
					if(data.length == 2)
						showActionButton(ErrorTag);
					UpdateReportButton(true);
					more_button.setVisibility(View.VISIBLE);
					cancel_button.setVisibility(View.GONE);
					back_button.setVisibility(View.GONE);
					// The swap happens after ShowResult, so the generic solution text is still
					// shown while doAction and the help link work with the message slug.
					if(ErrorTag.contentEquals("no_offline_solution") || 
						ErrorTag.contentEquals("unexpected_error"))
					{
						ErrorTag = DeviceUtils.toSlug(ErrorMsg);
					}
				}
				else if(data[0].contentEquals(HIDE_LOGS))
				{
					diagnostics_logs_panel.setVisibility(View.GONE);
				}
				else if(data.length == 2)
				{
					// output color codes
					if(data[1].contentEquals("gray"))
						appendColoredText(data[0], Color.GRAY);
					else if(data[1].contentEquals("green"))
						appendColoredText(data[0], Color.GREEN);
					else if(data[1].contentEquals("blue"))
						appendColoredText(data[0], Color.BLUE);
					else if(data[1].contentEquals("red"))
						appendColoredText(data[0], Color.RED);
					else if(data[1].contentEquals("dkgray"))
						appendColoredText(data[0], Color.DKGRAY);
					else if(data[1].contentEquals("black"))
						appendColoredText(data[0], Color.BLACK);
					else if(data[1].contentEquals("ltgray"))
						appendColoredText(data[0], Color.LTGRAY);
					else if(data[1].contentEquals("white"))
						appendColoredText(data[0], Color.WHITE);
					else
						AddToLogs(data[0]);
				}
				else
					AddToLogs(data[0]);
			}
		}

		@Override
		protected void onPostExecute(Void unused)
		{
		}

		/**
		 * Returns true when no probed UDP port answers, after first making sure a network is
		 * present. Every port is probed even after one passes, because port_passed is only ever
		 * set to true; with a 2.5 s receive timeout, a run in which all 50 probes time out takes
		 * about 125 s.
		 */
		private boolean checkNoOpenUDPPort()
		{
			// check Internet connection first
			if(checkInternetConnection())
				return true;

			publishProgress("Checking for open ports...\n", "white");
			boolean port_passed = false;
			
			if(TestUDPPort(53))
				port_passed = true;
			if(TestUDPPort(20))
				port_passed = true;
			if(TestUDPPort(21))
				port_passed = true;
			if(TestUDPPort(22))
				port_passed = true;
			if(TestUDPPort(9200))
				port_passed = true;
			if(TestUDPPort(9201))
				port_passed = true;
			if(TestUDPPort(9202))
				port_passed = true;
			if(TestUDPPort(123))
				port_passed = true;
			if(TestUDPPort(110))
				port_passed = true;
			if(TestUDPPort(111))
				port_passed = true;
			if(TestUDPPort(113))
				port_passed = true;
			if(TestUDPPort(115))
				port_passed = true;
			if(TestUDPPort(119))
				port_passed = true;
			if(TestUDPPort(22))
				port_passed = true;
			if(TestUDPPort(500))
				port_passed = true;
			if(TestUDPPort(587))
				port_passed = true;
			if(TestUDPPort(5000))
				port_passed = true;
			if(TestUDPPort(67))
				port_passed = true;
			if(TestUDPPort(68))
				port_passed = true;
			if(TestUDPPort(69))
				port_passed = true;
			if(TestUDPPort(99))
				port_passed = true;
			if(TestUDPPort(49))
				port_passed = true;
			if(TestUDPPort(80))
				port_passed = true;
			if(TestUDPPort(420))
				port_passed = true;
			if(TestUDPPort(443))
				port_passed = true;
			if(TestUDPPort(445))
				port_passed = true;
			if(TestUDPPort(465))
				port_passed = true;
			if(TestUDPPort(143))
				port_passed = true;
			if(TestUDPPort(135))
				port_passed = true;
			if(TestUDPPort(137))
				port_passed = true;
			if(TestUDPPort(138))
				port_passed = true;
			if(TestUDPPort(139))
				port_passed = true;
			if(TestUDPPort(161))
				port_passed = true;
			if(TestUDPPort(162))
				port_passed = true;
			if(TestUDPPort(389))
				port_passed = true;
			if(TestUDPPort(1494))
				port_passed = true;
			if(TestUDPPort(1604))
				port_passed = true;
			if(TestUDPPort(4000))
				port_passed = true;
			if(TestUDPPort(5190))
				port_passed = true;
			if(TestUDPPort(88))
				port_passed = true;
			if(TestUDPPort(520))
				port_passed = true;
			if(TestUDPPort(1755))
				port_passed = true;
			if(TestUDPPort(7007))
				port_passed = true;
			if(TestUDPPort(3689))
				port_passed = true;
			if(TestUDPPort(5900))
				port_passed = true;
			if(TestUDPPort(3389))
				port_passed = true;
			if(TestUDPPort(3128))
				port_passed = true;
			if(TestUDPPort(8080))
				port_passed = true;
			if(TestUDPPort(5222))
				port_passed = true;
			if(TestUDPPort(2401))
				port_passed = true;

			// When no UDP port answers, loading web pages tells the two cases apart: a working web
			// connection means the service ports are blocked, a failing one means a general
			// connection problem. The short-circuit || tries the second site only when the first
			// fails.
			if(!port_passed)
			{
				// check HTTP connection
				if( checkHTTPConnection("www.google.com", "http://www.google.com", "<title>Google</title>", "") || 
					checkHTTPConnection("www.bing.com", "http://www.bing.com", "<title>Bing</title>", ".msn.com"))
				{
					// VPN service has no open ports
					publishProgress(RESULT_TAG+"no_open_udp_port");
				}
				else
				{
					// Internet connection problem
					publishProgress(RESULT_TAG+"no_open_udp_port_connection_problem");
				}
				// problem found
				return true;
			}
			// no problems found
			return false;
		}
		
		// UDP
		private boolean TestUDPPort(final int port)
		{
			publishProgress("Checking Port "+port+": ");
			
			// 1500-byte receive buffer; a longer datagram is cut to this size, which does not
			// matter because only the sender's port is checked.
			byte[] message = new byte[1500]; 
			String rand_data = "az"+UUID.randomUUID().toString();
			byte[] send_data = rand_data.getBytes();
			
			try 
			{
				InetAddress serverAddress = InetAddress.getByName(PORT_SCAN_SERVER);
				DatagramSocket socket = new DatagramSocket();
				socket.setSoTimeout(2500);
				DatagramPacket recvpacket = new DatagramPacket(message, message.length);
				DatagramPacket packet = new DatagramPacket(send_data, send_data.length, serverAddress, port);
				socket.send(packet);

				try
				{
					socket.receive(recvpacket);
					// reply must come from the tested port
					if(port == recvpacket.getPort())
					{
						publishProgress(_passed);
						socket.close();
						return true;
					}
					publishProgress(_failed);
				} 
				catch (SocketTimeoutException e)
				{
					publishProgress(_failed);
				}
				socket.close();
			} 
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			} 
			catch (SocketException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Returns true, meaning a problem was found, only when there is no network connection;
		 * otherwise it reports the connection type and details and returns false.
		 */
		private boolean checkInternetConnection()
		{
			boolean result = false;
			
			publishProgress("Internet connection check: ");
			if(DeviceUtils.isNetworkConnected(getApplicationContext()))
			{
				publishProgress(_passed);
				// get connection type
				int int_connection_type = DeviceUtils.getNetworkType(getBaseContext());
				// WiFi
				if(int_connection_type == ConnectivityManager.TYPE_WIFI)
				{
					String WiFiSpeed = "";
					String SSID = "NA";
					String RSSI = "NA";
					WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
					if(wifiManager != null)
					{
						// get WiFi speed
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						// WifiInfo reports link speed in Mbps; the SSID and RSSI are appended with
						// "" so that a null SSID is printed as text.
						WiFiSpeed = " - ( "+wifiInfo.getLinkSpeed()+" )";
						SSID = wifiInfo.getSSID()+"";
						RSSI = wifiInfo.getRssi()+"";
					}
					publishProgress("Connecting through WiFi"+WiFiSpeed+"\n");
					publishProgress("SSID: "+SSID+"\n", "dkgray");
					publishProgress("RSSI: "+RSSI+"\n", "dkgray");
				}
				// Mobile
				else if(int_connection_type == ConnectivityManager.TYPE_MOBILE)
				{
					publishProgress(DeviceUtils.getMobileNetworkInfo(getBaseContext()));
					// Shows 0 when the listener never reported, for example because the device was
					// not on mobile data when the activity was created.
					publishProgress("Signal strength: "+mobile_signal+"\n", "dkgray");
				}
				// MOBILE_MMS, MOBILE_SUPL, MOBILE_DUN, MOBILE_HIPRI, 
				// WIMAX, BLUETOOTH, DUMMY
				else
				{
					// Connection types not listed here print no line at all.
					switch(int_connection_type)
					{
						case ConnectivityManager.TYPE_MOBILE_MMS:
							publishProgress("Connecting through MOBILE_MMS\n");
							break;
						case ConnectivityManager.TYPE_MOBILE_SUPL:
							publishProgress("Connecting through MOBILE_SUPL\n");
							break;
						case ConnectivityManager.TYPE_MOBILE_DUN:
							publishProgress("Connecting through MOBILE_DUN\n");
							break;
						case ConnectivityManager.TYPE_MOBILE_HIPRI:
							publishProgress("Connecting through MOBILE_HIPRI\n");
							break;
						case ConnectivityManager.TYPE_WIMAX:
							publishProgress("Connecting through WIMAX\n");
							break;
						case ConnectivityManager.TYPE_BLUETOOTH:
							publishProgress("Connecting through BLUETOOTH\n");
							break;
						case ConnectivityManager.TYPE_DUMMY:
							publishProgress("Connecting through DUMMY\n");
							break;
					}
				}
				// get mobile operator
				try
				{
					String OperatorName = "";
					TelephonyManager telephonyManager = ((TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
					if (telephonyManager != null)
					{
						// The slashes make the string non-empty whenever the manager exists, so
						// the length check below only skips the case where the manager is null.
						OperatorName = telephonyManager.getNetworkOperatorName()+"/"+telephonyManager.getNetworkCountryIso()+"/"+telephonyManager.getSimCountryIso();
					}
					if(OperatorName.length() > 0)
					{
						publishProgress("Mobile Operator: "+OperatorName+"\n", "dkgray");
					}
				}
				catch(Exception ex)
				{
				}
			}
			else
			{
				publishProgress(_failed);
				publishProgress(getText(R.string.no_network_connection).toString()+"\n");
				publishProgress(RESULT_TAG+"internet_connection_required");
				result = true;
			}
			return result;
		}
		
		/**
		 * Returns true when there is no root or the ICMP tests need attention. Without root, a
		 * result is published only in troubleshooter mode: root_exists_but_not_allowed when an su
		 * binary exists, and otherwise root_required_for_icmp.
		 */
		private boolean checkProtoICMP()
		{
			publishProgress("Checking ICMP Protocol capability...\n", "white");
			
			// check if rooted
			publishProgress("Checking for root access for ICMP: ");
			isRooted = DeviceUtils.isRootAvailable();
			isSuBinaryAvailable = DeviceUtils.isDeviceRooted();
			if(isRooted)
			{
				publishProgress(_passed);
			}
			else
			{
				publishProgress(_failed);
			}

			// no root access
			if(!isRooted)
			{
				// error message
				if(!isDiagnostics)
				{
					if(isSuBinaryAvailable)
					{
						publishProgress(RESULT_TAG+"root_exists_but_not_allowed");
					}
					else
					{
						publishProgress(RESULT_TAG+"root_required_for_icmp");
					}
				}
				// not root
				return true;
			}
			// continue
			else
			{
				publishProgress("Sending sample ICMP packets...\n", "white");
				
				// The three hosts are tried in turn and trying stops at the first success;
				// total_fails counts the failures before it. For example, if the first fails and
				// the second passes, total_fails is 1 and the result is icmp_test_passed_partialy;
				// if all three fail, passed stays false and the result is icmp_test_failed.
				int ping_result = 0;
				boolean passed = false;
				
				int total_fails = 0;
				// try test hosts
				// Test Server
				ping_result = ping("Test Server", "203.0.113.10", 10, 10, 1400);
				if(ping_result == 0)
					passed = true;
				else
				{
					total_fails++;
					// VPN server US
					ping_result = ping("VPN server US", "203.0.113.11", 10, 10, 1400);
					if(ping_result == 0)
						passed = true;
					else
					{
						total_fails++;
						// VPN server EU
						ping_result = ping("VPN server EU", "203.0.113.12", 10, 10, 1400);
						if(ping_result == 0)
							passed = true;
					}
				}
				
				if(!passed)
				{
					publishProgress(RESULT_TAG+"icmp_test_failed");
					return true;
				}
				else
				{
					if(total_fails > 0)
					{
						publishProgress(RESULT_TAG+"icmp_test_passed_partialy");
						// ICMP packets requires attention
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		
		
		/**
		 * When the OS supports the VpnService API, this check never reports a problem and only
		 * logs root status. Otherwise, a missing root is a problem, and an su binary that is
		 * present but refused gets its own result.
		 */
		private boolean checkRoot()
		{
			publishProgress("Checking for root access...\n", "white");

			isRooted = DeviceUtils.isRootAvailable();
			isSuBinaryAvailable = DeviceUtils.isDeviceRooted();

			// check if OS supports VpnService API
			if(DeviceUtils.isVpnServiceSupported())
			{
				publishProgress("Supports VpnService API: ");
				publishProgress(_yes);
				if(isRooted)
				{
					publishProgress("Check root access: ");
					publishProgress(_passed);
				}
			}
			// check root access
			else
			{
				// check if rooted
				if(!isRooted)
				{
					if(isSuBinaryAvailable)
					{
						publishProgress("SU Binary Exists: ");
						publishProgress(_yes);
					}
					publishProgress("Supports VpnService API: ");
					publishProgress(_no);
					publishProgress("Check root access: ");
					publishProgress(_failed);
					
					// su binary exists but not allowed
					if(isSuBinaryAvailable)
					{
						publishProgress(RESULT_TAG+"root_exists_but_not_allowed");
						return true;
					}
					else
					{
						// root access required
						publishProgress(RESULT_TAG+"root_required_below_ics", "action");
						return true;
					}
				}
				// rooted
				else
				{
					publishProgress("Check root access: ");
					publishProgress(_passed);
				}
			}
			
			return false;
		}
		
		/**
		 * Returns true on the first problem found. With VpnService support it first gets user
		 * consent and tests the API; with root it also tries to load the tun module and inspects
		 * /dev/tun. Failures on the root side are reported as problems only when VpnService was
		 * not prepared, since a prepared VPN can work without them.
		 */
		@SuppressLint({ "NewApi", "SdCardPath" })
		private boolean check_module()
		{
			publishProgress("Checking for loaded modules...\n", "white");
			// The lsmod output is logged as is, for the report only; nothing below parses it.
			String loaded_modules = DeviceUtils.runShellCommand("lsmod", false);
			publishProgress(loaded_modules, "dkgray");
		
			// check for VPNService API
			boolean vpn_prepared = false;
			if(DeviceUtils.isVpnServiceSupported())
			{
				publishProgress("Checking for VpnService API: ");
				int ctr = 0;
				// At most two attempts: each one shows the system consent screen, then sleeps 5 s
				// on the worker thread to give the user time to answer before prepare is called
				// again. The loop stops early when the task is cancelled.
				while(!vpn_prepared && ctr < 2 && !DiagnosticsThread.isCancelled())
				{
					ctr++;
					// Prepare to establish a VPN connection. This method returns null if VPN is prepared.
					// Otherwise, it returns an Intent to a system activity for user consent.
					Intent intent = VpnService.prepare(mContext);
					if (intent != null)
					{
						try
						{
							startActivityForResult(intent, 0);
							try { Thread.sleep(5000); } catch( Exception e) {}
						} 
						catch( ActivityNotFoundException ane )
						{
							// a toast needs the main thread
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									Toast.makeText(getBaseContext(), getText(R.string.no_vpn_support_log).toString(), Toast.LENGTH_SHORT).show();
								}
							});
							publishProgress(_failed);
							publishProgress(RESULT_TAG+"no_vpn_support");
							Log.e(TAG, "Cannot show VPN prepare dialog!", ane);
							return true;
						}
					}
					else
					{
						vpn_prepared = true;
					}
				}
				
				if(!vpn_prepared)
				{
					publishProgress(_failed);
					publishProgress(RESULT_TAG+"vpnservice_api_not_accepted");
					return true;
				}
				else
				{
					publishProgress(_passed);
					// testVpnServiceAPI returns true on success, the opposite of the other checks,
					// hence the negation.
					if (!testVpnServiceAPI())
						return true;
				}
			}

			// check if rooted
			if(isRooted)
			{
				publishProgress("Checking tun module: ");
				// check for loadable TUN path
				if(LoadModule("/system/lib/modules/tun.ko"))
					found_module = true;
				else if(LoadModule(Environment.getExternalStorageDirectory().getPath()+"/tun.ko"))
					found_module = true;
				else if(LoadModule("/sdcard/tun.ko"))
					found_module = true;
				else if(LoadModule("/system/modules/tun.ko"))
					found_module = true;
				else if(LoadModule(Environment.getExternalStorageDirectory().getPath()+"/openvpn/tun.ko"))
					found_module = true;

				// check if file exists
				if(!DeviceUtils.fileExists("/dev/tun"))
				{
					// The node is created and, further down, set to mode 600 through busybox with
					// root; when the VPN was prepared, a failed mknod is not fatal and chmod still
					// runs.
					String result_mknod = DeviceUtils.runShellCommand(busybox_path+"busybox mknod "+"/dev/tun"+" c 10 200", true);
					// check if tun can be created
					if(!DeviceUtils.fileExists("/dev/tun"))
					{
						publishProgress(_failed);
						publishProgress("Result: "+result_mknod);
						// skip, vpn can be created even without tun
						if(!vpn_prepared)
						{
							publishProgress(RESULT_TAG+"dev_tun_not_created", "action");
							return true;
						}
					}
					DeviceUtils.runShellCommand(busybox_path+"busybox chmod 600 "+"/dev/tun", true);
					Log.v(TAG, "Created new tun node");
				}
				// check if tun module is loaded
				if(DeviceUtils.fileExists("/dev/tun"))
				{
					// The tun node is read through root busybox and only the error text is
					// inspected.
					String result_cat = DeviceUtils.runShellCommand(busybox_path+"busybox cat "+"/dev/tun", true);
					// these errors mean the tun device is backed by a loaded module
					if(result_cat.contains("File descriptor in bad state") || 
						result_cat.contains("invalid length"))
					{
						module_loaded = true;
						publishProgress(_passed);
						// module_path is empty when no candidate path was loaded, for example when
						// the module was built in or loaded by other means.
						if(module_path.length() > 0)
							publishProgress("Tun.ko path: "+module_path+"\n");
					}
					// if not loaded
					else
					{
						module_loaded = false;
						publishProgress(_failed);
						publishProgress("Result: "+result_cat);
						if(!vpn_prepared)
						{
							publishProgress(RESULT_TAG+"tun_not_loaded", "action");
							return true;
						}
					}
				}
			}
			// not rooted
			else
			{
				// if VPNService API is supported, continue
				if(!vpn_prepared)
				{
					publishProgress(RESULT_TAG+"root_required_below_ics");
					return true;
				}
			}
			return false;
		}

		
		/**
		 * Returns true on success and false after publishing vpnservice_api_not_accepted. It opens
		 * a TCP connection to port 53, so it needs a working network, and calls protect on that
		 * socket, then opens and closes a tunnel with fixed addresses; a descriptor of 0 counts as
		 * failure.
		 */
		@SuppressLint("NewApi")
		private boolean testVpnServiceAPI()
		{
			publishProgress("Testing VpnService API: ");
			try
			{
				Socket socket = new Socket("8.8.8.8", 53);
				Vpnservice vpntun = new Vpnservice();
				if(!vpntun.protect(socket))
				{
					publishProgress(_failed);
					publishProgress("Failed to protect VPN socket!\n");
					publishProgress(RESULT_TAG+"vpnservice_api_not_accepted");
					Log.e(TAG, "Error: Failed to protect VPN socket!");
					return false;
				}
				
				socket.close();
				int tun_fd = vpntun.startTunnel("172.1.1.1", "172.2.1.1", "8.8.8.8", "1200", mContext, false, false);
				if(vpntun != null)
					vpntun.closeTunnel();

				if(tun_fd == 0)
				{
					publishProgress(_failed);
					publishProgress("Failed to establish VPNService\n");
					publishProgress(RESULT_TAG+"vpnservice_api_not_accepted");
					Log.e(TAG, "Failed to establish vpn service");
					return false;
				}
				else
				{
					publishProgress(_passed);
				}
			}
			catch(Exception e)
			{
				publishProgress(_failed);
				publishProgress("Failed to testVpnServiceAPI()\n");
				publishProgress(e.toString());
				publishProgress(RESULT_TAG+"vpnservice_api_not_accepted");
				Log.e(TAG, "testVpnServiceAPI()", e);
				return false;
			}
			
			return true;
		}

		/**
		 * Loads a module only from a path that exists and passes isSystemOrAppFile. Both a
		 * successful insmod and a "File exists" error count as loaded and store the path in
		 * module_path; every other outcome returns false.
		 */
		private boolean LoadModule(String file)
		{
			try
			{
				// Shared storage is writable by other apps, so no module is loaded from there.
				if(DeviceUtils.fileExists(file) && DeviceUtils.isSystemOrAppFile(file, mContext))
				{
					RootShell cmd = new RootShell();
					
					// load tun module
					Log.i(TAG, "LoadingModule...");
					RootShell.ShellResult r = cmd.rootShell.run(busybox_path+"busybox insmod "+file);
					
					if(r.isSuccess())
					{
						// store TunPath
						module_path = file;
						Log.d(TAG, "TunPath: "+module_path);
						Log.d(TAG, "Tun module loaded");
						return true;
					}
					else if(r.error != null && r.error.contains("File exists"))
					{
						// store TunPath
						module_path = file;
						Log.d(TAG, "TunPath: "+module_path);
						Log.d(TAG, "Tun module is already loaded");
						return true;
					}
					else if(r.error != null)
						Log.e(TAG, "LoadTunModule: "+r.error);
				}
				else
				{
					Log.e(TAG, "Tun file does not exist: "+file);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "LoadModule()", e);
			}
			return false;
		}
		
		/**
		 * Returns 0 when the loss is at most 20%, the loss percentage when it is higher, and -1
		 * when the output has no statistics block. Zero arguments fall back to defaults: count 0
		 * becomes 4, timeout 0 becomes count*2 seconds, and size 0 becomes 56 bytes.
		 */
		private int ping(final String name, final String hostname, int count, int timeout, int size)
		{
			publishProgress("Pinging "+name+": ");
			if(count == 0)
				count = 4;
			String ping_result = DeviceUtils.runShellCommand("ping -c "+count+" -w "+
																						(timeout == 0 ? count*2 : timeout)+" -s "+
														(size==0 ? 56 : size)+" "+hostname, false);
			String packet_loss = "";
			String rtt_time = "";
			
			if(ping_result.contains("ping statistics"))
			{
				// get packet loss
				packet_loss = ping_result.substring(ping_result.indexOf("received, ") + 10);
				// For "10 packets transmitted, 9 received, 10% packet loss" the text after
				// "received, " is cut at "%" to give "10", and 10 <= 20 passes. For "10 packets
				// transmitted, 0 received, +2 errors, 100% packet loss" the cut gives "+2 errors,
				// 100", and the last-space step below reduces it to "100".
				packet_loss = packet_loss.substring(0, packet_loss.indexOf("%"));
				// past an error count such as "+2 errors, 100"
				packet_loss = packet_loss.substring(packet_loss.lastIndexOf(" ") + 1);
				// get rtt min/max/avg; there is none when no reply came back
				if(ping_result.contains("rtt min/"))
					rtt_time = ping_result.substring(ping_result.indexOf("rtt min/"));
				// packet loss acceptable
				if(Double.parseDouble(packet_loss) <= 20)
				{
					publishProgress(_passed);
					// rtt_time already begins with "rtt min/...", so the printed line starts with
					// a second "min/"; when no reply came back it is only "min/".
					publishProgress("min/"+rtt_time.trim()+"\n", "gray");
					return 0;
				}
				// packet_loss > 20%
				else
				{
					publishProgress(_failed);
					publishProgress("Unacceptable packet loss of "+packet_loss+"%\n");
					publishProgress("min/"+rtt_time.trim()+"\n", "gray");
					return Integer.parseInt(packet_loss);
				}
			}
			else
			{
				publishProgress(_failed);
				publishProgress(ping_result);
				return -1;
			}
		}
		
		/**
		 * Passes when the body contains the first signature, or the second one when it is
		 * non-empty, which lets a page that redirects to another domain still count. Errors from
		 * DownloadURL are printed in red; any other page counts as blocked or intercepted.
		 */
		private boolean checkHTTPConnection(final String webname, final String url, final String signature1, final String signature2)
		{
			publishProgress("Opening "+webname+" website: ");
			String data = DownloadURL(url);
			if(data.contains(signature1) || (signature2!="" && data.contains(signature2)))
			{
				publishProgress(_passed);
				return true;
			}
			else if(data.startsWith("Error - "))
			{
				publishProgress(data+"\n", "red");
			}
			else
			{
				publishProgress(_failed);
				publishProgress("Received a different page, Internet connection is possibly not working or website is blocked!\n");
			}
			
			return false;
		}
		
		
		/**
		 * Informational only: the return values are ignored and it always returns false, so it
		 * never stops the diagnostics chain and its results appear only in the log.
		 */
		private boolean checkConnectivity()
		{
			publishProgress("Checking internet connectivity...\n", "white");

			checkHTTPConnection("www.google.com", "http://www.google.com", "<title>Google</title>", "");
			checkHTTPConnection("www.bing.com", "http://www.bing.com", "<title>Bing</title>", ".msn.com");
			
			ping("www.google.com", "www.google.com", 2, 12, 64);
			// Test Server
			ping("Test Server", "203.0.113.10", 2, 12, 64);
			// VPN server US
			ping("VPN server US", "203.0.113.11", 2, 12, 64);
			// VPN server EU
			ping("VPN server EU", "203.0.113.12", 2, 12, 64);
			
			return false;
		}
	}
	
	/**
	 * The menu is rebuilt on each call and the report item is added hidden; UpdateReportButton
	 * makes it visible after a result or after the success line.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();

		report_menu = menu.add(0, MENU_REPORT, 0, R.string.report_problem);
		report_menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		report_menu.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_REPORT:
				new Send_Logs(this).show();
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	/**
	 * The report is built and sent on a plain thread, while a Handler created here on the main
	 * thread closes the progress dialog and shows the outcome. The thread sends code 0 when a
	 * response arrives, 1 when sending fails and 4 on an exception; 4 falls to the last branch,
	 * and code 2 is not sent by this thread.
	 */
	private void StartSubmitLogs(String message)
	{
		final String log_message = message;
		final ProgressDialog progress_logs = ProgressDialog.show(this, "", getText(R.string.sending_logs), true);

		// Handler that shows the result of the submission
		final Handler SubmitLogsIncomingHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				try
				{
					progress_logs.dismiss();
					if(msg.what == 0)
						ShowAlert(getText(R.string.report_problem).toString(), getText(R.string.logs_sent).toString());
					else if(msg.what == 1)
						ShowAlert(getText(R.string.report_problem).toString(), getText(R.string.logs_fail_send).toString());
					else if(msg.what == 2)
						ShowAlert(getText(R.string.report_problem).toString(), getText(R.string.logs_fail_save).toString());
					else
						ShowAlert(getText(R.string.report_problem).toString(), getText(R.string.logs_fail_fetch).toString());
				} 
				catch(Exception e)
				{
				}
				return true;
			}
		});
		// thread that connects to server
		Thread SubmitLogsThread = new Thread()
		{
			public void run()
			{
				try
				{
					String Log_data = "";
					if(ErrorMsg.length() > 0)
						Log_data += "Error message: "+ErrorMsg+"\n";

					Log_data += "Configuration\n";
					Log_data += "Username: "+strUsername+"\n";
					Log_data += "UsernameHash: "+strUsernameCRC32+"\n";
					Log_data += "PasswordHash: "+strPasswordCRC32+"\n";
					Log_data += "DBHash: "+ServerDBHash+"\n";
					Log_data += "ServerIP: "+ServerIP+"\n";
					Log_data += "Use VpnService API: "+use_vpnservice_api+"\n";
					Log_data += "Fix /dev/tun ownership: "+FixOwnership+"\n";
					Log_data += "Port UDP/TCP/BIND: "+udpPort+"/"+tcpPort+"/"+bindPort+"\n";
					Log_data += "WakeLockEnabled: "+WakeLockEnabled+"\n";
					Log_data += "Lock WiFi: "+LockWiFi+"\n";
					Log_data += "Hide Notification: "+HideNotification+"\n";
					Log_data += "Display Speed Notification: "+ShowSpeedNotification+"\n";
					Log_data += "Disconnect VPN: "+DisconnectNow+"\n";
					Log_data += "Auto reconnect on change: "+AutoReconnectOnChange+"\n";
					Log_data += "HTTP Headers: "+"("+enable_http_headers+")"+http_headers+"\n";
					Log_data += "Proxy: "+"("+enable_proxy+")"+proxy_host+":"+proxy_port+"\n";
					// the proxy password itself is never included in the report
					Log_data += "Proxy User/Pass: "+proxy_username+"/"+
						(proxy_password == null || proxy_password.length() == 0 ? proxy_password : "****")+"\n";
					Log_data += "Last NetworkType: "+lastNetworkType+"\n";
					Log_data += "DebugMode: "+DebugMode+"\n";
					Log_data += "\n\nDroidVPN Logs\n";
					Log_data += android.text.TextUtils.join("\n", DroidVPNService.getLogLines());
					Log_data += "\n\nDiagnostics Logs\n";
					Log_data += checking_problem_logs.getText();
					Log_data += "\n\nChecking routing table...\n";
					// Needs root because it runs through busybox with the root flag; logcat -d
					// dumps the current buffer and exits instead of streaming.
					Log_data += DeviceUtils.runShellCommand(busybox_path+"busybox ip route", true);
					Log_data += "\n\nLogcat\n";
					Log_data += DeviceUtils.readCommandOutput(new String[]{"logcat", "-d"});
					
					if(SubmitReport(log_message, Log_data))
						SubmitLogsIncomingHandler.sendEmptyMessage(0);
					else
						SubmitLogsIncomingHandler.sendEmptyMessage(1);
				}
				catch(Exception e)
				{
					Log.e(TAG, "SubmitLogsThread()", e);
					SubmitLogsIncomingHandler.sendEmptyMessage(4);
				}
				Log.i(TAG, "Exiting submit logs thread...");
			}
		};
		SubmitLogsThread.start();
	}

	/**
	 * Device details are URL-encoded into the query string, and the log and the user's message are
	 * sent as form fields of a POST. It returns true for any HTTP response, whatever its status,
	 * and false only on encoding or transport errors.
	 */
	private boolean SubmitReport(String message, String Logs)
	{
		Log.d(TAG, "Sending log file...");
		
		String Brand = Build.BRAND;
		String BuildModel = Build.MODEL;
		String BuildVersion = Build.VERSION.RELEASE;
		String Buildkernel = System.getProperty("os.version");
		String BuildNumber = Build.DISPLAY;
		// On WiFi the carrier field becomes "WiFi/" plus operator data, for example
		// "WiFi/name/xx/yy"; on other networks it starts with the slash.
		String OperatorName = "";
		// mark WiFi connections
		if(DeviceUtils.getNetworkType(getBaseContext()) == ConnectivityManager.TYPE_WIFI)
		{
			OperatorName = "WiFi";
		}
		
		// get mobile operator
		try
		{
			TelephonyManager telephonyManager = ((TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
			if(telephonyManager != null)
			{
				OperatorName += "/"+telephonyManager.getNetworkOperatorName()+"/"+telephonyManager.getNetworkCountryIso()+"/"+telephonyManager.getSimCountryIso();
			}
		}
		catch(Exception ex)
		{
		}

		// encode strings added to url
		String Email;
		try
		{
			Brand = URLEncoder.encode(Brand, "UTF-8");
			BuildModel = URLEncoder.encode(BuildModel, "UTF-8");
			BuildVersion = URLEncoder.encode(BuildVersion, "UTF-8");
			Buildkernel = URLEncoder.encode(Buildkernel, "UTF-8");
			BuildNumber = URLEncoder.encode(BuildNumber, "UTF-8");
			Email = URLEncoder.encode(strUsername, "UTF-8");
			OperatorName = URLEncoder.encode(OperatorName, "UTF-8");
			message = URLEncoder.encode(message, "UTF-8");
		} 
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return false;
		}
		
		// The character count of the log is sent separately in the query string, next to the log
		// body in the form.
		int log_length = Logs.length();
		
		String urlServer = "https://appvendor.example/support/send_logs_v2.php?m="+BuildModel+"&v="+BuildVersion+"&k="+Buildkernel+
			"&b="+BuildNumber+"&brand="+Brand+"&gui="+DroidVPNService.versionName+"&email="+Email+"&carrier="+OperatorName+"&log_length="+log_length;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlServer);
			
		try
		{
			// Add data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("log", Logs));
			nameValuePairs.add(new BasicNameValuePair("msg", message));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			Log.d(TAG, "ReportLog: "+response.getStatusLine());
			return true;
		} 
		catch(ClientProtocolException e)
		{
			Log.e(TAG, "ReportLog: ", e);
		} 
		catch(IOException e)
		{
			Log.e(TAG, "ReportLog: ", e);
		}
		return false;
	}
	
	public void ShowAlert(String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setTitle(title)
			.setCancelable(true)
			.setPositiveButton("Ok", null)
			.show();
	}
	
	/**
	 * Asks for a short description; a message of fewer than 2 characters shows a reminder instead
	 * of sending, so the dialog closes either way and the user has to open it again.
	 */
	public class Send_Logs extends AlertDialog
	{
		protected Send_Logs(Context context)
		{
			super(context);

			View view = View.inflate(context, R.layout.send_logs, null);
			// Set an EditText view to get user input 
			final EditText edit_send_logs = view.findViewById(R.id.edit_send_logs);
			
			setTitle(getString(R.string.report_problem));
			
			setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.send), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
					String message = edit_send_logs.getText().toString();
					if(message.length() < 2)
					{
						ShowAlert(getText(R.string.report_problem).toString(),
										 getText(R.string.briefly_describe_error).toString());
					}
					else 
					{
						StartSubmitLogs(edit_send_logs.getText().toString());
					}
				}
			});

			setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});

			setView(view);
		}
	}

	
	/**
	 * Reads the settings into the fields; empty port strings are replaced by their defaults, so
	 * udpPort "" becomes "0". The enable flags are forced off when their data is unusable: no
	 * header text, or a proxy host of 4 characters or fewer such as "a.io", or an empty proxy
	 * port.
	 */
	private void LoadConfiguration()
	{
		Log.i(TAG, "Loading configuration settings...");
		
		// get default settings
		SharedPreferences settings_default = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// read Username
		strUsername = settings_default.getString("Username", "");
		// read Password
		strPassword = settings_default.getString("Password", "");
		// VpnService API
		use_vpnservice_api = settings_default.getBoolean("UseVpnServiceAPI", true);
		// disconnect now
		DisconnectNow = settings_default.getBoolean("DisconnectNow", true);
		// fix ownership
		FixOwnership = settings_default.getBoolean("FixOwnership", true);
		// network type
		lastNetworkType = settings_default.getInt("NetworkType", -1);
		// wake lock
		WakeLockEnabled = settings_default.getBoolean("WakeLockEnabled", false);
		// lock WiFi
		LockWiFi = settings_default.getBoolean("LockWiFi", false);
		// auto reconnect on change
		AutoReconnectOnChange = settings_default.getBoolean("AutoReconnectOnChange", true);
		// hide notification
		HideNotification = settings_default.getBoolean("HideNotification", true);
		// show speed notification
		ShowSpeedNotification = settings_default.getBoolean("ShowSpeedNotification", true);
		// read UsernameHash
		strUsernameCRC32 = settings_default.getString("UsernameHash", "");
		// read PasswordHash
		strPasswordCRC32 = settings_default.getString("PasswordHash", "");
		// read ServerDBHash
		ServerDBHash = settings_default.getString("ServerDBHash", "");
		// read ProtoType
		protoType = settings_default.getString("protoType", "udp");
		// read UDP Port
		udpPort = settings_default.getString("udpPort", "0");
		if(udpPort.length() == 0)
			udpPort = "0";
		// read TCP Port
		tcpPort = settings_default.getString("tcpPort", "443");
		if(tcpPort.length() == 0)
			tcpPort = "443";
		// read Bind Port
		bindPort = settings_default.getString("bindPort", "0");
		if(bindPort.length() == 0)
			bindPort = "0";
		// read ServerIP
		ServerIP = settings_default.getString("ServerIP", "server.appvendor.example");
		// read Debug mode
		DebugMode = settings_default.getBoolean("isDebug", false);
		// read http headers
		http_headers = settings_default.getString("http_headers", "");
		// read enable http headers
		enable_http_headers = settings_default.getBoolean("enable_http_headers", false);
		// disable http headers if size == 0
		if(http_headers.length() == 0)
			enable_http_headers = false;
		
		// read proxy host
		proxy_host = settings_default.getString("proxy_host", "");
		// read proxy port
		proxy_port = settings_default.getString("proxy_port", "");
		// read enable proxy
		enable_proxy = settings_default.getBoolean("enable_proxy", false);
		if(proxy_host.length() <= 4 || proxy_port.length() == 0)
			enable_proxy = false;
		// read proxy username
		proxy_username = settings_default.getString("proxy_username", "");
		// read proxy password
		proxy_password = settings_default.getString("proxy_password", "");
	}
	
	/**
	 * Does nothing when the options menu has not been created yet, so a result that arrives before
	 * the menu exists leaves the item hidden.
	 */
	private void UpdateReportButton(boolean showmenu)
	{
		if(report_menu != null)
			report_menu.setVisible(showmenu);
	}
	
	
	/**
	 * Stores the GSM signal value for checkInternetConnection to print; the value is stored before
	 * the base class is called.
	 */
	private class SignalStrengthListener extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			mobile_signal = signalStrength.getGsmSignalStrength();
			super.onSignalStrengthsChanged(signalStrength);
		}
	}
}
