/*
 * Lists one folder of external storage at a time and lets the user move through folders, open
 * files, create a folder, or pick a file or folder for a caller. Every change of listing goes
 * through browseTo, from onCreate, a folder tap, Back and a new folder, so fileList, the adapter
 * and currentDirectory stay in step. The intent action read at start sets the mode. In pick-file
 * mode a file tap fills the name box and the pick button answers that name in the current folder.
 * In pick-folder mode the button answers the current folder, and in plain browsing a file tap
 * opens the file in another app. The options menu is built and handled by menu, except the
 * add-folder item, which is handled here.
 */
package com.belvirix.mechanic.filebrowser.filemanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.filebrowser.intents.FileManagerIntents;
import com.belvirix.mechanic.layout.menu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Browses the folders of external storage: folders first, then files, each group by name. A tap
 * on a folder opens it, a tap on a file asks the system to view it, and Back goes up one level
 * until the starting folder. Started with one of the FileManagerIntents pick actions, it answers
 * the chosen file or folder instead.
 */
public class FileManagerActivity extends ListActivity {
	private static Logger logger = Logger.getLogger(FileManagerActivity.class.getName());
	private menu myMenu = new menu();
	/**
	 * Backing list shared with the adapter, which is built on it, so the adapter's clear and add
	 * change this list and onListItemClick can read the tapped File from it by position.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	private FileAdapter adapter;
	/**
	 * Floor for Back: from this folder Back leaves the activity instead of going up.
	 */
	private File startDirectory;
	/**
	 * Set only in browseTo, so it matches the path in directoryText and the rows shown; picked
	 * names and new folders are resolved against it.
	 */
	private File currentDirectory;
	private TextView directoryText;
	private EditText editFilename;
	/**
	 * Decides among pick-file, pick-folder and plain browsing for both the pick buttons and
	 * onListItemClick.
	 */
	private String action;

	/**
	 * Orders folders before files, and each group by name whatever its case.
	 */
	private static final Comparator<File> FOLDERS_FIRST = new Comparator<File>() {
		public int compare(File first, File second) {
			// The folder test decides first, so a folder "zeta" sorts before a file "Alpha".
			if (first.isDirectory() != second.isDirectory()) {
				return first.isDirectory() ? -1 : 1;
			}
			// Same kind: names compare ignoring case, so "Alpha.txt" comes before "beta.txt".
			return first.getName().compareToIgnoreCase(second.getName());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser_filelist);
		// The empty view stands in whenever the folder lists nothing, including one that can't be
		// read.
		getListView().setEmptyView(findViewById(R.id.empty));

		directoryText = (TextView) findViewById(R.id.directory_text);
		editFilename = (EditText) findViewById(R.id.filename);
		action = getIntent().getAction();
		String buttonText = getIntent().getStringExtra(FileManagerIntents.EXTRA_BUTTON_TEXT);

		// The pick button answers nothing while the name box is empty, so a file is answered only
		// once a name is typed or filled in by a tap.
		if (FileManagerIntents.ACTION_PICK_FILE.equals(action)) {
			editFilename.setVisibility(View.VISIBLE);
			Button btnPick = showPickButton(R.id.button_pick, buttonText);
			btnPick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String name = editFilename.getText().toString();
					if (name.length() > 0) {
						// Resolved against the folder shown at click time; the file need not exist
						// yet, so a new name can be picked.
						pick(new File(currentDirectory, name));
					}
				}
			});
		} else if (FileManagerIntents.ACTION_PICK_DIRECTORY.equals(action)) {
			Button btnPick = showPickButton(R.id.button_directory_pick, buttonText);
			btnPick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Answers whatever folder is being shown when the button is pressed.
					pick(currentDirectory);
				}
			});
		}

		// A caller's title replaces the default app name and subtitle.
		String title = getIntent().getStringExtra(FileManagerIntents.EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		} else {
			setTitle(getResources().getText(R.string.app_name) + " - " +
					getResources().getText(R.string.file_browser_subtitle));
		}

		// The adapter has to exist before browseTo, which fills it.
		adapter = new FileAdapter(this, R.layout.file_browser_filelist_item, fileList);
		setListAdapter(adapter);

		startDirectory = Environment.getExternalStorageDirectory();
		browseTo(startDirectory);
	}

	/**
	 * Shows the hidden button with this id; the caller's label replaces the layout's only when the
	 * extra was given.
	 */
	private Button showPickButton(int id, String buttonText) {
		Button btnPick = (Button) findViewById(id);
		btnPick.setVisibility(View.VISIBLE);
		if (buttonText != null) {
			btnPick.setText(buttonText);
		}
		return btnPick;
	}

	/**
	 * Answers the picked file or folder to the caller as a file Uri and closes.
	 */
	private void pick(File picked) {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		finish();
	}

	/**
	 * Lists the folder; one that can't be read lists as empty.
	 */
	private void browseTo(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// Sorted before it reaches the adapter, so the rows appear in FOLDERS_FIRST order.
		Arrays.sort(files, FOLDERS_FIRST);

		currentDirectory = directory;
		directoryText.setText(directory.getAbsolutePath());
		adapter.updateData(files);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions match fileList indexes because the adapter's rows are that list in order.
		File file = fileList.get(position);
		if (file.isDirectory()) {
			browseTo(file);
		} else if (FileManagerIntents.ACTION_PICK_FILE.equals(action)) {
			// In pick-file mode a file tap only fills the name box; the pick button then answers
			// it.
			editFilename.setText(file.getName());
		} else {
			openFile(file);
		}
	}

	private void openFile(File file) {
		String name = file.getName();
		// The extension is the text after the last dot, lower-cased: "Photo.JPG" gives "jpg". With
		// no dot, lastIndexOf gives -1 and the whole name is taken, so "README" gives "readme". An
		// unknown extension yields a null MIME type.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.file_browser_application_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Going down happens only by folder taps and going up only one level here, so the walk up
		// meets startDirectory again.
		if (currentDirectory.equals(startDirectory)) {
			super.onBackPressed();
		} else {
			browseTo(currentDirectory.getParentFile());
		}
	}

	/**
	 * An empty name closes the dialog with nothing done. A failed mkdir, such as for a name
	 * already in use, shows an error toast and leaves the listing as it was.
	 */
	private void newFolder() {
		View layout = getLayoutInflater().inflate(R.layout.file_browser_dialog_new_folder, null);
		final EditText folderName = (EditText) layout.findViewById(R.id.foldername);
		new AlertDialog.Builder(this)
		.setTitle(R.string.file_browser_create_new_folder)
		.setView(layout)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = folderName.getText().toString();
				if (name.length() == 0) {
					return;
				}
				if (new File(currentDirectory, name).mkdir()) {
					browseTo(currentDirectory);
				} else {
					Toast.makeText(FileManagerActivity.this, R.string.file_browser_error_creating_new_folder,
							Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create()
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		// Starts true, so when building the menu throws, the menu is still shown after the error
		// is logged and reported.
		boolean success = true;
		try {
			success = myMenu.setFileBrowserMenu(getResources(), optionsMenu);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error during menu creation", e);
			new DisplayUnexpectedError(this);
		}
		return success;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// The add-folder item is handled here, where the dialog and current folder are; every
			// other item goes to menu.
			if (item.getItemId() == menu.ADD_FOLDER) {
				newFolder();
			} else {
				myMenu.menuItemSelected(this, item);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error during menu selection", e);
			new DisplayUnexpectedError(this);
		}
		// True even after an error, so the selection always counts as handled.
		return true;
	}

	private class FileAdapter extends ArrayAdapter<File> {

		public FileAdapter(Context context, int textViewResourceId, ArrayList<File> items) {
			super(context, textViewResourceId, items);
		}

		/**
		 * Clearing and adding change fileList itself, so list positions and fileList indexes stay
		 * equal after each relisting.
		 */
		public void updateData(File[] newData) {
			clear();
			for (File file : newData) {
				add(file);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list offers one and inflates a new one only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.file_browser_filelist_item, null);
			}
			File file = getItem(position);
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			icon.setImageResource(file.isDirectory() ? R.drawable.file_browser_ic_launcher_folder
					: R.drawable.file_browser_icon_file);
			TextView text = (TextView) v.findViewById(R.id.text);
			text.setText(file.getName());
			return v;
		}
	}
}
