/*
 * Robolectric tests that drive the preferences settings screen the way a user would: they tap a
 * preference row by its key, answer the dialog it opens, and then check the toasts, dialog text,
 * stored preferences and log database that result. The helpers share the settings activity field
 * and expect a fixed order: click opens a dialog and answer presses a button on it. The last test
 * toggles the reporting preference and then checks that a ProcessList screen opens and closes
 * analytics sessions only while that preference is on.
 */
package com.belvirix.mechanic.settings;

import static com.belvirix.mechanic.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvirix.mechanic.R;
import com.belvirix.mechanic.appbackup.AppBackup;
import com.belvirix.mechanic.layout.logs;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.processkiller.ProcessList;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit makes a new test object for each test method, so every test gets its own freshly built
	 * activity; setup() takes it through create, start and resume so its list view holds the
	 * preference rows.
	 */
	private final preferences settings = Robolectric.buildActivity(preferences.class).setup().get();

	/** Clicks the preference with the key, as a tap on its row does. */
	private void click(String key) {
		// The rows are searched by key, not position, so reordering the screen does not break the
		// tests; the row index is passed as both position and id.
		ListAdapter rows = settings.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				settings.getPreferenceScreen().onItemClick(settings.getListView(), null, i, i);
				// Idling the main looper runs the work the click posted, such as showing a dialog,
				// before the caller inspects it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key with no row fails the test with that key as its message instead of silently doing
		// nothing.
		throw new AssertionError(key);
	}

	/**
	 * Presses a button on the most recently shown dialog, so it must follow the click that opened
	 * that dialog.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A new helper is opened and closed for each count so the number reflects what is stored in
	 * the database at that moment.
	 */
	private int logCount() throws Exception {
		LogHelper logHelper = new LogHelper(settings);
		int count = logHelper.getLogs(0).size();
		logHelper.close();
		return count;
	}

	@Test
	public void menuOpensLogsSettingsHelpAndAbout() {
		AppBackup screen = Robolectric.buildActivity(AppBackup.class).setup().get();
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());

		screen.onOptionsItemSelected(menu.findItem(com.belvirix.mechanic.layout.menu.VIEW_LOGS));
		assertEquals(logs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.onOptionsItemSelected(menu.findItem(com.belvirix.mechanic.layout.menu.SETTINGS));
		assertEquals(preferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(menu.findItem(com.belvirix.mechanic.layout.menu.HELP));
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse("http://www.helpdesk.example/support"), help.getData());
		screen.onOptionsItemSelected(menu.findItem(com.belvirix.mechanic.layout.menu.ABOUT));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.about_app_version_number)).getText().toString());
	}

	@Test
	public void deleteLogsAsksFirst() throws Exception {
		LogHelper logHelper = new LogHelper(settings);
		// Starting and then ending one operation stores a single log entry, which gives the delete
		// something to remove.
		logHelper.endOperation(logHelper.startOperation("weekly", 1), true);
		logHelper.close();

		click("prefDelLogs");
		assertEquals(settings.getString(R.string.prefs_delete_logs_question),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Cancelling must leave that one entry in place; only the positive button deletes.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, logCount());

		click("prefDelLogs");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, logCount());
		assertEquals(settings.getString(R.string.prefs_delete_logs_success), ShadowToast.getTextOfLatestToast());

		// Flag 0 opens the database read-write; dropping the entry table makes the next delete
		// throw, which exercises the failure toast.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getDatabasePath("logs.db").getPath(), null, 0);
		db.execSQL("DROP TABLE entry");
		db.close();
		click("prefDelLogs");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.prefs_delete_logs_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void releaseNotesLicenceAndLogLevel() {
		click("prefReleaseNotes");
		assertEquals(settings.getString(R.string.release_note),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		click("prefLicense");
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.eula_title), shadowOf(licence).getTitle().toString());
		assertEquals(settings.getString(R.string.eula_body), shadowOf(licence).getMessage().toString());

		click("prefLogLevel");
		// One tap on the row stores true under the same key, where the default read here is false.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefLogLevel", false));
	}

	@Test
	public void analyticsOnlyWhileProductImprovementIsOn() throws Exception {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is a single shared instance, so dispatches left by earlier tests are cleared
		// before this test counts its own.
		tracker.dispatched.clear();
		ActivityController<ProcessList> screen = Robolectric.buildActivity(ProcessList.class).setup();
		assertNull(FlurryAgent.sessionKey);
		assertNull(tracker.account);
		assertTrue(tracker.dispatched.isEmpty());
		settle();
		screen.pause().stop().destroy();

		// Reporting is turned on through the settings screen, and a newly built ProcessList then
		// reads it during setup.
		click("prefReporting");
		screen = Robolectric.buildActivity(ProcessList.class).setup();
		assertEquals(settings.getString(R.string.flurry_code), FlurryAgent.sessionKey);
		assertNotNull(tracker.account);
		// Exactly one page view, the process screen's, is dispatched.
		assertEquals("[Process Killer]", tracker.dispatched.toString());
		settle();
		// Pausing and stopping the screen must end both sessions, so the key and the account
		// return to null.
		screen.pause().stop();
		assertNull(FlurryAgent.sessionKey);
		assertNull(tracker.account);
	}
}
