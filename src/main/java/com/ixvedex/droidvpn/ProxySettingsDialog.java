/*
 * A preference dialog for HTTP proxy settings: host, port, an enable flag, and optional username
 * and password behind an auth flag. The fields load from shared preferences on bind and are saved
 * only on a positive close. Editability has two levels: the proxy checkbox gates all five
 * controls, and the auth checkbox then gates the two credential fields. A tcp-only note appears
 * unless the stored protocol is tcp.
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

public class ProxySettingsDialog extends DialogPreference implements DroidConstants {
	CheckBox enable_proxy, enable_proxy_auth;
	EditText proxy_host, proxy_port, proxy_username, proxy_password;
	public ProxySettingsDialog(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		setPersistent(true);
		setDialogLayoutResource(R.layout.proxy_settings);
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The title is set before super, so the builder starts with it.
		builder.setTitle(R.string.proxy_settings);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		enable_proxy = view.findViewById(R.id.enable_proxy);
		proxy_host = view.findViewById(R.id.proxy_host);
		proxy_port = view.findViewById(R.id.proxy_port);
		enable_proxy_auth = view.findViewById(R.id.enable_proxy_auth);
		proxy_username = view.findViewById(R.id.proxy_username);
		proxy_password = view.findViewById(R.id.proxy_password);
		SharedPreferences settings = getSharedPreferences();
		proxy_host.setText(settings.getString("proxy_host", "").trim());
		proxy_port.setText(settings.getString("proxy_port", "").trim());
		proxy_username.setText(settings.getString("proxy_username", "").trim());
		proxy_password.setText(settings.getString("proxy_password", "").trim());

		TextView note_tcp_only = view.findViewById(R.id.note_tcp_only);
		if (!settings.getString("protoType", "udp").equalsIgnoreCase("tcp")) {
			note_tcp_only.setVisibility(View.VISIBLE);
		}

		// The user's clicks keep every dependent control in step with the proxy flag, including
		// the auth checkbox.
		enable_proxy.setOnClickListener(new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  
				proxy_host.setEnabled(((CheckBox) v).isChecked());
				proxy_port.setEnabled(((CheckBox) v).isChecked());
				enable_proxy_auth.setEnabled(((CheckBox) v).isChecked());
				proxy_username.setEnabled(((CheckBox) v).isChecked());
				proxy_password.setEnabled(((CheckBox) v).isChecked());
	        }  
	    });
		// setChecked does not trigger the click listener, so the same enabling is applied by hand
		// for the stored value.
		enable_proxy.setChecked(settings.getBoolean("enable_proxy", false));
		proxy_host.setEnabled(enable_proxy.isChecked());
		proxy_port.setEnabled(enable_proxy.isChecked());
		enable_proxy_auth.setEnabled(enable_proxy.isChecked());
		proxy_username.setEnabled(enable_proxy.isChecked());
		proxy_password.setEnabled(enable_proxy.isChecked());

		enable_proxy_auth.setOnClickListener(new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  
				proxy_username.setEnabled(((CheckBox) v).isChecked());
				proxy_password.setEnabled(((CheckBox) v).isChecked());
	        }  
	    });
		// This block runs after the proxy block. Username and password therefore end up following
		// the stored auth flag when the dialog opens.
		enable_proxy_auth.setChecked(settings.getBoolean("enable_proxy_auth", false));
		proxy_username.setEnabled(enable_proxy_auth.isChecked());
		proxy_password.setEnabled(enable_proxy_auth.isChecked());
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			editor.putString("proxy_host", proxy_host.getText().toString().trim());
			// Any port not in 1..MAX_PORT_NUMBER is saved as an empty string. An empty entry stays
			// empty. For example, "0" and "-5" both become "", while "8080" is kept.
			String tmp_port = proxy_port.getText().toString().trim();
			if ((tmp_port.length() >= 1) && ((Integer.parseInt(tmp_port) > DroidConstants.MAX_PORT_NUMBER) || (Integer.parseInt(tmp_port) <= 0))) {
				tmp_port = "";
			}
			editor.putString("proxy_port", tmp_port);
			editor.putBoolean("enable_proxy", enable_proxy.isChecked());
			editor.putString("proxy_username", proxy_username.getText().toString().trim());
			editor.putString("proxy_password", proxy_password.getText().toString().trim());
			editor.putBoolean("enable_proxy_auth", enable_proxy_auth.isChecked());
			// commit writes synchronously, so the values are stored by the time the dialog
			// finishes closing.
			editor.commit();
		}
	}
}
