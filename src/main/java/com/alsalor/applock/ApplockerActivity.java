/*
 * Lists every app with a launcher entry except this one, marks the ones whose package names are in
 * the saved selection, and saves the selection again after each tap. Each time the screen is
 * created, the first onResume asks for the unlock once. With no saved password it opens
 * ApplockerPasswordConfirmAct to set one; otherwise ApplockerUtil.showLock covers the screen for
 * this app's own package in the saved mode. The static firstTime flag, set here and by
 * ApplockerPasswordConfirmAct through setFirstTime, decides whether onStop closes the screen. The
 * static fields are shared with the other screens and with the static helpers.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The launcher screen: asks for the unlock of the app itself, then lists the launchable apps; a
 * tap locks or unlocks an app.
 */
public class ApplockerActivity extends SherlockFragmentActivity {

	/**
	 * Name of the preferences file that holds the selection, the password and the settings; other
	 * screens open the same file through this constant.
	 */
	public static final String prefName = "MyPref";
	/** The live main screen, which the lock screens close when the unlock is cancelled. */
	public static Activity fa;
	/**
	 * Side menu created in onCreate; the home button toggles it.
	 */
	public static SlidingMenu menu;

	/**
	 * True while one of the app's own screens covers this one; while it is false, this screen
	 * closes itself when it stops, so the next launch asks for the unlock again.
	 */
	private static boolean firstTime = false;
	private static boolean startedService = false;
	/**
	 * Application context for the static helpers, which have no activity of their own; it is set
	 * in onCreate, so SaveSharedPref and StartVault need onCreate to have run first.
	 */
	private static Context cont;
	/**
	 * Rows shown by the adapter; onCreate replaces the list with the result of loadApps, and taps
	 * toggle its items in place, so SaveSharedPref saves what the list shows.
	 */
	private static List<Item_PackInfo> packList = new ArrayList<Item_PackInfo>();

	private ApplockerArrayAdapter adapter;
	/**
	 * True from onCreate until the first onResume, so the unlock is asked once per creation and
	 * not on every return from another screen.
	 */
	private boolean askUnlock;

	public static void setFirstTime(boolean first) {
		firstTime = first;
	}

	public static void setStartedService(boolean started) {
		startedService = started;
	}

	/** Keeps the ticked apps as selectedpackname, "&&&&"-joined, as ApplockerService reads it. */
	public static void SaveSharedPref() {
		StringBuilder sel = new StringBuilder();
		for (Item_PackInfo pack : packList) {
			if (pack.isSel()) {
				// The delimiter goes only between names, so ticking a and b saves a, delimiter, b,
				// with nothing before or after; with nothing ticked an empty string is saved.
				if (sel.length() > 0) {
					sel.append(ApplockerService.constdelimiter);
				}
				sel.append(pack.getPackName());
			}
		}
		// commit writes synchronously, so the new selection is stored before the method returns.
		cont.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
				.putString(ApplockerService.SELPACK_NAME, sel.toString()).commit();
	}

	public static void StartVault() {
		ApplockerUtil.StartVault(cont);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = this;
		cont = getApplicationContext();
		setContentView(R.layout.main);

		menu = new SlidingMenu(this);
		menu.attachToActivity(this);
		menu.setMenu(R.layout.menu_frame);
		// The menu's list fragment goes into the menu_frame container that setMenu inflated just
		// above, so setMenu must come first.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuList_Fragment()).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// packList is replaced before the adapter is built, so the adapter and the click listener
		// work on the same list object.
		packList = loadApps();
		adapter = new ApplockerArrayAdapter(this, packList);
		StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.app_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item_PackInfo pack = packList.get(position);
				pack.setSel(!pack.isSel());
				// The selection is saved on every tap, so a change is kept even if the screen
				// closes without the back dialog.
				SaveSharedPref();
				adapter.notifyDataSetChanged();
			}
		});
		askUnlock = true;
	}

	private List<Item_PackInfo> loadApps() {
		PackageManager pm = getPackageManager();
		// The saved string is split back into ticked package names; a package found there starts
		// ticked.
		List<String> selected = Arrays.asList(getSharedPreferences(prefName, MODE_PRIVATE)
				.getString(ApplockerService.SELPACK_NAME, "").split(ApplockerService.constdelimiter));
		// Only activities that can be launched from the home screen are listed.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<Item_PackInfo> packs = new ArrayList<Item_PackInfo>();
		List<String> seen = new ArrayList<String>();
		for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
			String pack = ri.activityInfo.packageName;
			// This app leaves itself out of its own list, and a package with several launcher
			// activities gets only one row, for the first activity returned.
			if (pack.equals(getPackageName()) || seen.contains(pack)) {
				continue;
			}
			seen.add(pack);
			// FLAG_SYSTEM marks preinstalled apps; they get the adv flag and the "System app"
			// label.
			boolean system = (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			packs.add(new Item_PackInfo(String.valueOf(ri.loadLabel(pm)), pack, ri.loadIcon(pm),
					system ? "System app" : "Installed app", selected.contains(pack), system));
		}
		// Collator compares names by the device locale's rules rather than by char codes.
		final Collator collator = Collator.getInstance();
		Collections.sort(packs, new Comparator<Item_PackInfo>() {
			@Override
			public int compare(Item_PackInfo a, Item_PackInfo b) {
				// adv rows come before the others, and each group is ordered by name; for example,
				// system "Phone" sorts before installed "Alarm".
				if (a.isAdv() != b.isAdv()) {
					return a.isAdv() ? -1 : 1;
				}
				return collator.compare(a.getAppName(), b.getAppName());
			}
		});
		return packs;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// firstTime is cleared on every return, so stopping without another own screen on top
		// closes this one; it is set again only when the unlock screen is about to cover this one.
		setFirstTime(false);
		if (askUnlock) {
			askUnlock = false;
			setFirstTime(true);
			SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
			// No saved password means none was ever set, so the user must create one before the
			// app can be used.
			if (prefs.getString(ApplockerPasswordAct.PASWW, "").length() == 0) {
				Intent setPass = new Intent(this, ApplockerPasswordConfirmAct.class);
				setPass.setAction(ApplockerPasswordConfirmAct.STARTCONFIRMACT);
				// ApplockerPasswordConfirmAct checks this action and extra pair before it shows
				// itself; without them it finishes at once.
				setPass.putExtra("com.alsalor.applock.valid_ita_tor_key", "com.alsalor.applock.valid_ita_tor_va_l");
				startActivity(setPass);
			} else {
				// settlmode2 is the mode index saved by the settings screen (0 password, 1
				// pattern, 2 fake crash, default 0), and the lock is shown for this app's own
				// package.
				ApplockerUtil.showLock(this, prefs.getInt("settlmode2", 0), getPackageName(), true);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!firstTime) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button opens or closes the side menu instead of going up; true animates it.
			menu.toggle(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes the screen directly: a dialog asks whether to start locking, Yes hands
		// over to StartVaultListener, and No just finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
					.setMessage("Start locking the chosen apps?")
					.setPositiveButton(R.string.yes, new StartVaultListener(this))
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			// Returning true consumes the key, so the default finish does not run behind the
			// dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
