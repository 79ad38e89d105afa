/*
 * Robolectric tests for the log screens: the tabbed log list, the log details screen, the
 * email-support form, the operation-complete screen and the progress timer. Setup writes one
 * finished weekly backup through LogHelper into the app's log database, and each screen under test
 * reads from that database. Tests chain screens by taking the intent that one activity started and
 * building the next activity from it, so the extras passed along are the real ones. The expected
 * size text "2.50 KB" follows from the 2500 given at the end of the setup operation.
 */
package com.belvirix.mechanic.layout;

import static com.belvirix.mechanic.Screens.row;
import static com.belvirix.mechanic.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvirix.mechanic.R;
import com.belvirix.mechanic.SpriteMechanic;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.logs.email_support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {
	/**
	 * Id of the weekly backup operation from setup; the completion screen is expected to open this
	 * log.
	 */
	private int backup;

	@Before
	public void recordLogs() throws Exception {
		LogHelper logHelper = new LogHelper(RuntimeEnvironment.getApplication());
		// Type 1 is the backup type here; the returned id is cast to int because the tests pass it
		// back as an int.
		backup = (int) logHelper.startOperation("weekly", 1);
		logHelper.addNewOperationEntry(backup, "backup", "copied contacts", LogHelper.NORMAL);
		// Size 2500 and success true; the screens show this as "2.50 KB" with no error icon.
		logHelper.endOperation(backup, 2500, true);
		// Closed so the activities open the database on their own.
		logHelper.close();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The details screen of the weekly backup, opened from the first row of the log list. */
	private logDetails openDetails() {
		logs host = Robolectric.buildActivity(logs.class).setup().get();
		// Gets the activity hosted in the all_logs tab, whose list shows operations of every type.
		listLogs list = tab(host, "all_logs", listLogs.class);
		ListView rows = list.getListView();
		// A click on the first row should start the details activity; with only the weekly backup
		// logged, that row is the weekly backup.
		rows.performItemClick(row(rows, 0), 0, 0);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(logDetails.class.getName(), details.getComponent().getClassName());
		// Building from the captured intent hands the details screen the extras the list chose.
		return Robolectric.buildActivity(logDetails.class, details).setup().get();
	}

	@Test
	public void logsScreenListsEachTypeInItsTab() throws Exception {
		LogHelper logHelper = new LogHelper(RuntimeEnvironment.getApplication());
		// A restore (type 2) is ended as failed without a size, so the tabs hold one backup and
		// one restore.
		logHelper.endOperation(logHelper.startOperation("monthly", 2), false);
		logHelper.close();
		logs host = Robolectric.buildActivity(logs.class).setup().get();
		// Each entry gives the tab tag, the name of its label string resource and the Type extra
		// it must carry; the all tab, Type 0, lists both operations and the other two list one
		// each.
		String[][] tabs = {{"all_logs", "log_all_logs", "0"}, {"backup", "log_backup", "1"}, {"restore", "log_restore", "2"}};
		for (String[] expected : tabs) {
			// The label resource is looked up by name so the table can hold plain strings.
			assertEquals(host.getString(host.getResources().getIdentifier(expected[1], "string", host.getPackageName())),
					shadowOf(shadowOf(host.getTabHost()).getSpecByTag(expected[0])).getIndicatorLabel());
			listLogs list = tab(host, expected[0], listLogs.class);
			assertEquals(Integer.parseInt(expected[2]), list.getIntent().getIntExtra("Type", -1));
			assertEquals(expected[2].equals("0") ? 2 : 1, list.getListView().getCount());
		}

		ListView rows = tab(host, "all_logs", listLogs.class).getListView();
		// Both operations are logged moments apart, so the monthly row is found by its title
		// instead of assuming a row order.
		int monthly = text(row(rows, 0), R.id.Title).equals("monthly") ? 0 : 1;
		View restore = row(rows, monthly);
		assertEquals(host.getString(R.string.log_operation_restore), text(restore, R.id.operation));
		// The failed restore shows the error icon, while the successful backup keeps it invisible.
		assertEquals(View.VISIBLE, restore.findViewById(R.id.img_log_row_error).getVisibility());
		View weekly = row(rows, 1 - monthly);
		assertEquals("weekly", text(weekly, R.id.Title));
		assertEquals("2.50 KB", text(weekly, R.id.Size));
		assertEquals(host.getString(R.string.log_operation_backup), text(weekly, R.id.operation));
		assertEquals(View.INVISIBLE, weekly.findViewById(R.id.img_log_row_error).getVisibility());
		// An operation from today is dated with the today-at prefix followed by a time.
		assertTrue(text(weekly, R.id.Date).startsWith(host.getString(R.string.log_today_at)));
	}

	@Test
	public void logDetailsShowsTheLogAndOffersEmailSupport() {
		logDetails details = openDetails();
		View screen = details.getWindow().getDecorView();
		assertEquals(details.getString(R.string.log_operation_backup), text(screen, R.id.txt_log_details_operation));
		assertEquals("weekly", text(screen, R.id.txt_log_details_title));
		assertEquals("2.50 KB", text(screen, R.id.txt_log_details_size));
		assertTrue(text(screen, R.id.txt_log_details_date).startsWith(details.getString(R.string.log_today_at)));
		// Each entry's text is followed by the platform line separator, including the last one.
		assertEquals("copied contacts" + System.getProperty("line.separator"), text(screen, R.id.txt_log_details_details));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_log_details_error).getVisibility());

		details.onOptionsItemSelected(new RoboMenuItem(menu.EMAIL_SUPPORT));
		Intent support = shadowOf(details).getNextStartedActivity();
		assertEquals(email_support.class.getName(), support.getComponent().getClassName());
		// The support form receives the version and the log title as string extras.
		assertEquals("1.0", support.getStringExtra("version"));
		assertEquals("weekly", support.getStringExtra("Title"));
	}

	@Test
	public void emailSupportSendsMessageWithTheLog() {
		logDetails details = openDetails();
		details.onOptionsItemSelected(new RoboMenuItem(menu.EMAIL_SUPPORT));
		email_support support = Robolectric.buildActivity(email_support.class,
				shadowOf(details).getNextStartedActivity()).setup().get();

		// Sending with an empty message only shows a toast and starts nothing.
		support.findViewById(R.id.btnEmailSend).performClick();
		assertEquals(support.getString(R.string.support_no_message), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(support).getNextStartedActivity());

		((EditText) support.findViewById(R.id.txtSupportMessage)).setText("It stopped");
		support.findViewById(R.id.btnEmailSend).performClick();
		// The mail is sent through a chooser that wraps an ACTION_SEND intent.
		Intent chooser = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		for (String part : new String[] {"It stopped", "Version: 1.0", "Operation: Backup", "Title: weekly",
				"Size: 2.50 KB", "Date: " + support.getString(R.string.log_today_at), "copied contacts"}) {
			// The body is the failure message, so a missing part shows the whole text.
			assertTrue(body, body.contains(part));
		}

		support.findViewById(R.id.btnEmailCancel).performClick();
		assertTrue(support.isFinishing());
	}

	/**
	 * Builds the completion screen from the three extras it reads: operation type, success and
	 * whether the device ran out of space.
	 */
	private AppBackupComplete complete(int type, boolean result, boolean deviceFull) {
		Bundle extras = new Bundle();
		extras.putInt("Type", type);
		extras.putBoolean("Result", result);
		extras.putBoolean("DeviceFull", deviceFull);
		return Robolectric.buildActivity(AppBackupComplete.class, new Intent().putExtras(extras)).setup().get();
	}

	@Test
	public void completionScreenShowsResultAndOpensNewestLog() throws Exception {
		AppBackupComplete done = complete(1, true, false);
		View screen = done.getWindow().getDecorView();
		assertEquals(done.getString(R.string.backup_complete_title), text(screen, R.id.txtCompleteTitle));
		assertEquals(done.getString(R.string.backup_complete_details), text(screen, R.id.txtCompleteDetails));
		done.findViewById(R.id.btnCompleteViewLog).performClick();
		Intent details = shadowOf(done).getNextStartedActivity();
		assertEquals(logDetails.class.getName(), details.getComponent().getClassName());
		// The view-log button opens the newest type-1 log, which is the setup's weekly backup.
		assertEquals(backup, details.getIntExtra("operation_id", 0));
		done.findViewById(R.id.btnCompleteStartAgain).performClick();
		// Start-again returns to the app's main activity.
		assertEquals(SpriteMechanic.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());

		AppBackupComplete failed = complete(1, false, true);
		screen = failed.getWindow().getDecorView();
		assertEquals(failed.getString(R.string.backup_complete_title_warn), text(screen, R.id.txtCompleteTitle));
		// A failed run on a full device prefixes the space warning, joined by one space, to the
		// usual details text.
		assertEquals(failed.getString(R.string.backup_complete_space_warn) + " " + failed.getString(R.string.backup_complete_details),
				text(screen, R.id.txtCompleteDetails));

		// With every log deleted, viewing the log has nothing to open and shows the log-problem
		// toast.
		new LogHelper(failed).deleteAllLogs();
		failed.findViewById(R.id.btnCompleteViewLog).performClick();
		assertEquals(failed.getString(R.string.operation_complete_log_problem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressShowsElapsedTimeOnceStarted() {
		Progress progress = Robolectric.buildActivity(Progress.class).setup().get();
		progress.findViewById(R.id.btnStartStop).performClick();
		// Lets the work posted by the start click run, so the timer shows its first value.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:00", text(progress.getWindow().getDecorView(), R.id.txtOperationProgressTime));
		// 61 seconds of main-looper time are shown as minutes and seconds, 01:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("01:01", text(progress.getWindow().getDecorView(), R.id.txtOperationProgressTime));
	}
}
