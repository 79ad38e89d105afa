/*
 * Robolectric tests of the launcher and the home screen. The loader hands off to SpriteMechanic,
 * and the three image buttons and their captions fit on a 480 by 800 screen. The button images are
 * saved to the data directory and redrawn only when one is missing or the language changes. The
 * first-run licence answer decides whether the home screen stays, and each button starts its tool.
 * home is built and set up afresh for each test, and answerLicence plays out the licence round
 * trip that its first resume asks for.
 */
package com.belvirix.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belvirix.graphics.RedrawManager;
import com.belvirix.mechanic.appbackup.AppBackup;
import com.belvirix.mechanic.common.EULA;
import com.belvirix.mechanic.filebrowser.filemanager.FileManagerActivity;
import com.belvirix.mechanic.processkiller.ProcessList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * setup runs create, start and resume, so the licence request is already queued when each test
	 * begins.
	 */
	private final ActivityController<SpriteMechanic> home = Robolectric.buildActivity(SpriteMechanic.class).setup();

	/** Answers the licence agreement that the first resume opens, by pressing the given button. */
	private void answerLicence(int button) {
		// The request is taken from the home screen's queue, and EULA is run on that same intent.
		ShadowActivity.IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(EULA.class.getName(), request.intent.getComponent().getClassName());
		ActivityController<EULA> eula = Robolectric.buildActivity(EULA.class, request.intent).setup();
		eula.get().findViewById(button).performClick();
		assertTrue(eula.get().isFinishing());
		// The result code is fed back as the system would deliver it; data is null because EULA
		// sets only a code.
		shadowOf(home.get()).receiveResult(request.intent, shadowOf(eula.get()).getResultCode(), null);
	}

	@Test
	public void launcherStartsHomeScreenClearingTopAndLeavesBackStack() throws Exception {
		Activity loader = Robolectric.buildActivity(SpriteMechanicLoader.class).setup().get();
		Intent started = shadowOf(loader).getNextStartedActivity();
		assertEquals(SpriteMechanic.class.getName(), started.getComponent().getClassName());
		// CLEAR_TOP together with the loader's no-history flag keeps one home screen and leaves no
		// loader to return to.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ActivityInfo info = loader.getPackageManager().getActivityInfo(loader.getComponentName(), 0);
		assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-port-hdpi")
	public void everyButtonAndCaptionScrollsWholeOntoA480x800Screen() {
		// Runs pending layout so heights are measured.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = home.get().getWindow().getDecorView();
		assertEquals(800, screen.getHeight(), 1);
		for (int id : new int[] {R.id.btnAppBackup, R.id.txtAppBackup_description, R.id.btnFileBrowser,
				R.id.txtFileBrowser_description, R.id.btnProcessKiller, R.id.txtProcessKiller_description}) {
			View view = home.get().findViewById(id);
			assertTrue(view.getHeight() > 0 && view.getHeight() >= view.getMinimumHeight());
			// Scrolls each view into sight; a visible rect as tall as the view shows it is not
			// clipped.
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
			Rect shown = new Rect();
			assertTrue(view.getGlobalVisibleRect(shown));
			assertEquals(view.getHeight(), shown.height());
		}
	}

	@Test
	public void homeScreenDrawsButtonsAndRedrawsOnlyWhenNeeded() throws Exception {
		File data = new File(home.get().getApplicationInfo().dataDir);
		// All eight saved images must be non-empty once setup has run.
		for (String name : new String[] {"portraitBackground", "landscapeBackground", "portraitBackupOut",
				"portraitBackupOver", "portraitFileBrowserOut", "portraitFileBrowserOver",
				"portraitProcessKillerOut", "portraitProcessKillerOver"}) {
			assertTrue(name, new File(data, name).length() > 0);
		}
		for (int id : new int[] {R.id.btnAppBackup, R.id.btnFileBrowser, R.id.btnProcessKiller}) {
			assertNotNull(((ImageButton) home.get().findViewById(id)).getDrawable());
		}
		assertNotNull(home.get().findViewById(R.id.imgBackground).getBackground());
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.txtAppBackup_description).getVisibility());

		WindowManager windowManager = home.get().getWindowManager();
		// A fresh RedrawManager finds nothing to redo right after setup, but deleting one image
		// makes a redraw needed.
		assertFalse(new RedrawManager(home.get(), windowManager).redrawRequired());
		new File(data, "portraitFileBrowserOver").delete();
		assertTrue(new RedrawManager(home.get(), windowManager).redrawRequired());

		Locale before = Locale.getDefault();
		try {
			// Another language in the same country.
			Locale.setDefault(new Locale(before.getLanguage().equals("fr") ? "de" : "fr", before.getCountry()));
			// A language change alone also calls for a redraw, and the check itself removes the
			// saved images, as portraitBackupOut shows.
			assertTrue(new RedrawManager(home.get(), windowManager).redrawRequired());
			assertFalse(new File(data, "portraitBackupOut").exists());
		} finally {
			// Restored so later tests run in the original locale.
			Locale.setDefault(before);
		}
	}

	@Test
	public void acceptingLicenceShowsReleaseNotesOnce() {
		answerLicence(R.id.btnAccept);
		// Accepting shows the release notes and keeps the home screen open.
		assertEquals(home.get().getString(R.string.release_note),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(home.get().isFinishing());

		// A second resume after accepting asks for the licence no more.
		home.pause().resume();
		assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
	}

	@Test
	public void rejectingLicenceClosesHomeScreen() {
		answerLicence(R.id.btnReject);
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void buttonsStartTheThreeTools() {
		answerLicence(R.id.btnAccept);
		home.get().findViewById(R.id.btnAppBackup).performClick();
		Intent started = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(AppBackup.class.getName(), started.getComponent().getClassName());
		// The backup tool is started with Type 1.
		assertEquals(1, started.getIntExtra("Type", 0));

		home.get().findViewById(R.id.btnFileBrowser).performClick();
		assertEquals(FileManagerActivity.class.getName(),
				shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
		home.get().findViewById(R.id.btnProcessKiller).performClick();
		assertEquals(ProcessList.class.getName(),
				shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
