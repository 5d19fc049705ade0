/*
 * Shows a help screen with the same centred toolbar title and back arrow as the other screens.
 * Below it, a list of four common questions appears under a gray prompt. When DroidVPNService
 * reports a last error, that error is shown in red instead and the list is hidden.
 */
package com.ixvedex.droidvpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class HelpActivity extends AppCompatActivity{
    Context context;
    ListView questionList;
    TextView mainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HelpActivity","onCreate()");
        context = this;
        // Called before setContentView, which window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Portrait is forced only when the phone resource flag is set and the UI mode is not
        // television, so tablets and TVs keep free rotation.
        if (getResources().getBoolean(R.bool.is_mobile_phone) &&
                uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            //not running on tv so on mobile phone, lock to portrait
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.help_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // A centred custom title view replaces the default action bar title.
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView textView = view.findViewById(R.id.actionbar_textview);
        textView.setText(R.string.action_help);
        actionBar.setCustomView(view, layout);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The navigation arrow acts as the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //on tv, hide the action bar
        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            actionBar.hide();

        questionList = findViewById(R.id.list_first_question);
        mainText = findViewById(R.id.main_text);

        // The question texts are fixed and shown through the stock single-line list item layout,
        // with android.R.id.text1 as the text field.
        String[] questions = new String[4];
        questions[0] = "I cannot connect to DroidVPN";
        questions[1] = "DroidVPN is connected but can't browse";
        questions[2] = "I cannot upgrade my account";
        questions[3] = "I have a different problem / question";

        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, questions);

        questionList.setAdapter(itemsAdapter);

        // An empty value means there is nothing to report, so the gray prompt and question list
        // are shown. Any other value replaces them with the error.
        String lastError = DroidVPNService.getLastError();
        if(lastError.isEmpty()) {
            mainText.setTextColor(ContextCompat.getColor(this, R.color.colorTextGray));
            mainText.setText(R.string.whats_the_problem);
            questionList.setVisibility(View.VISIBLE);
        } else { //show the last error instead of the question list
            questionList.setVisibility(View.GONE);
            mainText.setTextColor(ContextCompat.getColor(this, R.color.colorTextRed));
            // The error is prefixed with "Error: " and shown in red. The question list was hidden
            // just before, so only the error is visible.
            mainText.setText("Error: " + lastError);

            if(lastError.contains("Server is full")) {
            }
        }
    }
}
