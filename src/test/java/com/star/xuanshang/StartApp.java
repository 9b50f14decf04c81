/*
 * Runs the app in Robolectric against the backend from splashActivity onward, with no assertions.
 * It repeatedly idles the main looper and builds each newly started activity from its intent.
 * Every new start restarts a 3-second quiet window. When 3 seconds of wall time pass with no new
 * start, it prints every visible TextView of the last screen reached, depth first.
 */
package com.star.xuanshang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on the "phone" (Robolectric) against the backend replacement: launches
 * splashActivity, follows each activity it starts, and prints what the reached screen shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Gets the backend before the first screen is built.
		Backend.get();
		Activity current = Robolectric.buildActivity(splashActivity.class).setup().get();
		System.out.println("started " + current.getClass().getSimpleName());
		long quietUntil = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < quietUntil) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				// The class is resolved from the intent's component name; if it is not an
				// Activity, asSubclass throws.
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, next).setup().get();
				System.out.println("started " + cls.getSimpleName());
				quietUntil = System.currentTimeMillis() + 3000;
			}
			// The 50 ms pause between polls gives background threads time to post their results.
			Thread.sleep(50);
		}
		System.out.println("screen " + current.getClass().getSimpleName() + ":");
		print(current.getWindow().getDecorView());
	}

	private void print(View v) {
		// An invisible view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
			// Empty text falls back to the hint in brackets. With no hint, this gives "[null]",
			// which the next line skips; so does a literal "[null]".
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			if (!text.equals("[null]")) System.out.println("  " + v.getClass().getSimpleName() + " " + id + ": " + text);
		}
		if (v instanceof ViewGroup) {
			// Children are visited in index order, so the output follows the layout's order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
