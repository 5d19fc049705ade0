/*
 * Tests the HTTP header editor. The simple form builds a CONNECT template from the host and
 * checkboxes, and Save stores it in ConfigManager.httpHeaders and droidvpn.conf. Selections and
 * text survive the activity being stopped and restarted, and a fresh open restores them from the
 * saved config. Both tests wait for loading_view to be GONE before touching any field.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpEditorTest {

    @Test
    public void simpleFormBuildsTheTemplateAndSaveStoresItInTheConfig() throws Exception {
        HttpEditor editor = Robolectric.buildActivity(HttpEditor.class).setup().get();
        Host.waitFor(() -> editor.findViewById(R.id.loading_view).getVisibility() == View.GONE);

        ((EditText) editor.findViewById(R.id.txt_url_host)).setText("example.org");
        CheckBox front = editor.findViewById(R.id.chkFrontQuery);
        CheckBox back = editor.findViewById(R.id.chkBackQuery);
        back.performClick();
        front.performClick();          // front and back query exclude each other
        assertFalse(back.isChecked());
        ((CheckBox) editor.findViewById(R.id.chkOnlineHost)).setChecked(true);
        // Generate fills the header text and shows the main editor.
        editor.findViewById(R.id.btnGenerate).performClick();

        String template = "CONNECT example.org@[host_port] HTTP/1.1[crlf]Host: example.org[crlf]"
                + "X-Online-Host: example.org[crlf][crlf]";
        // The editor shows a line break after each [crlf] marker; the stored template has none.
        assertEquals(template.replace("[crlf]", "[crlf]\n"),
                ((EditText) editor.findViewById(R.id.txthttp_headers)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_editor).getVisibility());

        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(editor.isFinishing());
        // Save stores the marker form, without the display line breaks, in both ConfigManager and
        // the file.
        assertEquals(template, ConfigManager.httpHeaders);
        String conf = new String(Files.readAllBytes(new File(editor.getFilesDir(), "droidvpn.conf").toPath()));
        assertTrue(conf.contains("http_headers = " + template + "\n"));
    }

    @Test
    public void editsSurviveLeavingAndReturningAndTheSavedMethodsAreRestored() throws Exception {
        ActivityController<HttpEditor> controller =
                Robolectric.buildActivity(HttpEditor.class).setup();
        HttpEditor editor = controller.get();
        Host.waitFor(() -> editor.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        Spinner request = editor.findViewById(R.id.spinner_request_method);
        Spinner inject = editor.findViewById(R.id.spinner_injection_method);
        // Positions 2 and 1 are checked again after reopening, below.
        request.setSelection(2);
        inject.setSelection(1);
        ((EditText) editor.findViewById(R.id.txt_url_host)).setText("example.org");

        // Takes the same instance through stop and restart, so the fields are checked after
        // onRestart and onStart rather than in a new activity.
        controller.pause().stop().restart().start().resume();
        Host.idleFor(500);
        assertEquals("example.org", ((EditText) editor.findViewById(R.id.txt_url_host)).getText().toString());
        editor.findViewById(R.id.btnSave).performClick();

        // A new instance has only the saved config to go on, so the spinners and host must be
        // restored from it.
        HttpEditor reopened = Robolectric.buildActivity(HttpEditor.class).setup().get();
        Host.waitFor(() -> reopened.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spinner_request_method)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.spinner_injection_method)).getSelectedItemPosition());
        assertEquals("example.org", ((EditText) reopened.findViewById(R.id.txt_url_host)).getText().toString());
    }
}
