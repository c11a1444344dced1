/*
 * Builds the app's slide-out menu as a list of labelled icons and turns a tap on each row into its
 * action: opening the premium, settings, about and ad screens, sharing the app, opening its store
 * page, or showing the stored breach log. The adapter's constructor fills the shared cont, prefs
 * and typeface fields, so it has to run before anything reads them, and onActivityCreated creates
 * it first. Clicks are dispatched by row position, so the order of the adapter.add calls and the
 * branch numbers must change together. Most branches close the menu afterwards.
 */
package com.alsalor.applock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class MenuList_Fragment extends ListFragment {

	SampleAdapter adapter;
	Typeface font_robo_reg = null;
	/* Font Paths */
	static final String TF_PATH_ROBOTO_REG = "fonts/Roboto-Regular.ttf";
	Context cont;
	SharedPreferences prefs;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout params from the layout's root element are not
		// applied.
		View view = inflater.inflate(R.layout.menu_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Creating the adapter first also sets cont, which every following line uses; moving this
		// line down would cause a NullPointerException.
		adapter = new SampleAdapter(getActivity());

		// Rows are added in the order that positions 0 to 7 expect in onListItemClick: upgrade,
		// settings, share, update, rate, more apps, about, log.
		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_pro), R.drawable.home_menu_btt_upgrade));

		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_settings), R.drawable.home_menu_btt_settings));
		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_share), R.drawable.home_menu_btt_share));
		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_update), R.drawable.home_menu_btt_notification));

		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_rate), R.drawable.home_menu_btt_rate));

		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_more), R.drawable.home_menu_btt_other_apps));
		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_about), R.drawable.home_menu_btt_about_us));
		adapter.add(new SampleItem(cont.getResources().getString(
				R.string.menu_log), R.drawable.home_menu_btt_eula));

		// A ninth row exists only when the resource flag enables native ads, and position 8 then
		// opens AdActivity.
		if (cont.getResources().getBoolean(R.bool.is_native_ads_enabled)) {
			adapter.add(new SampleItem("MORE",
					R.drawable.home_menu_btt_other_apps));
		}
		setListAdapter(adapter);
	}

	@SuppressLint("NewApi")
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Position 0: users with full_package set get a congratulation dialog, and everyone else
		// is sent to the premium features screen.
		if (position == 0) {
			if (prefs.getBoolean("full_package", false)) {
				new AlertDialog.Builder(cont)
						.setTitle(R.string.pre_congrats)
						.setMessage(
								cont.getResources().getString(
										R.string.pre_sum_small)
										+ "\n\n"
										+ cont.getResources().getString(
												R.string.premium_empty))
						.setPositiveButton(R.string.cd_ok, null).create()
						.show();
			} else {
				ApplockerActivity.setFirstTime(true);

				Intent i = new Intent(cont, Activity_PremiumFeatures.class);
				startActivity(i);
			}
			ApplockerActivity.menu.toggle(true);
		} else if (position == 1) {
			ApplockerActivity.setFirstTime(true);

			Intent i = new Intent(cont, ApplockerSettingsAct.class);
			startActivity(i);

			ApplockerActivity.menu.toggle(true);
		} else if (position == 2) {
			try {
				// Sends a fixed subject and message through the system chooser; if starting it
				// fails, the menu is still closed below.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = "The No.1 app locker in Android: https://play.google.com/store/apps/details?id=com.alsalor.applock";
				sharingIntent
						.putExtra(Intent.EXTRA_SUBJECT, "App Lock: Your privacy guard!");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				ApplockerActivity.setFirstTime(true);
				startActivity(Intent.createChooser(sharingIntent,
						cont.getResources().getString(R.string.cd_share)));
			} catch (Exception e) {

			}
			ApplockerActivity.menu.toggle(true);
		} else if (position == 3) {
			// Positions 3 (update) and 4 (rate) both open this app's own store page through
			// LaunchGP.
			LaunchGP(cont, "com.alsalor.applock");
			ApplockerActivity.menu.toggle(true);
		} else if (position == 4) {
			// The rate row records hasrated with commit, so the flag is written before the store
			// page opens.
			prefs.edit().putBoolean("hasrated", true)
					.commit();
			LaunchGP(cont, "com.alsalor.applock");

			ApplockerActivity.menu.toggle(true);
		} else if (position == 5) {
			ApplockerActivity.setFirstTime(true);
			try {
				// Tries the store app's publisher search first and falls back to the web listing
				// when no activity handles the market URI.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:\"Sample Apps Studio\""));
				startActivity(goToMarket);

			} catch (Exception e) {
				try {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/developer?id=Sample Apps Studio"));
					startActivity(browserIntent);
				} catch (Exception e2) {
				}
			}
			ApplockerActivity.menu.toggle(true);
		} else if (position == 6) {
			ApplockerActivity.setFirstTime(true);

			Intent i = new Intent(cont, Activity_AboutPage.class);
			startActivity(i);

			ApplockerActivity.menu.toggle(true);
		} else if (position == 7) {

			try {
				// Preferences are read again here; an empty LOG value shows a reassuring message,
				// and otherwise two blank lines are added in front of the entries.
				prefs = cont.getSharedPreferences(ApplockerActivity.prefName, 0);
				String myLog = prefs.getString("LOG", "");
				if (myLog.length() == 0)
					myLog = "\nNo breach attempts so far. All is cool.";
				else
					myLog = "\n\n" + myLog;
				new AlertDialog.Builder(cont)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("Breach Fail Log")
						.setMessage(myLog)
						.setPositiveButton("Ok", null)
						.setNegativeButton("Clear Log",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Clearing stores an empty string instead of removing the
										// key, which the length check above already treats as an
										// empty log.
										SharedPreferences.Editor ed = prefs
												.edit();
										ed.putString("LOG", "");
										ed.commit();

									}
								}).show();
			} catch (Exception e) {
			}

		} else if (position == 8) {
			ApplockerActivity.setFirstTime(true);

			Intent i = new Intent(cont, AdActivity.class);
			startActivity(i);

			ApplockerActivity.menu.toggle(true);
		}

	}

	public class SampleAdapter extends ArrayAdapter<SampleItem> {
		/**
		 * Resource id 0 is enough for super because getView inflates its own row layout; the
		 * constructor also fills the fragment's cont, typeface and prefs fields.
		 */
		public SampleAdapter(Context context) {
			super(context, 0);
			cont = context;

			font_robo_reg = Typeface.createFromAsset(cont.getAssets(),
					TF_PATH_ROBOTO_REG);
			prefs = cont.getSharedPreferences(ApplockerActivity.prefName, 0);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused when one is passed in, but the icon, typeface and text are
			// always rebound for the current position.
			if (convertView == null) {

				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_menu_row, null);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setTypeface(font_robo_reg);
			title.setText(getItem(position).tag);

			return convertView;
		}

	}

	int getRand() {
		Calendar cal = Calendar.getInstance();
		int real = cal.get(Calendar.DAY_OF_WEEK);
		real = real % 2 + 3;
		return real;
	}

	/**
	 * Holds one menu row's label and the drawable resource id shown beside it.
	 */
	private class SampleItem {
		public String tag;
		public int iconRes;

		public SampleItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	public static void LaunchGP(Context con, String packageName) {
		// NEW_TASK lets this start from a context that is not an activity; NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep the store screen out of the back stack and the recents list.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		try {
			// The market URI needs an installed store app; if none handles it, the https store
			// page is tried, and if that also fails a toast is shown.
			Intent ratein = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			ratein.addFlags(flags);
			con.startActivity(ratein);
		} catch (Exception e2) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				browserIntent.addFlags(flags);
				con.startActivity(browserIntent);
			} catch (Exception e3) {
				Toast.makeText(con.getApplicationContext(), "Rating not supported", Toast.LENGTH_LONG).show();
				
			}
		}
	}
}
