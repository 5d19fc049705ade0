/*
 * Builds an HTTP request template made of placeholder tokens such as [crlf], [host_port] and [ua],
 * either from a simple form (host, injection method, request method, header checkboxes) or by
 * editing the raw text directly. onResume starts a background thread that loads ConfigManager and
 * the saved preferences into fields, then signals a Handler on the UI thread, which copies those
 * fields into the widgets. Generate runs buildRequest, which uses injectHost and addHeaders, and
 * puts the result in the raw editor. Save writes the form state to the default SharedPreferences,
 * stores the raw text as the http_headers option in droidvpn.conf, and closes the screen.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HttpEditor extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Stays null until the loader thread assigns it, so onResume uses it as a marker that loading
     * has already started for this screen.
     */
    SharedPreferences prefs;
    ConfigManager config;

    /**
     * These fields hold the stored checkbox states between the loader thread and the UI handler.
     */
    boolean chkFrontQueryState, chkBackQueryState, chkOnlineHostState, chkForwardHostState,
            chkReverseProxyState, chkKeepAliveState, chkUserAgentState;

    /**
     * advancedMode is the editor mode: true shows the raw text editor.
     */
    boolean advancedMode, ready = true;
    /**
     * Shared by buildRequest, addHeaders and injectHost, so buildRequest must refresh it before
     * calling the other two; it is also filled by the loader thread and by savePrefs.
     */
    String hostname;
    /**
     * Spinner positions, not labels, so their meaning depends on the item order built in onCreate.
     */
    int injectMethod, requestMethod;

    /**
     * mainEditor holds the raw text editor and simpleEditor holds the form; setEditorMode shows
     * exactly one of them.
     */
    LinearLayout mainEditor, simpleEditor;
    LinearLayout loadingView;

    EditText hostEditText;
    EditText headersEditText;
    Button advanceButton, simpleButton, validateButton, saveButton, generateButton;
    AppCompatSpinner requestMethodSpinner, injectMethodSpinner;
    CheckBox chkFrontQuery, chkBackQuery, chkOnlineHost, chkForwardHost,
            chkReverseProxy, chkKeepAlive, chkUserAgent;

    private View.OnClickListener advanceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setEditorMode(true);
        }
    };

    private View.OnClickListener simpleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setEditorMode(false);
        }
    };

    private View.OnClickListener validateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateRequest();
        }
    };

    private View.OnClickListener generateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adding a newline after every [crlf] token puts each header on its own line for
            // display; savePrefs strips the line breaks again, leaving only the tokens.
            headersEditText.setText(buildRequest().replace("[crlf]", "[crlf]\n"));
            setEditorMode(true);
            // Reset after the switch, so a Save right after Generate stores simple mode even
            // though the raw editor is showing.
            advancedMode = false;
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            savePrefs();
            finish();
        }
    };

    /**
     * Keeps front and back query mutually exclusive, and turning either one on forces the request
     * method back to position 0, the first item (req_CONNECT).
     */
    public void onCheckbox_clicked(View v) {
        switch (v.getId()) {
            case R.id.chkFrontQuery:
                if (chkFrontQuery.isChecked()) {
                    chkBackQuery.setChecked(false);
                    requestMethodSpinner.setSelection(0);
                }
                break;
            case R.id.chkBackQuery:
                if (chkBackQuery.isChecked()) {
                    chkFrontQuery.setChecked(false);
                    requestMethodSpinner.setSelection(0);
                }
                break;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Log.d("HttpEditor", "onCreate()");
        // The theme is chosen from the global night-mode setting and has to be applied before
        // setContentView inflates any views.
        setTheme(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES ? R.style.DarkTheme : R.style.LightTheme);

        // No Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No automatic rotation only for phone (not tablets)
        UiModeManager sysManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Portrait is locked only when the resource flag marks a phone and the device is not in
        // television UI mode.
        if (getResources().getBoolean(R.bool.is_mobile_phone) && sysManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d("HttpEditor", "Setting to SCREEN_ORIENTATION_PORTRAIT)");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.http_header_editor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable back button
        ActionBar actionBar = getSupportActionBar();
        // Inflated without a parent; its layout params are supplied separately when it is
        // installed as the action bar's custom view.
        View mCustomView = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);
        mTitleTextView.setText(R.string.settings_http_headers);
        actionBar.setCustomView(mCustomView, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Back button listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadingView = findViewById(R.id.loading_view);
        mainEditor = findViewById(R.id.main_editor);
        simpleEditor = findViewById(R.id.simple_editor);

        generateButton = findViewById(R.id.btnGenerate);
        generateButton.setOnClickListener(generateListener);

        advanceButton = findViewById(R.id.btnAdvance);
        advanceButton.setOnClickListener(advanceListener);

        simpleButton = findViewById(R.id.btnSimple);
        simpleButton.setOnClickListener(simpleListener);

        validateButton = findViewById(R.id.btnValidate);
        validateButton.setOnClickListener(validateListener);

        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(saveListener);

        hostEditText = findViewById(R.id.txt_url_host);

        headersEditText = findViewById(R.id.txthttp_headers);

        requestMethodSpinner = findViewById(R.id.spinner_request_method);
        injectMethodSpinner = findViewById(R.id.spinner_injection_method);

        // Item order matters: savePrefs stores the selected position, so reordering either list
        // changes what previously saved values select.
        List<String> list = new ArrayList<String>();
        list.add(getText(R.string.http_editor_normal_inject).toString());
        list.add(getText(R.string.http_editor_front_inject).toString());
        list.add(getText(R.string.http_editor_back_inject).toString());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        injectMethodSpinner.setAdapter(dataAdapter);

        list = new ArrayList<String>();
        list.add(getText(R.string.req_CONNECT).toString());
        list.add(getText(R.string.req_GET).toString());
        list.add(getText(R.string.req_POST).toString());
        list.add(getText(R.string.req_HEAD).toString());
        list.add(getText(R.string.req_PUT).toString());
        list.add(getText(R.string.req_DELETE).toString());
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        requestMethodSpinner.setAdapter(dataAdapter);

        // One listener serves both spinners; onItemSelected tells them apart by the parent view
        // id.
        requestMethodSpinner.setOnItemSelectedListener(this);
        injectMethodSpinner.setOnItemSelectedListener(this);

        chkFrontQuery = findViewById(R.id.chkFrontQuery);
        chkBackQuery = findViewById(R.id.chkBackQuery);
        chkOnlineHost = findViewById(R.id.chkOnlineHost);
        chkForwardHost = findViewById(R.id.chkForwardHost);
        chkReverseProxy = findViewById(R.id.chkReverseProxy);
        chkKeepAlive = findViewById(R.id.chkKeepAlive);
        chkUserAgent = findViewById(R.id.chkUserAgent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinner_request_method:
                // Any method other than the first item, while normal injection is selected, clears
                // both query checkboxes. Selections on the injection spinner fall through the
                // switch and change nothing.
                if (position != 0) {
                    if (injectMethodSpinner.getSelectedItem().toString()
                            .contentEquals(getText(R.string.http_editor_normal_inject).toString())) {
                        chkBackQuery.setChecked(false);
                        chkFrontQuery.setChecked(false);
                    }
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }


    private String buildRequest() {
        // Trimmed here, whereas savePrefs stores the raw text. The trimmed value is what
        // injectHost and addHeaders embed.
        hostname = hostEditText.getText().toString().trim();
        String proto;

        Log.e("HttpEditor", "test" + requestMethodSpinner.getSelectedItem().toString());

        // The injection mode is identified by comparing the displayed label with the string
        // resource. The request method, however, is compared with the literal CONNECT. Example:
        // host m.facebook.com, CONNECT, no checkboxes gives "CONNECT [host_port]
        // HTTP/1.1[crlf]Host: m.facebook.com[crlf][crlf]".
        if (injectMethodSpinner.getSelectedItem().toString().contentEquals(
                    getText(R.string.http_editor_normal_inject).toString())) {
            if (requestMethodSpinner.getSelectedItem().toString().contentEquals("CONNECT"))
                proto = injectHost("CONNECT [host_port] HTTP/1.1[crlf]Host: " + hostname + "[crlf][crlf]");
            else
                proto = requestMethodSpinner.getSelectedItem().toString()+" http://"+hostname + " HTTP/1.1[crlf]"
                            +"Host: "+hostname+"[crlf][crlf]";

            proto = addHeaders(proto);
            return proto;
        } else {
            // A second CONNECT request that gets the host injection but never passes through
            // addHeaders, so only the user's own request carries the extra headers.
            String GOPROXY = injectHost("CONNECT [host_port] HTTP/1.1[crlf]Host: " + hostname + "[crlf][crlf]");
            if (requestMethodSpinner.getSelectedItem().toString().contentEquals("CONNECT"))
                proto = injectHost("CONNECT [host_port] HTTP/1.1[crlf]Host: " + hostname + "[crlf][crlf]");
            else
                proto = requestMethodSpinner.getSelectedItem().toString()+" http://"+hostname + " HTTP/1.1[crlf]"
                        +"Host: "+hostname+"[crlf][crlf]";

            proto = addHeaders(proto);
            // Front injection puts the user's request before the CONNECT request; back injection
            // puts it after.
            if (injectMethodSpinner.getSelectedItem().toString().contentEquals(
                    getText(R.string.http_editor_front_inject).toString())) {

                return proto + GOPROXY;
            } else if (injectMethodSpinner.getSelectedItem().toString().contentEquals(
                    getText(R.string.http_editor_back_inject).toString())) {

                return GOPROXY + proto;
            }

            // Reached only when the injection spinner shows a label that matches none of the three
            // resources.
            return "";
        }
    }

    // Checkboxes headers adicionales
    private String addHeaders(String str) {
        // Each enabled header is inserted just before the closing [crlf][crlf], so the headers
        // come out in the order checked here. Example with online host and keep-alive on host h:
        // "...Host: h[crlf]X-Online-Host: h[crlf]Connection: Keep-Alive[crlf][crlf]".
        // String.replace hits every occurrence, but each single request has only one.
        if (chkOnlineHost.isChecked()) {
            str = str.replace("[crlf][crlf]", "[crlf]X-Online-Host: "+hostname+"[crlf][crlf]");
        }

        if (chkForwardHost.isChecked()) {
            str = str.replace("[crlf][crlf]", "[crlf]X-Forward-Host: "+hostname+"[crlf][crlf]");
        }

        if (chkReverseProxy.isChecked()) {
            str = str.replace("[crlf][crlf]", "[crlf]X-Forwarded-For: "+hostname+"[crlf][crlf]");
        }

        if (chkKeepAlive.isChecked()) {
            str = str.replace("[crlf][crlf]", "[crlf]Connection: Keep-Alive[crlf][crlf]");
        }

        if (chkUserAgent.isChecked()) {
            // [ua] is left as a token for later substitution rather than a real agent string.
            str = str.replace("[crlf][crlf]", "[crlf]User-Agent: [ua][crlf][crlf]");
        }

        return str;
    }

    private String injectHost(String request) {
        if (chkBackQuery.isChecked()) {
            request = request.replace("[host_port]", "[host_port]@"+hostname);
        } else if (chkFrontQuery.isChecked()) {
            request = request.replace("[host_port]", hostname+"@[host_port]");
        }

        return request;
    }

    private void savePrefs() {
        SharedPreferences.Editor edit = prefs.edit();

        // Stored as typed, without the trim that buildRequest applies.
        hostname = hostEditText.getText().toString();
        injectMethod = injectMethodSpinner.getSelectedItemPosition();
        requestMethod = requestMethodSpinner.getSelectedItemPosition();

        edit.putBoolean("http_editor_mode", advancedMode);
        edit.putString("http_editor_hostname", hostname);
        edit.putInt("http_editor_inject_method", injectMethod);
        edit.putInt("http_editor_request_method", requestMethod);

        // Checkboxes temporal options
        edit.putBoolean("chkFrontQuery", chkFrontQuery.isChecked());
        edit.putBoolean("chkBackQuery", chkBackQuery.isChecked());
        edit.putBoolean("chkOnlineHost", chkOnlineHost.isChecked());
        edit.putBoolean("chkForwardHost", chkForwardHost.isChecked());
        edit.putBoolean("chkReverseProxy", chkReverseProxy.isChecked());
        edit.putBoolean("chkKeepAlive", chkKeepAlive.isChecked());
        edit.putBoolean("chkUserAgent", chkUserAgent.isChecked());

        // apply writes the preferences asynchronously; the config file below is saved on its own
        // path.
        edit.apply();

        // Save http_headers
        if (!ConfigManager.httpHeaders.contentEquals(headersEditText.getText().toString())) {
            ConfigManager.applyOption("http_headers", headersEditText.getText().toString()
                    .replaceAll("[\r\n]", ""));
            ConfigManager.saveConfig(getFilesDir().getAbsolutePath()+File.separator+"droidvpn.conf");
        }
    }

    /**
     * Only swaps which editor and which mode button are visible and records the mode; it does not
     * convert content between the form and the raw text.
     */
    private void setEditorMode(boolean enabled) {
        advancedMode = enabled;
        if (enabled) {
            mainEditor.setVisibility(View.VISIBLE);
            simpleButton.setVisibility(View.VISIBLE);

            simpleEditor.setVisibility(View.GONE);
            advanceButton.setVisibility(View.GONE);
        } else {
            simpleEditor.setVisibility(View.VISIBLE);
            advanceButton.setVisibility(View.VISIBLE);

            mainEditor.setVisibility(View.GONE);
            simpleButton.setVisibility(View.GONE);
        }
    }

    private void validateRequest() {
        String request = buildRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded once per screen, so returning to it keeps unsaved edits.
        if (prefs != null) return;

        try {
            ready = false;
            // Created on the UI thread during onResume, so handleMessage runs on that thread and
            // may touch the widgets the background thread must not.
            final Handler readyHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (ready==false) { // Thread notified data loaded, change layout visibility
                        simpleEditor.setVisibility(View.VISIBLE);
                        mainEditor.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);

                        // Set values for widgets
                        setEditorMode(advancedMode);
                        hostEditText.setText(hostname);
                        // Positions are applied before the checkboxes are restored, so the saved
                        // checkbox states are written last.
                        injectMethodSpinner.setSelection(injectMethod);
                        requestMethodSpinner.setSelection(requestMethod);
                        // Newlines are added after each token for display, matching the format the
                        // Generate button produces.
                        headersEditText.setText(config.httpHeaders.replace("[crlf]", "[crlf]\r\n"));
                        chkFrontQuery.setChecked(chkFrontQueryState);
                        chkBackQuery.setChecked(chkBackQueryState);
                        chkOnlineHost.setChecked(chkOnlineHostState);
                        chkForwardHost.setChecked(chkForwardHostState);
                        chkReverseProxy.setChecked(chkReverseProxyState);
                        chkKeepAlive.setChecked(chkKeepAliveState);
                        chkUserAgent.setChecked(chkUserAgentState);
                    }
                    return true;
                }
            });

            // Thread for load data from config on background
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Load the configuration file if not loaded yet.
                        String filesPath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
                        String nativeLibraryDir = getApplicationInfo().nativeLibraryDir + File.separator;

                        config = ConfigManager.getInstance();

                        // ConfigManager is a shared singleton, so the file is read only if another
                        // screen has not already loaded it.
                        if(!config.isLoaded()) {
                            if (!config.loadConfig(filesPath, nativeLibraryDir))
                                Log.e("HttpEditor", "Cannot load config file!");
                        }

                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // First-run defaults: raw editor mode, a default host, and position 0 in
                        // both spinners.
                        advancedMode = prefs.getBoolean("http_editor_mode", true);
                        hostname = prefs.getString("http_editor_hostname", "m.facebook.com");
                        injectMethod = prefs.getInt("http_editor_inject_method", 0);
                        requestMethod = prefs.getInt("http_editor_request_method", 0);
                        chkFrontQueryState = prefs.getBoolean("chkFrontQuery", false);
                        chkBackQueryState = prefs.getBoolean("chkBackQuery", false);
                        chkOnlineHostState = prefs.getBoolean("chkOnlineHost", false);
                        chkForwardHostState = prefs.getBoolean("chkForwardHost", false);
                        chkReverseProxyState = prefs.getBoolean("chkReverseProxy", false);
                        chkKeepAliveState = prefs.getBoolean("chkKeepAlive", false);
                        chkUserAgentState = prefs.getBoolean("chkUserAgent", false);

                        // Sent only after every field above is assigned, so the handler never sees
                        // a partial load.
                        readyHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        // If loading throws, no message is sent and the loading view stays
                        // visible.
                        Log.e("HttpEditor", "onClick.Thread()", e);
                    }
                }
            };
            thread.start();
        } catch (Exception ignore) { }
    }
}
