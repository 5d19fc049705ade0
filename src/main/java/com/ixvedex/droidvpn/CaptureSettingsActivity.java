/*
 * Receives a configuration file passed to the app by an intent and stores it as the app's
 * configuration file. The scheme of the intent's data URI picks the path. http and https URLs are
 * downloaded, and content and file URIs are copied. For a droidvpn URI, data and type are read
 * from the query or the extras. Downloads and copies run on background threads and always write to
 * DroidVPN.ECF in the files directory. They record the displayed name in default shared
 * preferences and report back through a Handler, which swaps the loading view for a message. The
 * OK button opens MainGUIActivity.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CaptureSettingsActivity extends AppCompatActivity{

    /**
     * Absolute path of the app's files directory with a trailing separator, so a file name can be
     * appended directly.
     */
    String filesDirPath;
    /**
     * Set in onStop and cleared in onCreate. While it is set, handler results and loading-state
     * changes are ignored, so the views of a screen in the background are not touched. Being
     * static, it is shared by every instance of this activity.
     */
    private static boolean stopped = false;
    TextView infoText;
    TextView loadingText;
    LinearLayout loadingView;
    LinearLayout messageView;
    Button okButton;
    /**
     * Kept so the anonymous worker threads can reach the preferences and the content resolver.
     */
    Context context;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("CaptureSettingsActivity","onCreate()");
        // Reset here because the static flag may still be true from an earlier instance that was
        // stopped.
        stopped = false;
        context = this;
        filesDirPath = getApplicationContext().getFilesDir()
                .getAbsolutePath() + File.separator;

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (getResources().getBoolean(R.bool.is_mobile_phone) &&
                uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            //not running on tv and on mobile phone, lock to portrait
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.capture_settings_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Replaces the plain title with a centred custom title view inflated from
        // actionbar_title_layout.
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView textView = view.findViewById(R.id.actionbar_textview);
        textView.setText(R.string.update_settings);
        actionBar.setCustomView(view, layout);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The toolbar's navigation arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //on tv, hide the action bar
        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            actionBar.hide();

        infoText = findViewById(R.id.info_text);
        loadingText = findViewById(R.id.loading_text);
        loadingView = findViewById(R.id.loading_view);
        messageView = findViewById(R.id.message_view);

        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(okClickListener);

        // Get intent data
        Intent intent = getIntent();
        // Each branch below is chosen by this URI's scheme. A scheme that matches none of them
        // starts no work, and the screen stays in its initial state.
        Uri intentUri = intent.getData();
        String intentScheme = intentUri.getScheme();

        // Created on the main thread inside onCreate, so its callback runs on the UI thread even
        // though the worker threads send the messages. The codes are 1 for download done, 2 for
        // copy done, -1 for download failed and -2 for copy failed.
        final Handler statusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                //ignore messages if the activity has been sent to the background
                if(stopped)
                    return true;

                // Every result, success or failure, hides the loading view and shows the message
                // view before the text is set.
                setLoadingState(false, null);
                switch (msg.what) {
                    // Case 1 has no break, so a finished download falls through to case 2 and
                    // shows the same success text as a finished copy.
                    case 1: { //successfully downloaded
                    }
                    case 2: { //successfully copied from content
                        infoText.setText("New Encrypted Configuration File successfully loaded!");
                        break;
                    }
                    case -1: { //failed to download!
                        infoText.setText("Failed to download configuration file!");
                        break;
                    }
                    case -2: { //failed to copy!
                        infoText.setText("Failed to apply configuration file!");
                        break;
                    }
                }
                return true;
            }
        });

        // For the droidvpn branch, the host, data and type values are read and logged, but no
        // thread is started and no message is sent.
        if(intentScheme.equalsIgnoreCase("droidvpn")) {
            final String host = intentUri.getHost();
            String data = intentUri.getQueryParameter("data");
            String type = intentUri.getQueryParameter("type");
            Bundle extras = null;

            // data and type come from the query parameters or, failing that, from the intent extras
            if(data == null) {
                // Extras are consulted only when the query has no data parameter. In that case
                // type is also taken from the extras, replacing any query value, even with null.
                extras = getIntent().getExtras();
                if(extras != null) {
                    data = extras.getString("data");
                    type = extras.getString("type");
                }
            }

            Log.d("CaptureSettingsActivity", "scheme:" + intentScheme);
            Log.d("CaptureSettingsActivity", "host:" + host);
            Log.d("CaptureSettingsActivity", "more_data:" + data);

            if((data == null || (type != null && !type.equalsIgnoreCase("config")))
                    && data != null && type != null) {
                type.equalsIgnoreCase("ecf");
            }
        } else if(intentScheme.equalsIgnoreCase("http") || intentScheme.equalsIgnoreCase("https")) {
            try {
                // Rebuilding the URI as a java.net.URL rejects strings that URL cannot parse. That
                // case is only logged, no thread starts and no message is sent.
                final URL url = new URL(intentUri.toString());
                // The label uses a name guessed from the URL when the URL ends in ECF in any
                // letter case, for example .../my.ecf gives my.ecf. Otherwise the label uses
                // DroidVPN.ECF.
                setLoadingState(true, "Downloading ECF: " + (url.toString().toUpperCase().endsWith("ECF") ? URLUtil.guessFileName(url.toString(), null, null) : "DroidVPN.ECF"));
                Log.d("CaptureSettingsActivity", "Downloading ECF: " + url);
                Thread thread = new Thread() {
                    public void run() {
                        // Follows the same naming rule as the label. This name is only stored in
                        // preferences, while the bytes always land in DroidVPN.ECF.
                        String fileName = (url.toString().toUpperCase().endsWith("ECF") ? URLUtil.guessFileName(url.toString(), null, null) : "DroidVPN.ECF");
                        // A result above zero counts as success. Zero or less sends code -1 and
                        // leaves the preferences unchanged.
                        if(DeviceUtils.downloadFile(url.toString(), filesDirPath+"DroidVPN.ECF", context) > 0) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("ecf_file", fileName);
                            ed.putString("ecf_file_path", "");
                            ed.apply();
                            Log.d("CaptureSettingsActivity", "URL: " + url + " DOWNLOADED!");
                            statusHandler.sendEmptyMessage(1);
                        } else {
                            statusHandler.sendEmptyMessage(-1);
                        }
                        }
                    };
                    thread.start();
            } catch (MalformedURLException e) {
                Log.e("CaptureSettingsActivity", "Malformed URL!", e);
            }

        } else if(intentScheme.equalsIgnoreCase("content") || intentScheme.equalsIgnoreCase("file")) {
            // Both an action and a data URI are required. If either is missing, onCreate returns
            // without starting a thread and the screen stays in its initial state.
            Intent fileIntent = getIntent();
            String intentAction = fileIntent.getAction();
            if(intentAction == null)
                return;

            final Uri fileUri = fileIntent.getData();
            if(fileUri == null)
                return;

            Thread thread = new Thread() {
                public void run() {
                    String fileName;
                    Long filesizeL;
                    // A path ending in ECF in any case takes its name from the path and reports
                    // size 0 without querying the provider. Any other URI asks the content
                    // resolver for display name and size.
                    if (fileUri.getPath().toUpperCase().endsWith("ECF")) {
                        filesizeL = 0L;
                        fileName = URLUtil.guessFileName(fileUri.getPath(), null, null);
                    } else {
                        Cursor cursor = null;
                        try {
                            // Column 0 is the display name and column 1 the size, matching the
                            // order of this projection.
                            cursor = context.getContentResolver().query(fileUri, new String[]{android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                            android.provider.MediaStore.Images.ImageColumns.SIZE},
                                    null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                fileName = cursor.getString(0);
                                filesizeL = cursor.getLong(1);
                            }  else {
                                filesizeL = null;
                                fileName = "DroidVPN.ECF";
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    Log.d("CaptureSettingsActivity", "Filesize:" + filesizeL);
                    Log.d("CaptureSettingsActivity", "filename:" + fileName);

                    FileOutputStream output = null;
                    InputStream input = null;

                    // Whatever the source name, the copy always overwrites DroidVPN.ECF in the
                    // files directory. fileName is only what ends up in preferences.
                    File file = new File(filesDirPath, "DroidVPN.ECF");
                    boolean copied = false;
                    try {
                        input = getContentResolver().openInputStream(fileUri);
                        output = new FileOutputStream(file);

                        // errors while copying are logged and reported as a failed copy
                        try {
                            int read = 0;
                            byte[] bytes = new byte[1024];

                            // Copies in 1024-byte chunks until read returns -1. write uses the
                            // count actually read, so a short final chunk is written exactly.
                            while ((read = input.read(bytes)) != -1) {
                                output.write(bytes, 0, read);
                            }
                            output.flush();
                            output.close();
                            // Becomes true only after the whole stream was written, flushed and
                            // closed. Any exception earlier, including a FileNotFoundException
                            // when opening either stream, leaves it false.
                            copied = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                    } finally {
                        // Both streams are closed whatever happened. Close errors are ignored
                        // because the outcome is already decided by copied.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                            }
                        }
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    // On success the name is stored with an empty path and code 2 is sent.
                    // Otherwise code -2 is sent and the preferences stay as they were.
                    if(copied) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("ecf_file", fileName);
                        ed.putString("ecf_file_path", "");
                        ed.apply(); //save preferences in an async way
                        statusHandler.sendEmptyMessage(2); //copied
                    } else {
                        statusHandler.sendEmptyMessage(-2); //copy failed
                    }
            }
            };
            thread.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on, results from threads that are still running are dropped by the handler
        // check.
        stopped = true;
    }

    /**
     * Switches between the loading view, which shows loadingMsg, and the message view. loadingMsg
     * is read only when isLoading is true, so null is fine when hiding. Does nothing after onStop.
     */
    void setLoadingState(boolean isLoading, String loadingMsg) {
        if(stopped)
            return;

        if(isLoading)
            loadingText.setText(loadingMsg);
        messageView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the main screen. This activity does not call finish, so it stays on the back stack.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mainIntent = new Intent(CaptureSettingsActivity.this, MainGUIActivity.class);
            startActivity(mainIntent);
        }
    };
}
