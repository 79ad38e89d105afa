/*
 * Robolectric tests for the process killer screen, run against a faked activity manager and
 * package manager. Setup reports three running processes, Beta, a system process and Alpha, and
 * installs packages only for the two apps, with bold labels. The tests check that the list shows
 * only installed apps, sorted by label and unchecked, and that taps and two menu items change the
 * checks. Killing passes the checked packages to the activity manager, and a later reload replaces
 * the rows only once its result reaches the screen.
 */
package com.belvirix.mechanic.processkiller;

import static com.belvirix.mechanic.Screens.checked;
import static com.belvirix.mechanic.Screens.label;
import static com.belvirix.mechanic.Screens.redrawnChecked;
import static com.belvirix.mechanic.Screens.row;
import static com.belvirix.mechanic.Screens.settle;
import static com.belvirix.mechanic.Screens.tab;
import static com.belvirix.mechanic.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.Html;
import android.widget.ListView;

import com.belvirix.mechanic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessKillerTest {
	/**
	 * Shadow of the system ActivityManager, kept to change the process list and read the last
	 * package passed to killBackgroundProcesses.
	 */
	private ShadowActivityManager activityManager;

	@Before
	public void runApps() {
		Context app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// Beta comes before Alpha here, so an Alpha-first list shows that the screen sorts rather
		// than keeping process order.
		for (String name : new String[] {"Beta", "system_server", "Alpha"}) {
			String pkg = "com.example." + name.toLowerCase();
			// The system process gets no installed package and is named by its raw name, so it
			// should not appear in the list.
			if (!name.contains("_")) {
				PackageInfo info = new PackageInfo();
				info.packageName = pkg;
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = pkg;
				// Labels are styled text, as the package manager may give them.
				info.applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>" + name + "</b>", Html.FROM_HTML_MODE_LEGACY);
				shadowOf(app.getPackageManager()).installPackage(info);
			}
			// Arguments are process name, pid and package list; apps use their package name as
			// process name.
			processes.add(new ActivityManager.RunningAppProcessInfo(name.contains("_") ? name : pkg, 1, null));
		}
		activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		activityManager.setProcesses(processes);
	}

	private ProcessList start() throws Exception {
		ProcessList processList = Robolectric.buildActivity(ProcessList.class).setup().get();
		// The rows appear only after this settle call, so the helper waits before handing the
		// activity back.
		settle();
		return processList;
	}

	@Test
	public void listsRunningAppsInNameOrderUncheckedAndTogglesThem() throws Exception {
		ProcessList processList = start();
		ListView list = processList.findViewById(R.id.lstApps);
		// Two rows: the process without a package is dropped, and the labels are read back without
		// their bold styling.
		assertEquals(2, list.getCount());
		assertEquals("Alpha", label(list, 0));
		assertEquals("Beta", label(list, 1));
		assertFalse(checked(list, 0) || checked(list, 1));
		assertTrue(row(list, 0).findViewById(R.id.app_icon) != null);

		// Tapping a row flips its check each time.
		tap(list, 1);
		assertTrue(checked(list, 1));
		tap(list, 1);
		assertFalse(checked(list, 1));

		// Menu items 5 and 6 check and uncheck all rows.
		processList.onOptionsItemSelected(new RoboMenuItem(5));
		assertTrue(checked(list, 0) && checked(list, 1));
		processList.onOptionsItemSelected(new RoboMenuItem(6));
		assertFalse(checked(list, 0) || checked(list, 1));
	}

	@Test
	public void killRestartsCheckedPackagesAndReloads() throws Exception {
		ProcessList processList = start();
		ListView list = processList.findViewById(R.id.lstApps);
		processList.findViewById(R.id.btnStart).performClick();
		assertEquals(processList.getString(R.string.process_killer_error_no_apps_selected),
				ShadowToast.getTextOfLatestToast());
		// Nothing was checked, so no package was passed to the activity manager.
		assertNull(activityManager.getBackgroundPackage());

		tap(list, 0);
		assertTrue(redrawnChecked(list, 0));
		processList.findViewById(R.id.btnStart).performClick();
		// Only Alpha was checked, so its package is the one killed.
		assertEquals("com.example.alpha", activityManager.getBackgroundPackage());
		settle();
		// Once the reload after killing has run, the checks are cleared.
		assertFalse(checked(list, 0));

		processList.onOptionsItemSelected(new RoboMenuItem(5));
		processList.findViewById(R.id.btnStart).performClick();
		// With both checked, Beta's package is the last one passed, so the kill reaches Beta after
		// Alpha.
		assertEquals("com.example.beta", activityManager.getBackgroundPackage());
		settle();

		// A reload leaves the rows shown alone until its result reaches the screen.
		activityManager.setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.example.alpha", 1, null)));
		// Reloads on the calling thread; the adapter keeps its two rows until settle lets the new
		// result through.
		processList.run();
		assertEquals(2, list.getAdapter().getCount());
		settle();
		assertEquals(1, list.getCount());
		assertEquals("Alpha", label(list, 0));
	}

	@Test
	public void processKillerHasOneProcessListTab() throws Exception {
		ProcessKiller killer = Robolectric.buildActivity(ProcessKiller.class).setup().get();
		assertEquals(killer.getString(R.string.process_killer_tab_name),
				shadowOf(shadowOf(killer.getTabHost()).getSpecByTag("process_killer")).getIndicatorLabel());
		// The single tab hosts the same process list, which fills like the standalone screen.
		ProcessList processList = tab(killer, "process_killer", ProcessList.class);
		settle();
		assertEquals(2, ((ListView) processList.findViewById(R.id.lstApps)).getCount());
	}
}
