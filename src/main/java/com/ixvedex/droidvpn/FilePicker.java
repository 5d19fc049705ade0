/*
 * Lets the user browse the device file system and pick one file, returning its absolute path in
 * the file_path result extra. onCreate sets the theme, toolbar and list. It then picks the
 * starting directory from preferences or intent extras, along with the accepted extensions.
 * onResume and every navigation call loadFiles, which fills the shared files list through
 * ExtensionFilter, sorts it with FileComparator and refreshes FileAdapter. Tapping a directory
 * descends into it, back climbs to its parent, and tapping a file ends the activity with
 * RESULT_OK.
 */
package com.ixvedex.droidvpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePicker extends AppCompatActivity {
	/**
	 * The directory being listed. Item taps and back presses change it, and loadFiles must then be
	 * called to show the new contents.
	 */
	protected File currentDir;
	/**
	 * This same list instance backs the adapter, so loadFiles changes it in place and then only
	 * notifies the adapter.
	 */
	protected ArrayList<File> files;
	protected FileAdapter adapter;
	protected String[] acceptedExtensions;
	protected boolean showHiddenFiles = false;

	/**
	 * Rebuilds files from currentDir. If listFiles returns null because the directory cannot be
	 * read, the list stays empty and the empty view appears. Hidden entries are skipped unless
	 * showHiddenFiles is set.
	 */
	protected void loadFiles() {
		Log.i("FileBrowser", "Loading Dir: " + currentDir);
		this.files.clear();

		ExtensionFilter filter = new ExtensionFilter(acceptedExtensions);
		File[] contents = this.currentDir.listFiles(filter);

		if (contents != null && contents.length > 0) {
			for (File f : contents) {
				if (!f.isHidden() || showHiddenFiles)
					files.add(f);
			}
			Collections.sort(this.files, new FileComparator());
		}

		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Moves up one level. If that parent is the root and the root lists nothing (null or
		// empty), the activity closes rather than showing an empty root. At the root itself, back
		// always closes.
		if (currentDir.getParentFile() != null) {
			currentDir = currentDir.getParentFile();
			if(currentDir.getPath().toString().contentEquals("/")) {
				File[] contents = currentDir.listFiles();
				if (contents != null && contents.length > 0) {
					loadFiles();
				} else
					super.onBackPressed();
			}
			else
				loadFiles();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		// The dark theme is used when night mode is forced on or when running on a TV, and the
		// light theme otherwise. setTheme has to run before setContentView to take effect.
		int currentMode = AppCompatDelegate.getDefaultNightMode();
		int uiMode = (currentMode != AppCompatDelegate.MODE_NIGHT_YES &&
				uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) ?
				R.style.LightTheme : R.style.DarkTheme;
		setTheme(uiMode);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.file_browser);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		View view = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		TextView textView = view.findViewById(R.id.actionbar_textview);
		textView.setText(R.string.load_ecf);
		actionBar.setCustomView(view, layout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ListView lv = this.findViewById(R.id.file_list);
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A file ends the picker with its absolute path. A directory becomes currentDir
				// and is listed in place.
				File file = (File) parent.getItemAtPosition(position);
				if (file.isFile()) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("file_path", file.getAbsolutePath());
					FilePicker.this.setResult(RESULT_OK, returnIntent);
					FilePicker.this.finish();
				} else {
					FilePicker.this.currentDir = file;
					FilePicker.this.loadFiles();
				}
			}
		});
		// The empty view is added to the list's parent so it is actually part of the layout.
		// setEmptyView by itself only toggles the empty view's visibility.
		View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
		lv.setEmptyView(emptyView);
		((ViewGroup)lv.getParent()).addView(emptyView);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Starts in the folder stored under ecf_file_path, defaulting to /sdcard when nothing is
		// stored.
		String defaultDir = prefs.getString("ecf_file_path", "/sdcard");

		// Check for permission to open files - asking for privileges on Android 6.x and higher
		if(ContextCompat.checkSelfPermission(FilePicker.this,
				android.Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// The request does not block, and files are listed in onResume either way.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					0);
		}

		Log.i("FileBrowser", "Default Dir: " + defaultDir);

		// A stored path that does not exist falls back to the root directory.
		if (defaultDir != "" && DeviceUtils.fileExists(defaultDir)) {
			this.currentDir = new File(defaultDir);
		} else {
			this.currentDir = new File("/");
		}

		Log.i("FileBrowser", "Current Dir: " + this.currentDir);

		this.files = new ArrayList<File>();
		this.adapter = new FileAdapter(FilePicker.this, files);
		lv.setAdapter(this.adapter);
		// Both letter cases are listed because ExtensionFilter uses case-sensitive endsWith. A
		// mixed-case name such as x.Ecf matches none of these.
		this.acceptedExtensions = new String[]{".ecf", ".ECF", ".dcf", ".DCF", ".conf", ".CONF"};

		// Intent extras override the defaults. file_path replaces the starting directory without
		// checking that it exists, and accepted_file_extensions replaces the whole extension list.
		if (getIntent().hasExtra("file_path")) {
			this.currentDir = new File(getIntent().getStringExtra("file_path"));
		}

		if (getIntent().hasExtra("show_hidden_files")) {
			this.showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
		}

		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> collection = getIntent().getStringArrayListExtra("accepted_file_extensions");
			this.acceptedExtensions = collection.toArray(new String[collection.size()]);
		}
	}

	@Override
	protected void onResume() {
		// Listing here rather than in onCreate refreshes the folder every time the screen returns
		// to the foreground.
		loadFiles();
		super.onResume();
	}

	/**
	 * Directories always pass so the user can keep navigating. A file passes when its name ends
	 * with one of the extensions, or always when the list is null or empty.
	 */
	private class ExtensionFilter implements FilenameFilter {
		private String[] extensions;

		public ExtensionFilter(String[] extensions) {
			this.extensions = extensions;
		}

		public boolean accept(File dir, String filename) {
			if (new File(dir, filename).isDirectory()) {
				return true;
			}
			if (extensions != null && extensions.length > 0) {
				for (int i = 0; i < extensions.length; i++)
					if (filename.endsWith(extensions[i]))
						return true;
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Renders each File as one row with its name on a single line and a file or folder icon. Rows
	 * are reused through convertView instead of being inflated each time.
	 */
	private class FileAdapter extends ArrayAdapter<File> {

		private List<File> mItems;

		public FileAdapter(Context context, List<File> objects) {
			super(context, R.layout.list_item, android.R.id.text1, objects);
			mItems = objects;
		}

		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item, parent, false);
			}
			File item = mItems.get(position);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.file_picker_image);
			TextView txt = (TextView) convertView
					.findViewById(R.id.file_picker_text);
			txt.setSingleLine(true);
			txt.setText(item.getName());

			img.setImageResource(item.isFile() ? R.drawable.ic_extension_black_24dp : R.drawable.ic_folder_black_24dp);

			return convertView;
		}
	}

	/**
	 * Puts directories before files and otherwise orders by name ignoring case. For example, a
	 * folder Z comes before a.ecf, and a.ecf comes before B.ecf.
	 */
	private class FileComparator implements Comparator<File> {
		@Override
				public int compare(File f1, File f2) {
			if (f1 == f2)
				return 0;
			if (f1.isDirectory() && f2.isFile())
				return -1;
			if (f1.isFile() && f2.isDirectory())
				return 1;
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
}
