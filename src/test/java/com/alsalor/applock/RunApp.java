/*
 * Runs on its own as a program through main. It also supplies installApps to the app's other
 * tests. The launch test opens the manifest's launcher activity, prints its visible text, and then
 * builds and prints each screen it started.
 */
package com.alsalor.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: `mvn -q test-compile exec:java`. Robolectric is the host: like a device, it installs a
 * few launchable apps, launches the launcher activity that the manifest names as Android does,
 * lets it settle and prints what the screen shows, then the screens it opened on top of itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	public static void main(String[] args) {
		// The value is set only when it is missing, so a value given on the command line wins.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result r = JUnitCore.runClasses(RunApp.class);
		for (Failure f : r.getFailures()) {
			System.out.println("FAILED: " + f.getTrace());
		}
		// The exit status is 0 only when every test passed, after each failure's trace has been
		// printed.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The host's part: a few launchable apps in the package manager, as on a device. */
	static void installApps(String... labelsAndPackages) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The arguments come in pairs, label then package. An odd count makes labelsAndPackages[i
		// + 1] throw.
		for (int i = 0; i < labelsAndPackages.length; i += 2) {
			PackageInfo info = new PackageInfo();
			info.packageName = labelsAndPackages[i + 1];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = labelsAndPackages[i];
			// A label starting with "Android " marks the package as a system app; all others are
			// ordinary apps.
			info.applicationInfo.flags = labelsAndPackages[i].startsWith("Android ") ? ApplicationInfo.FLAG_SYSTEM : 0;
			pm.installPackage(info);
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = info.packageName;
			ri.activityInfo.name = info.packageName + ".Main";
			ri.activityInfo.applicationInfo = info.applicationInfo;
			ri.nonLocalizedLabel = labelsAndPackages[i];
			// Each package gets a MAIN/LAUNCHER match with an activity named package + ".Main".
			// Queries for launchable apps therefore list it.
			pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		}
	}

	@Test
	public void launch() throws Exception {
		installApps("Android Settings", "com.android.settings", "Messages", "com.example.messages", "Photos",
				"com.example.photos");
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is loaded by name from the manifest's intent, so the run follows
		// whatever activity the manifest names.
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + main.getClass().getSimpleName() + " ==");
		print(main.getWindow().getDecorView(), "");
		// Each screen built here can start more screens. The loop takes those too, so the whole
		// chain prints in the order it was started.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("== opened on top: " + next.getComponent().getShortClassName() + " ==");
			Activity top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			print(top.getWindow().getDecorView(), "");
		}
	}

	static void print(View view, String indent) {
		// A view that is not visible is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		// List rows are built from the adapter rather than taken from the on-screen children.
		// Every row prints, two spaces deeper.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			// Other view groups keep the same indent, so only list rows show nesting.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
