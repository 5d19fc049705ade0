/*
 * Shows the result of a remote connection check: first a loading panel, then either a details
 * panel with status, country and IP, or an error panel. StartCheck resets the panels and launches
 * a CheckVPN AsyncTask. The task's doInBackground fetches one text reply over HTTP and publishes
 * it, and onProgressUpdate parses that reply on the main thread and picks which panel to show.
 * Tapping the error text calls StartCheck again, the OK button closes the screen, and onDestroy
 * cancels any running task.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class CheckConnection extends Activity {
	// Log Tag
	private static final String TAG = "CheckConnection";

	// Vars
	Button ok_button;
	LinearLayout loading_panel;
	ScrollView details_panel;
	TextView details_status;
	TextView details_country;
	TextView details_ip;
	ScrollView error_panel;
	TextView details_error;

	// Threads
	CheckVPN CheckVPNThread;

	// Main activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_connection);

		// Get controls
		ok_button = findViewById(R.id.ok_button);
		loading_panel = findViewById(R.id.loading_panel);
		details_panel = findViewById(R.id.details_panel);
		details_status = findViewById(R.id.details_status);
		details_country = findViewById(R.id.details_country);
		details_ip = findViewById(R.id.details_ip);
		error_panel = findViewById(R.id.error_panel);
		details_error = findViewById(R.id.details_error);

		// Start checking
		StartCheck();

		// OK Button click
		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Re-check
		details_error.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A retry reuses StartCheck, which resets the panels to loading; a tap while a
				// check is still RUNNING only shows the loading panel again and starts no second
				// task.
				StartCheck();
			}
		});
	}

	// Start the check thread
	@SuppressLint("NewApi")
	private void StartCheck() {
		Log.i(TAG, "StartCheck() Called");
		// Show "loading" screen
		loading_panel.setVisibility(View.VISIBLE);
		error_panel.setVisibility(View.GONE);
		details_panel.setVisibility(View.GONE);

		// Start new thread if we haven't started it already...
		if (CheckVPNThread == null || (CheckVPNThread != null && CheckVPNThread.getStatus() != AsyncTask.Status.RUNNING)) {
			// Create thread
			CheckVPNThread = new CheckVPN();
			// An AsyncTask instance can execute only once, so every check creates a new CheckVPN.
			// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR runs it on the
			// parallel pool rather than the default serial executor; older versions fall back to
			// execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// For Honeycomb and up use the thread pool executor
				CheckVPNThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// For older versions call execute
				CheckVPNThread.execute();
			}
		}
	}

	// Cancel threads
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel CheckVPN Thread
		if (CheckVPNThread != null) {
			// cancel(true) asks AsyncTask to interrupt the worker thread and to call onCancelled
			// instead of onPostExecute.
			CheckVPNThread.cancel(true);
		}
	}

	// Check VPN Connection
	class CheckVPN extends AsyncTask<Void, String, Void> {
		/**
		 * Set only by onCancelled on the main thread; onProgressUpdate checks it so a cancelled
		 * task leaves the views of a destroyed activity untouched.
		 */
		boolean cancelled = false;

		// Thread started
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "CheckVPN started...");
		}

		// Thread cancelled
		@Override
		protected void onCancelled() {
			cancelled = true;
		}

		protected Void doInBackground(Void... unused) {
			try {
				Log.i(TAG, "Checking VPN Connection...");
				// The t parameter appends Math.random()*50000 as a double, for example
				// t=12345.678..., so request URLs almost never repeat.
				String message = DownloadStatus("http://vpnhost.example/check-connection/?v2=true&verify=true&t=" + (Math.random() * 50000));
				if (!cancelled) {
					// Publish result
					this.publishProgress(message);
				}
			} catch (Exception e) {
				// Error in doInBackground
				Log.e(TAG, "CheckVPN.Thread()", e);
			}
			return (null);
		}

		/**
		 * Returns the whole response body with line breaks removed, because readLine strips them
		 * and the lines are appended directly. On failure it returns a string starting with
		 * "ERROR: " instead of throwing, so the caller tells the two cases apart only by that
		 * prefix.
		 */
		public String DownloadStatus(String urlStr) {
			String status = "";
			try {
				// System.setProperty is process-wide, so turning off HTTP keep-alive here also
				// affects every later HttpURLConnection in the app.
				System.setProperty("http.keepAlive", "false");
				URL url = new URL(urlStr);
				HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
				urlconn.setRequestMethod("GET");
				urlconn.setDefaultUseCaches(false);
				// Both the read wait and the connect wait are capped at 5000 ms; exceeding either
				// raises SocketTimeoutException and returns the timeout message below.
				urlconn.setReadTimeout(5000);
				urlconn.setConnectTimeout(5000);
				urlconn.connect();

				BufferedReader input = new BufferedReader(new InputStreamReader(urlconn.getInputStream()), 1024);
				StringBuilder strBuilder = new StringBuilder();
				String temp;
				while ((temp = input.readLine()) != null) {
					strBuilder.append(temp);
				}
				input.close();
				urlconn.disconnect();
				status = strBuilder.toString();
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "DownloadString() - SocketTimeout");
				status = "ERROR: " + getText(R.string.vpn_check_timeout);
			} catch (UnknownHostException e) {
				Log.e(TAG, "DownloadString() - Failed to resolve hostname!");
				status = "ERROR: " + getText(R.string.vpn_check_resolv_err);
			} catch (Exception e) {
				Log.e(TAG, "DownloadString: " + e.getMessage(), e);
				status = "";
				// Falls back to the exception's toString, its class name plus any message, when
				// getMessage is null or empty, so the result is never just "ERROR: ".
				if (e.getMessage() != null && e.getMessage().length() > 0) {
					status += "ERROR: " + e.getMessage();
				} else {
					status += "ERROR: " + e;
				}
			}
			return status;
		}

		// Progress trigger
		@Override
		protected void onProgressUpdate(String... data) {
			if (!cancelled) {
				StringTokenizer tokens;
				String Country;
				String IP;
				String error_msg;
				// An "ERROR:" reply shows the error panel; "CONNECTED:" and "NOT_CONNECTED:" show
				// details in blue or red; anything else counts as an invalid response, with the
				// raw reply in parentheses. "NOT_CONNECTED:" does not start with "CONNECTED:", so
				// the two branches never overlap.
				if (data[0].startsWith("ERROR:")) {
					Log.i(TAG, "CheckVPN - "+data[0]);
					// substring(6) drops the six characters of "ERROR:", so "ERROR: Timed out"
					// passes " Timed out", leading space included, into the vpn_check_failed
					// format string.
					error_msg = String.format(getText(R.string.vpn_check_failed).toString(), data[0].substring(6));
					// Generic error!
					ok_button.setText(android.R.string.cancel);
					details_error.setText(error_msg);
					loading_panel.setVisibility(View.GONE);
					details_panel.setVisibility(View.GONE);
					error_panel.setVisibility(View.VISIBLE);
				} else if (data[0].startsWith("CONNECTED:")) {
					tokens = new StringTokenizer(data[0], ":");
					if (tokens.countTokens() >= 3) {
						tokens.nextToken();
				        Country = tokens.nextToken();
				        IP = tokens.nextToken();
						// Parsed succesful
						details_status.setTextColor(getResources().getColor(R.color.txt_blue));
						details_status.setText(R.string.chk_connected);
				        details_country.setText(Country);
				        details_ip.setText(IP);
				        // Change GUI
				        ok_button.setText(android.R.string.ok);
						loading_panel.setVisibility(View.GONE);
						details_panel.setVisibility(View.VISIBLE);
						error_panel.setVisibility(View.GONE);
					} else {
						error_msg = String.format(getText(R.string.vpn_check_failed).toString(), getText(R.string.vpn_check_inv_resp).toString());
						// Generic error!
						ok_button.setText(android.R.string.cancel);
						details_error.setText(error_msg);
						loading_panel.setVisibility(View.GONE);
						details_panel.setVisibility(View.GONE);
						error_panel.setVisibility(View.VISIBLE);
					}
				} else if (data[0].startsWith("NOT_CONNECTED:")) {
					// Parsed the same way as the CONNECTED branch, but the status text is shown in
					// red.
					tokens = new StringTokenizer(data[0], ":");
					if (tokens.countTokens() >= 3) {
						tokens.nextToken();
				        Country = tokens.nextToken();
				        IP = tokens.nextToken();
						// Parsed succesful
						details_status.setTextColor(getResources().getColor(R.color.txt_red));
						details_status.setText(R.string.chk_not_connected);
				        details_country.setText(Country);
				        details_ip.setText(IP);
				        // Change GUI
				        ok_button.setText(android.R.string.ok);
						loading_panel.setVisibility(View.GONE);
						details_panel.setVisibility(View.VISIBLE);
						error_panel.setVisibility(View.GONE);
					} else {
						error_msg = String.format(getText(R.string.vpn_check_failed).toString(), getText(R.string.vpn_check_inv_resp).toString());
						// Generic error!
						ok_button.setText(android.R.string.cancel);
						details_error.setText(error_msg);
						loading_panel.setVisibility(View.GONE);
						details_panel.setVisibility(View.GONE);
						error_panel.setVisibility(View.VISIBLE);
					}
				} else {
					// Generic error!
					error_msg = String.format(getText(R.string.vpn_check_failed).toString(), getText(R.string.vpn_check_inv_resp).toString()+"("+data[0]+")");
					ok_button.setText(android.R.string.cancel);
					details_error.setText(error_msg);
					loading_panel.setVisibility(View.GONE);
					details_panel.setVisibility(View.GONE);
					error_panel.setVisibility(View.VISIBLE);
				}
			}
		}

		// Thread finished the job
		@Override
		protected void onPostExecute(Void unused) {
		}
	}
}
