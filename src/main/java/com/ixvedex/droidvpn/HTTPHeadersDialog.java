/*
 * A preference dialog for editing a free-text HTTP headers string and its on/off flag, both kept
 * in shared preferences. When the view is bound it loads both values, and when the dialog closes
 * with a positive result it writes them back. The checkbox decides whether the text field can be
 * edited, and a note appears unless the stored protocol is tcp.
 */
package com.ixvedex.droidvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class HTTPHeadersDialog extends DialogPreference {
	CheckBox enable_http_headers;
	EditText txthttp_headers;
	public HTTPHeadersDialog(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		// Persistence is on so getSharedPreferences and getEditor below point at the preference
		// store holding the other settings keys.
		setPersistent(true);
		setDialogLayoutResource(R.layout.http_headers);
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		enable_http_headers = view.findViewById(R.id.enable_http_headers);
		txthttp_headers = view.findViewById(R.id.txthttp_headers);
		SharedPreferences settings = getSharedPreferences();
		txthttp_headers.setText(settings.getString("http_headers", "").trim());
		TextView note_tcp_only = view.findViewById(R.id.note_tcp_only);
		// An unset protoType defaults to "udp", so on first use the tcp-only note is shown.
		if (!settings.getString("protoType", "udp").equalsIgnoreCase("tcp")) {
			note_tcp_only.setVisibility(View.VISIBLE);
		}

		enable_http_headers.setOnClickListener(new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  
				txthttp_headers.setEnabled(((CheckBox) v).isChecked());
	        }  
	    });
		// Calling setChecked from code does not fire the OnClickListener, so the next line syncs
		// the field's enabled state by hand.
		enable_http_headers.setChecked(settings.getBoolean("enable_http_headers", false));
		txthttp_headers.setEnabled(enable_http_headers.isChecked());
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			// The trimmed text is saved even when the checkbox is unchecked, so the headers come
			// back the next time it is enabled.
			editor.putString("http_headers", txthttp_headers.getText().toString().trim());
			editor.putBoolean("enable_http_headers", enable_http_headers.isChecked());
			editor.commit();
		}
	}
}
