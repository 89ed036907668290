/*
 * main points the JVM's HTTP proxy settings at the local server replacement, runs the Phone test
 * class through JUnitCore and turns its result into the process exit status. Phone reads the
 * launcher intent from the package manager and builds that activity under Robolectric. It then
 * drains the main looper and walks the visible view tree, printing only the views that carry an
 * app resource id or some text.
 */
package com.lorririx.collectioninfo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorririx.collectioninfo.server.CollectionServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: brings up the server replacement (stubs/server), then has Robolectric create
 * CollectionApplication and launch the activity that the manifest's MAIN/LAUNCHER intent names,
 * as a phone does, and prints which activity shows and the views and texts on its screen.
 * Run it with: mvn -q test-compile exec:exec
 */
public class Start {

	public static void main(String[] args) throws Exception {
		CollectionServer server = CollectionServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.out.println("server replacement on 127.0.0.1:" + server.getPort());
		// JUnitCore runs Phone inside this same JVM, so the proxy properties set above are already
		// in force when Robolectric starts the app.
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		// The exit status is 0 only when the launch test passed, so a calling script can check the
		// outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Phone {
		@Test
		public void launch() {
			Application app = RuntimeEnvironment.getApplication();
			System.out.println("application: " + app.getClass().getName());
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// setup() moves the activity through create, start, resume and visible, so the
			// printout shows the screen as it first appears to a user.
			Activity shown = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
			// Idling the main looper runs work that startup posted, so a screen change it requests
			// shows up in getNextStartedActivity below.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Only the first started activity is read; when the launcher screen moves on at once,
			// the line names both classes, joined by an arrow.
			Intent next = shadowOf(app).getNextStartedActivity();
			System.out.println("showing: " + shown.getClass().getName()
					+ (next != null ? " -> " + next.getComponent().getClassName() : ""));
			printTexts(shown.getWindow().getDecorView(), "  ");
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				// The launch intent names its target only by class name, so the class is loaded
				// reflectively; an unknown name becomes an IllegalStateException, which fails the
				// run.
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void printTexts(View view, String indent) {
			// An invisible or gone view is skipped together with its whole subtree.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
			// App resource ids carry 0x7f in their top byte and framework ids a different value,
			// so this keeps only ids from the app's own layouts, whose entry names can be looked
			// up below.
			boolean ownId = view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f;
			if (ownId || text.length() > 0) {
				String name = ownId ? view.getResources().getResourceEntryName(view.getId()) : "";
				System.out.println(indent + view.getClass().getSimpleName() + " " + name
						+ (text.length() > 0 ? ": " + text : ""));
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					// Children are printed at the same indent, so the output is a flat list in
					// layout order rather than an indented tree.
					printTexts(group.getChildAt(i), indent);
				}
			}
		}
	}
}
