/*
 * Robolectric tests that drive the file browser activity through a faked mounted external storage
 * that holds two folders and two empty text files. Each test starts the activity from an intent
 * and then reads the rendered list rows, clicks positions, picks options-menu items or presses
 * buttons. It asserts on the shown directory, on started intents, on toasts and on the activity
 * result. The row, icon and click helpers all index the same android.R.id.list view, so positions
 * refer to the sorted listing: Docs, music, a.txt, b.txt.
 */
package com.belvirix.mechanic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvirix.mechanic.R;
import com.belvirix.mechanic.Screens;
import com.belvirix.mechanic.filebrowser.filemanager.FileManagerActivity;
import com.belvirix.mechanic.filebrowser.intents.FileManagerIntents;
import com.belvirix.mechanic.layout.menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
	/**
	 * External storage root that the setup populates; tests build expected paths and URIs from it.
	 */
	private File root;

	@Before
	public void mountStorage() throws Exception {
		// Storage must report as mounted before the activity starts, or the browser has no root to
		// list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		// b.txt is created before a.txt, so the expected order a.txt, b.txt shows the list is
		// sorted by name rather than following creation order.
		new File(root, "music").mkdirs();
		new File(root, "Docs").mkdirs();
		new File(root, "b.txt").createNewFile();
		new File(root, "a.txt").createNewFile();
	}

	/**
	 * setup() runs the activity through create, start and resume, so the list is filled when this
	 * returns.
	 */
	private FileManagerActivity start(Intent intent) {
		return Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
	}

	/**
	 * Reads the label of one list row; position counts folders first, then files.
	 */
	private String row(Activity browser, int position) {
		View row = Screens.row((ListView) browser.findViewById(android.R.id.list), position);
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}

	private int icon(Activity browser, int position) {
		View row = Screens.row((ListView) browser.findViewById(android.R.id.list), position);
		// getCreatedFromResId gives the drawable resource the icon was loaded from, so it can be
		// compared with an R.drawable id.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private void click(Activity browser, int position) {
		ListView list = browser.findViewById(android.R.id.list);
		// A null view is passed because only position and id are used to pick the entry.
		list.performItemClick(null, position, position);
	}

	@Test
	public void browsesFoldersThenFilesAndBackUp() {
		FileManagerActivity browser = start(new Intent());
		assertEquals(root.getAbsolutePath(),
				((TextView) browser.findViewById(R.id.directory_text)).getText().toString());
		// Both folders come before both files even though files were created last.
		assertEquals("Docs", row(browser, 0));
		assertEquals("music", row(browser, 1));
		assertEquals("a.txt", row(browser, 2));
		assertEquals("b.txt", row(browser, 3));
		assertEquals(R.drawable.file_browser_ic_launcher_folder, icon(browser, 1));
		assertEquals(R.drawable.file_browser_icon_file, icon(browser, 2));

		click(browser, 1);
		assertEquals(new File(root, "music").getAbsolutePath(),
				((TextView) browser.findViewById(R.id.directory_text)).getText().toString());
		// music holds nothing, so the empty view must be shown with the empty-folder text.
		assertEquals(View.VISIBLE, browser.findViewById(R.id.empty).getVisibility());
		assertEquals(browser.getString(R.string.file_browser_this_folder_is_empty),
				((TextView) browser.findViewById(R.id.empty)).getText().toString());

		// The first back press goes up to the parent directory instead of closing; only the second
		// one, at the root, finishes the activity.
		browser.onBackPressed();
		assertEquals(root.getAbsolutePath(),
				((TextView) browser.findViewById(R.id.directory_text)).getText().toString());
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void tappingFileAsksSystemToViewIt() {
		FileManagerActivity browser = start(new Intent());
		click(browser, 2);
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(root, "a.txt")), view.getData());
		// The test expects the MIME type text/plain to be set for a .txt file.
		assertEquals("text/plain", view.getType());

		// With activity checking on, Robolectric fails startActivity for an intent no installed
		// activity can handle, so the second tap takes the browser's not-available path and shows
		// a toast.
		shadowOf(browser.getApplication()).checkActivities(true);
		click(browser, 3);
		assertEquals(browser.getString(R.string.file_browser_application_not_available),
				ShadowToast.getTextOfLatestToast());
	}

	private void newFolder(FileManagerActivity browser, String name) {
		// Drives the add-folder menu item, types the name into the dialog and confirms it.
		browser.onOptionsItemSelected(new RoboMenuItem(menu.ADD_FOLDER));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.foldername)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work that the confirm click posted to the main looper, so the folder exists and the
		// list is refreshed before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newFolderIsCreatedAndListed() {
		FileManagerActivity browser = start(new Intent());
		newFolder(browser, "Camera");
		assertTrue(new File(root, "Camera").isDirectory());
		// Camera sorts before Docs, so the new folder lands at position 0.
		assertEquals("Camera", row(browser, 0));

		newFolder(browser, "");
		// An empty name creates nothing: the list keeps five rows, which are Camera, Docs, music,
		// a.txt and b.txt.
		assertEquals(5, ((ListView) browser.findViewById(android.R.id.list)).getCount());

		// Making an existing folder again fails, which is reported as a toast.
		newFolder(browser, "Camera");
		assertEquals(browser.getString(R.string.file_browser_error_creating_new_folder),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void picksFileAndDirectory() {
		// Pick-file mode takes the title and the confirm button's label from the intent extras.
		Intent pickFile = new Intent(FileManagerIntents.ACTION_PICK_FILE)
				.putExtra(FileManagerIntents.EXTRA_TITLE, "Choose a list")
				.putExtra(FileManagerIntents.EXTRA_BUTTON_TEXT, "Use it");
		FileManagerActivity browser = start(pickFile);
		assertEquals("Choose a list", browser.getTitle().toString());
		TextView pick = browser.findViewById(R.id.button_pick);
		assertEquals("Use it", pick.getText().toString());
		// In pick mode, tapping b.txt puts its name into the filename field instead of starting a
		// view intent.
		click(browser, 3);
		assertEquals("b.txt", ((EditText) browser.findViewById(R.id.filename)).getText().toString());
		// Confirming returns RESULT_OK with a file URI for the chosen name in the current
		// directory.
		pick.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Uri.fromFile(new File(root, "b.txt")), shadowOf(browser).getResultIntent().getData());

		browser = start(new Intent(FileManagerIntents.ACTION_PICK_DIRECTORY));
		// Tapping Docs makes it the directory that the directory-pick button returns.
		click(browser, 0);
		browser.findViewById(R.id.button_directory_pick).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Uri.fromFile(new File(root, "Docs")), shadowOf(browser).getResultIntent().getData());
	}
}
