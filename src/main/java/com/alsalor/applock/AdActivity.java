/*
 * Displays a list of Appnext ads, sorted by revenue rate, in an animated list view. onCreate
 * registers a listener on the ad API and requests up to MAX_ADS_COUNT ads. When the ads arrive,
 * ListAppTask turns them into AdInfoItem objects off the UI thread. Its onPostExecute then refills
 * the static data list and wraps the adapter in a swing-in animation. While the loading text is
 * visible, a handler runnable changes it once a second. Dismissing a row only sets flags, and the
 * list is rebuilt through refresh() on the next onResume.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class AdActivity extends SherlockFragmentActivity implements OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback{

	static final String TF_PATH_ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";

	public static final String INSTALL_PACK = "install_pack";

	public static final String INSTALL_PACK_DELIM_ITEM = "@@";

	public static final String INSTALL_PACK_DELIM_SUBITEM = "##";

	private ListAdAdapter adapter;

	private ListView swipeListView;
	
	/**
	 * Set in onCreate and shared with the adapters and the ad listener, so they always refer to
	 * the latest instance.
	 */
	static Activity act;
	static Context cont;
	/**
	 * Static list that each ListAdAdapter is built on; it is refilled in place by ListAppTask, so
	 * the adapters see changes after notifyDataSetChanged.
	 */
	private static List<AdInfoItem> data;
	public static boolean needRefresh = false;
	AppnextAPI api;
	/**
	 * Ads from the latest onAdsLoaded callback, which ListAppTask reads on its worker thread.
	 */
	ArrayList<AppnextAd> adsavail = new ArrayList<AppnextAd>();
	Typeface font_robo_light = null;
	Handler mHandler = new Handler();
	public static boolean needUpdate = false;

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the once-a-second loading-text loop while the activity is not in the foreground.
		mHandler.removeCallbacks(mUpdateTextNum);
	}

	public void onResume() {
		// Restarts the loading-text loop that onPause removed.
		mHandler.post(mUpdateTextNum);
		refresh();
		super.onResume();
	}
	
	private void refresh() {
		// needRefresh is set only by onDismiss, so a resume after a swipe reloads the ads and
		// rebinds a fresh adapter to the same static data list.
		if (needRefresh) {
			api.loadAds(new AppnextAdRequest().setCount(MAX_ADS_COUNT));
			adapter = new ListAdAdapter(cont, data, act, api);
			swipeListView.setAdapter(adapter);
			needRefresh = false;
		}
	}
	
	@Override
	public void deleteItem(int position) {
		// Removes the row from the shared data list; the adapter reads that list directly, so
		// notifying it is enough to redraw.
		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	
	private void setAnimateAdapters() {
		// Wraps the current adapter rather than replacing it, so later notifyDataSetChanged calls
		// on adapter still reach the list.
		AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);
	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		// Nothing is removed here; the rows are rebuilt by refresh() on the next onResume.
		needRefresh = true;
		needUpdate = true;
	}
	
	String getRand(int send) {
		Random r = new Random();
		int Low = 0, High = 11;
		// nextInt(11) gives 0 to 10, so getRand(80) returns a string between "70%" and "80%", for
		// example "77%" when 3 is drawn.
		int Result = r.nextInt(High - Low) + Low;
		return Integer.toString(send - Result) + "%";
	}

	private void setSwipeDismissAdapter() {
		// Swipe dismiss events from this wrapper are reported to onDismiss on this activity.
		SwipeDismissAdapter ada = new SwipeDismissAdapter(adapter, this);
		ada.setAbsListView(swipeListView);
		ada.setIsParentHorizontalScrollContainer(true);
		ada.setFrontViewResId(R.id.front);
		ada.setBackLTViewResId(R.id.backTextLeft);
		ada.setBackRTViewResId(R.id.backTextRight);
		ada.setMoveDirection(0);
		swipeListView.setEmptyView(findViewById(R.id.game_empty));
		swipeListView.setAdapter(ada);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admainlayout);
		data = new ArrayList<AdInfoItem>();
		swipeListView = (ListView) findViewById(R.id.game_list);
		act = this;
		cont = this;
		font_robo_light = Typeface.createFromAsset(cont.getAssets(), TF_PATH_ROBOTO_LIGHT);
		// The green action bar background is applied only on versions below Ice Cream Sandwich.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_background_color_green));
		}
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle("Apps You Need");
		tvLoading = (TextView) act.findViewById(R.id.game_empty);
		TextView tvHead = (TextView) act.findViewById(R.id.adheadSum);
		tvHead.setTypeface(font_robo_light);
		tvLoading.setTypeface(font_robo_light);
		api = new AppnextAPI(this, "YOUR_APPNEXT_PLACEMENT_ID");
		api.setAdListener(new AppnextAPI.AppnextAdListener() {
			
				public void onError(String error) {
					
					// Only this error text triggers a retry; any other error is ignored and leaves
					// the loading text on screen.
					if (error.equals("Failed parsing response")) {			
						
						// Retry with fewer ads until none are left
						if (adLoad > 1) {
							// Each failure asks for two fewer ads, 44, 42 and so on. Once adLoad
							// is 1 or less, the next failure shows the toast and closes the
							// activity.
							adLoad -= 2;
							api.loadAds(new AppnextAdRequest().setCount(adLoad));
						} else {
							
							Toast.makeText(cont, "No apps to show! Try next time.", Toast.LENGTH_LONG).show();
							finish();
						}
						
					}
				}

				@Override
				public void onAdsLoaded(ArrayList<AppnextAd> ads) {
					adsavail.clear();
					adsavail.addAll(ads);
					// The conversion runs in an AsyncTask; its result reaches the list only in
					// onPostExecute on the UI thread.
					new ListAppTask().execute();
				}				
		});
		api.setWillShowLoadingAnimation(true);
		api.loadAds(new AppnextAdRequest().setCount(MAX_ADS_COUNT));		
		adapter = new ListAdAdapter(cont, data, act, api);
		swipeListView.setAdapter(adapter);
	}
	
	private static final int MAX_ADS_COUNT = 44;
	int loadDot = 0;
	/**
	 * Current request size for the retry path; it starts at 44 and is never raised again.
	 */
	int adLoad = MAX_ADS_COUNT;
	TextView tvLoading;
	private Runnable mUpdateTextNum = new Runnable() {
		public void run() {
			if (tvLoading.isShown()) {
				loadDot++;
			    // loadDot cycles through seven strings, for example loadDot 8 gives 8 % 7 = 1 and
			    // shows game_empty_null1.
			    switch (loadDot % 7) {
			      case 0:
			    	  tvLoading.setText(R.string.game_empty_null0);
			    	  break;
			      case 1:
			    	  tvLoading.setText(R.string.game_empty_null1);
			    	  break;
			      case 2:
			    	  tvLoading.setText(R.string.game_empty_null2);
			    	  break;
			      case 3:
			    	  tvLoading.setText(R.string.game_empty_null3);
			    	  break;
			      case 4:
			    	  tvLoading.setText(R.string.game_empty_null4);
			    	  break;
			      case 5:
			    	  tvLoading.setText(R.string.game_empty_null5);
			    	  break;
			      case 6:
			    	  tvLoading.setText(R.string.game_empty_null6);
			    	  break;
			      default:
			    	  break;
			    }
				
			} else {
				// The postDelayed below runs in both branches, so the loop keeps ticking every
				// second until onPause removes it.
				mHandler.removeCallbacks(mUpdateTextNum);
			}
		    try {
		    	mHandler.postDelayed(mUpdateTextNum, 1000);
            } catch (Exception e) {
                
            }
		}
	};
	
	public class ListAppTask extends AsyncTask<Void, Void, List<AdInfoItem>> {
		
		@Override
		protected List<AdInfoItem> doInBackground(Void... args) {
			// A local list that shadows the static data field, so the shown list is not touched
			// off the UI thread.
			List<AdInfoItem> data = new ArrayList<AdInfoItem>();
			
			for (int i = 0; i < adsavail.size(); i++)
			{							
				try {
					AppnextAd ad = adsavail.get(i);
					String revenueType = ad.getRevenueType();
					String revenueRate = ad.getRevenueRate();
					double revRate = 0;
					try {
						// A rate of "0.35" becomes 35 after the int cast. A missing or unparsable
						// rate stays 0, which sorts that ad last.
						revRate = 100 * Double.parseDouble(revenueRate);
					} catch (Exception e) {
					}
					String adDescription = ad.getAdDescription();
					String adTitle = ad.getAdTitle();
					String imageURL = ad.getImageURL();
					String adPackage = ad.getAdPackage();
					
					AdInfoItem ti = new AdInfoItem(cont,adTitle,adPackage,adDescription,imageURL,(int) revRate,revenueType,adsavail.get(i));
					// Any exception while reading an ad skips only that ad; the rest are still
					// added.
					data.add(ti);
				} catch (Exception e) {
				}
			}
			Collections.sort(data, sAppNameComparator);
			// Collections.sort is stable, so after the name sort, ads with equal revenue keep
			// alphabetical order.
			Collections.sort(data, sRevComparator);
			return data;
		}

		public ListAppTask() {
			
		}
		
		@Override
		protected void onPostExecute(final List<AdInfoItem> result) {
			AdActivity.data.clear();
			if (result.size() > 0)
				tvLoading.setVisibility(View.GONE);
			AdActivity.data.addAll(result);
			adapter.notifyDataSetChanged();
			setAnimateAdapters();
			needUpdate = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	// Sorts by revenue rate, highest first
	private static final Comparator<Object> sRevComparator = new Comparator<Object>() {
		@Override
		public int compare(final Object ob1, final Object ob2){
			final AdInfoItem insApp1 = (AdInfoItem) ob2;
			final AdInfoItem insApp2 = (AdInfoItem) ob1;
			// ob1 and ob2 are swapped to sort in descending order. For rates 50 and 30, it
			// compares 30 to 50 and returns -1, so the 50 ad comes first.
			return (insApp1.revenueRate > insApp2.revenueRate) ? 1 : (insApp1.revenueRate == insApp2.revenueRate ? 0 : -1);
		}
	};
	
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(final Object ob1, final Object ob2) {
			final AdInfoItem insApp1 = (AdInfoItem) ob1;
			final AdInfoItem insApp2 = (AdInfoItem) ob2;
			// The default-locale Collator gives locale-aware alphabetical order rather than raw
			// char order.
			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};
}
