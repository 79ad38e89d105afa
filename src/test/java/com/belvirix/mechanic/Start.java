/*
 * Launches the app from its manifest launch intent, then follows each started intent by hand. The
 * loader's intent builds the home screen, and the home screen's first request for a result builds
 * the licence screen. print walks each window's views depth first, writing image buttons as their
 * content description in brackets and text views as their text.
 */
package com.belvirix.mechanic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the phone would: the launcher activity from the manifest, then
 * the screens it opens. Prints what each screen shows. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Class names are read from the intents, so the run follows whatever the manifest and
		// screens start.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belvirix.mechanic");
		Activity loader = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		Intent home = shadowOf(loader).getNextStartedActivity();
		Activity homeScreen = Robolectric.buildActivity(SpriteMechanic.class, home).setup().get();
		System.out.println("== " + homeScreen.getClass().getSimpleName());
		print(homeScreen.getWindow().getDecorView());

		Intent licence = shadowOf(homeScreen).getNextStartedActivityForResult().intent;
		Activity eula = Robolectric.buildActivity(
				Class.forName(licence.getComponent().getClassName()).asSubclass(Activity.class), licence).setup().get();
		System.out.println("== " + eula.getClass().getSimpleName());
		print(eula.getWindow().getDecorView());
	}

	private static void print(View view) {
		// ImageButton is not a TextView, so it needs its own branch; buttons with text print
		// through the TextView branch, and other leaf views print nothing.
		if (view instanceof ImageButton) {
			System.out.println("[" + view.getContentDescription() + "]");
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
