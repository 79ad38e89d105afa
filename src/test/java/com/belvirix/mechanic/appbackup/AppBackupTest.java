/*
 * Robolectric tests of the app backup screens: the tab host, the backup and restore lists, the
 * Progress screen that copies or installs, and the completion screen. setUp mounts storage,
 * installs two apps whose package files are ALPHA and BETA, and starts the AppBackup host; saved
 * is where backups land. Tab screens are built with the host as parent and settled so their
 * background loading ends first. runProgress drives one Progress run to its end and sorts the
 * intents it started into the completion screen and install requests. Tests then check these
 * against the files in saved.
 */
package com.belvirix.mechanic.appbackup;

import static com.belvirix.mechanic.Screens.checked;
import static com.belvirix.mechanic.Screens.label;
import static com.belvirix.mechanic.Screens.redrawnChecked;
import static com.belvirix.mechanic.Screens.row;
import static com.belvirix.mechanic.Screens.settle;
import static com.belvirix.mechanic.Screens.tab;
import static com.belvirix.mechanic.Screens.tap;
import static com.belvirix.mechanic.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvirix.mechanic.R;
import com.belvirix.mechanic.SpriteMechanic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppBackupTest {
	/**
	 * Files the tests read as app packages, so they must exist; copies are compared with them byte
	 * for byte.
	 */
	private static final File ALPHA = new File("target/alpha.apk");
	private static final File BETA = new File("target/beta.apk");
	private File saved;
	private AppBackup host;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saved = new File(Environment.getExternalStorageDirectory(), "spritebackup/apps");
		install("com.example.alpha", "Alpha", ALPHA.getAbsolutePath());
		install("com.example.beta", "Beta", BETA.getAbsolutePath());
		host = Robolectric.buildActivity(AppBackup.class).setup().get();
	}

	/**
	 * Bare package info whose label comes from nonLocalizedLabel; used both for installed packages
	 * and for archive info.
	 */
	private static PackageInfo info(String pkg, CharSequence label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		return info;
	}

	/** Installs an app whose label is styled text, as the package manager may give it. */
	private static void install(String pkg, String label, String sourceDir) {
		// The bold markup is only on the label; the list tests expect the plain text back.
		PackageInfo info = info(pkg, Html.fromHtml("<b>" + label + "</b>", Html.FROM_HTML_MODE_LEGACY));
		info.applicationInfo.sourceDir = sourceDir;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Runs Progress on the intent, and gives the completion screen's intent and the item titles it showed. */
	private static Intent runProgress(Intent intent, final List<String> titles, Runnable whileRunning) throws Exception {
		final Progress progress = Robolectric.buildActivity(Progress.class, intent).setup().get();
		((TextView) progress.findViewById(R.id.txtOperationProgressTitle)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
		// With a whileRunning step, the run waits for the first title, presses Stop, then runs the
		// step, which can free an item the run is blocked on.
		if (whileRunning != null) {
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !titles.isEmpty();
				}
			});
			progress.findViewById(R.id.btnStop).performClick();
			whileRunning.run();
		}
		settle();
		Intent next;
		Intent complete = null;
		// Drains every started intent. The one naming AppBackupComplete is kept, and each other
		// one is recorded as its action, type and file name.
		while ((next = shadowOf(progress).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(AppBackupComplete.class.getName())) {
				complete = next;
			} else {
				// An install of alpha.apk records "android.intent.action.VIEW
				// application/vnd.android.package-archive alpha.apk".
				titles.add(next.getAction() + " " + next.getType() + " " + next.getData().getLastPathSegment());
			}
		}
		// Null when no completion screen was started.
		return complete;
	}

	private static String completeTitle(Intent intent) {
		AppBackupComplete complete = Robolectric.buildActivity(AppBackupComplete.class, intent).setup().get();
		return ((TextView) complete.findViewById(R.id.txtCompleteTitle)).getText().toString();
	}

	@Test
	public void showsBackupAndRestoreTabsOpeningOnBackup() {
		TabHost tabs = host.getTabHost();
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(host.getString(R.string.backup_start_tab),
				shadowOf(shadowOf(tabs).getSpecByTag("backup")).getIndicatorLabel());
		assertEquals(host.getString(R.string.restore_start_tab),
				shadowOf(shadowOf(tabs).getSpecByTag("restore")).getIndicatorLabel());
	}

	@Test
	public void backsUpTheCheckedApps() throws Exception {
		BackupApplicationList backup = tab(host, "backup", BackupApplicationList.class);
		settle();
		ListView list = backup.findViewById(R.id.lstApps);
		assertEquals("Alpha", label(list, 0));
		assertEquals("Beta", label(list, 1));
		// A third app, besides the two installed, comes last.
		assertEquals("Device Toolbox", label(list, 2));
		// Every app starts checked. Tapping row 2 unchecks it, and redrawnChecked shows the state
		// survives a fresh row view.
		assertTrue(checked(list, 0) && checked(list, 1) && checked(list, 2));
		tap(list, 2);
		assertFalse(checked(list, 2));
		assertFalse(redrawnChecked(list, 2));

		backup.findViewById(R.id.btnStart).performClick();
		Intent progress = shadowOf(backup).getNextStartedActivity();
		assertEquals(Progress.class.getName(), progress.getComponent().getClassName());
		List<String> titles = new ArrayList<String>();
		Intent done = runProgress(progress, titles, null);

		// Only the two checked apps were copied, each named after its source file and identical to
		// it.
		assertEquals(2, saved.list().length);
		assertArrayEquals(Files.readAllBytes(ALPHA.toPath()), Files.readAllBytes(new File(saved, "alpha.apk").toPath()));
		assertArrayEquals(Files.readAllBytes(BETA.toPath()), Files.readAllBytes(new File(saved, "beta.apk").toPath()));
		assertTrue(titles.toString(), titles.contains(backup.getString(R.string.backing_up_item) + " Alpha..."));
		assertTrue(titles.toString(), titles.contains(backup.getString(R.string.backing_up_item) + " Beta..."));

		AppBackupComplete complete = Robolectric.buildActivity(AppBackupComplete.class, done).setup().get();
		assertEquals(backup.getString(R.string.backup_complete_title),
				((TextView) complete.findViewById(R.id.txtCompleteTitle)).getText().toString());
		assertEquals(backup.getString(R.string.backup_complete_details),
				((TextView) complete.findViewById(R.id.txtCompleteDetails)).getText().toString());
		assertTrue(complete.findViewById(R.id.txtCompleteDetails).isShown());
		assertTrue(complete.findViewById(R.id.btnCompleteViewLog).isShown());
		// With no log to show, View Log gives the problem toast.
		complete.findViewById(R.id.btnCompleteViewLog).performClick();
		assertEquals(backup.getString(R.string.operation_complete_log_problem), ShadowToast.getTextOfLatestToast());
		// Start Again returns to the home screen.
		complete.findViewById(R.id.btnCompleteStartAgain).performClick();
		assertEquals(SpriteMechanic.class.getName(),
				shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stopEndsBackupAfterTheCurrentApp() throws Exception {
		// A named pipe as the first package: copying it blocks until something writes to it, which
		// holds the run on that app while Stop is pressed.
		final File pipe = new File(RuntimeEnvironment.getApplication().getCacheDir(), "held.apk");
		// Exit code 0 means mkfifo made the pipe.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start().waitFor());
		ArrayList<AppDetails> apps = new ArrayList<AppDetails>();
		apps.add(new AppDetails(pipe.getAbsolutePath(), "com.example.held", "Held", 0));
		apps.add(new AppDetails(BETA.getAbsolutePath(), "com.example.beta", "Beta", 0));
		Intent intent = new Intent(host, Progress.class)
				.putParcelableArrayListExtra("com.belvirix.mechanic.apks", apps).putExtra("operation", 1);

		Intent done = runProgress(intent, new ArrayList<String>(), new Runnable() {
			public void run() {
				try (FileOutputStream out = new FileOutputStream(pipe)) {
					// Writing one byte and closing the pipe lets the blocked copy finish.
					out.write(1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Held is finished and Beta is never started, so the completion title is the warning one.
		assertTrue(new File(saved, "held.apk").exists());
		assertFalse(new File(saved, "beta.apk").exists());
		assertEquals(host.getString(R.string.backup_complete_title_warn), completeTitle(done));
	}

	@Test
	public void startRefusesNoSelectionAndNoStorage() throws Exception {
		BackupApplicationList backup = tab(host, "backup", BackupApplicationList.class);
		settle();
		ListView list = backup.findViewById(R.id.lstApps);
		// Item 6 unchecks every row and item 5 checks every row, as the asserts show.
		backup.onOptionsItemSelected(new RoboMenuItem(6));
		assertFalse(checked(list, 0) || checked(list, 1) || checked(list, 2));
		backup.findViewById(R.id.btnStart).performClick();
		assertEquals(backup.getString(R.string.backup_error_no_apps_selected), ShadowToast.getTextOfLatestToast());

		backup.onOptionsItemSelected(new RoboMenuItem(5));
		assertTrue(checked(list, 0) && checked(list, 1) && checked(list, 2));
		// With storage removed, Start refuses with a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		backup.findViewById(R.id.btnStart).performClick();
		assertEquals(backup.getString(R.string.backup_error_no_storage_card), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(backup).getNextStartedActivity());
	}

	private RestoreApplicationList restoreTab() throws Exception {
		saved.mkdirs();
		// Beta is copied before Alpha, yet the list below shows Alpha first.
		Files.copy(BETA.toPath(), new File(saved, "beta.apk").toPath());
		Files.copy(ALPHA.toPath(), new File(saved, "alpha.apk").toPath());
		RestoreApplicationList restore = tab(host, "restore", RestoreApplicationList.class);
		settle();
		return restore;
	}

	@Test
	public void restoreHandsCheckedFilesToInstaller() throws Exception {
		RestoreApplicationList restore = restoreTab();
		ListView list = restore.findViewById(R.id.lstApps);
		assertEquals(2, list.getCount());
		assertEquals("Alpha", label(list, 0));
		assertEquals("Beta", label(list, 1));
		assertTrue(checked(list, 0) && checked(list, 1));
		tap(list, 1);
		assertFalse(redrawnChecked(list, 1));
		// A second tap checks the row again.
		tap(list, 1);
		assertTrue(redrawnChecked(list, 1));

		// Start asks for a result from one install intent per checked file; the check does not
		// rely on their order.
		restore.findViewById(R.id.btnStart).performClick();
		List<Uri> installed = new ArrayList<Uri>();
		for (int i = 0; i < 2; i++) {
			Intent install = shadowOf(restore).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			installed.add(install.getData());
		}
		assertTrue(installed.contains(Uri.fromFile(new File(saved, "alpha.apk"))));
		assertTrue(installed.contains(Uri.fromFile(new File(saved, "beta.apk"))));

		restore.onOptionsItemSelected(new RoboMenuItem(6));
		restore.findViewById(R.id.btnStart).performClick();
		assertEquals(restore.getString(R.string.restore_error_no_apps_selected), ShadowToast.getTextOfLatestToast());

		// Reopening the restore tab with storage removed gives the no-storage toast while loading.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tab(host, "restore", RestoreApplicationList.class);
		settle();
		assertEquals(restore.getString(R.string.restore_error_no_storage_card), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesSavedAppAfterAsking() throws Exception {
		RestoreApplicationList restore = restoreTab();
		ListView list = restore.findViewById(R.id.lstApps);

		// Long press on Beta asks before deleting: Cancel keeps the file, OK deletes it and the
		// list drops to Alpha alone.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(restore.getString(R.string.delete_apk_title), shadowOf(dialog).getTitle().toString());
		assertEquals(restore.getString(R.string.delete_apk_message1) + "Beta" + restore.getString(R.string.delete_apk_message2),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal run before checking that the file is still there.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(saved, "beta.apk").exists());

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(new File(saved, "beta.apk").exists());
		assertEquals(1, list.getCount());
		assertEquals("Alpha", label(list, 0));
	}

	@Test
	public void restoreTakesThePathFromTheSavedFileWhenArchiveInfoLacksIt() throws Exception {
		// The archive info for gamma.apk has no sourceDir, yet restore still sends the saved
		// file's Uri.
		File gamma = new File(saved, "gamma.apk");
		saved.mkdirs();
		Files.copy(ALPHA.toPath(), gamma.toPath());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setPackageArchiveInfo(gamma.getAbsolutePath(), info("com.example.gamma", "Gamma"));
		RestoreApplicationList restore = tab(host, "restore", RestoreApplicationList.class);
		settle();
		ListView list = restore.findViewById(R.id.lstApps);
		assertEquals("Gamma", label(list, 0));
		restore.findViewById(R.id.btnStart).performClick();
		assertEquals(Uri.fromFile(gamma), shadowOf(restore).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void progressRestoreHandsEachAppToInstaller() throws Exception {
		ArrayList<AppDetails> apps = new ArrayList<AppDetails>();
		apps.add(new AppDetails(ALPHA.getAbsolutePath(), "com.example.alpha", "Alpha", 0));
		apps.add(new AppDetails(BETA.getAbsolutePath(), "com.example.beta", "Beta", 0));
		// Operation 2 hands each app to the installer, then the completion screen follows.
		Intent intent = new Intent(host, Progress.class)
				.putParcelableArrayListExtra("com.belvirix.mechanic.apks", apps).putExtra("operation", 2);
		List<String> seen = new ArrayList<String>();
		Intent done = runProgress(intent, seen, null);
		String install = Intent.ACTION_VIEW + " application/vnd.android.package-archive ";
		assertTrue(seen.toString(), seen.contains(install + "alpha.apk") && seen.contains(install + "beta.apk"));
		assertEquals(AppBackupComplete.class.getName(), done.getComponent().getClassName());
	}
}
