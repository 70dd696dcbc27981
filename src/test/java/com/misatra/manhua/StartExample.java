package com.misatra.manhua;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example: Robolectric is the host. It starts the server stand-in, points the app at it,
 * starts the launcher activity of the manifest with App as the application, creates and binds
 * CoreService as Android would, and prints the texts of the screen the user then sees. The
 * README's start command runs it; the plain test run leaves it out.
 */
public class StartExample extends HostTest {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// resolveActivity answers the MAIN/LAUNCHER query, and setClassName makes the same intent
		// explicit so that show() can load the class named by its component.
		Activity screen = show(launcher.setClassName(app(), app().getPackageManager().resolveActivity(launcher, 0).activityInfo.name));
		// A logged-out start hands over to the login screen.
		Intent next = nextActivity();
		if (screen.isFinishing() && next != null) {
			screen = show(next);
		}
		bindCoreService();
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static Activity show(Intent intent) throws ClassNotFoundException {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before they are printed.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static void print(View view) {
		// isShown() skips texts in hidden subtrees. An empty text prints its hint in brackets
		// instead, which is "[null]" when there is no hint.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
