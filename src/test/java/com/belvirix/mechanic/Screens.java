package com.belvirix.mechanic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

/** What the tests share: tab children started as their host starts them, and waiting on the app's threads. */
public final class Screens {
	/** Starts the activity of the host's tab, with the host as its parent, as the TabHost would. */
	public static <T extends Activity> T tab(TabActivity host, String tag, Class<T> type) {
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		shadowOf(controller.get()).setParent(host);
		return controller.setup().get();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Waits, without running the main looper, until no other thread runs or is about to run the
	 * app's code, then runs what they posted; again while that starts another or one posted late.
	 */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			while (appThreadRuns()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (appThreadRuns() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The app's threads are unnamed: one that has started but not yet reached its code is counted too. */
	private static boolean appThreadRuns() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			boolean starting = thread.getKey().getName().startsWith("Thread-");
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.belvirix.")) {
					return true;
				}
				starting &= frame.getClassName().equals(Thread.class.getName());
			}
			if (starting) {
				return true;
			}
		}
		return false;
	}

	/** The row at position as the list shows it. */
	public static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position);
	}

	public static String label(ListView list, int position) {
		return ((CheckedTextView) row(list, position).findViewById(R.id.app_name)).getText().toString();
	}

	public static boolean checked(ListView list, int position) {
		return ((CheckedTextView) row(list, position).findViewById(R.id.app_name)).isChecked();
	}

	/** Whether the row at position shows checked when the adapter draws it again, as after scrolling. */
	public static boolean redrawnChecked(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((CheckedTextView) row.findViewById(R.id.app_name)).isChecked();
	}

	public static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}
}
