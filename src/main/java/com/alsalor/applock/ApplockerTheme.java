/*
 * Shows a grid of two theme previews and records which one the user picks. Tapping a cell saves
 * that cell's position under "themeselected" in the shared preferences named by
 * ApplockerActivity.prefName, then redraws the grid so the check mark follows the stored value.
 * The adapter decodes each preview bitmap once and keeps it in an LruCache keyed by drawable id.
 * Leaving the screen finishes the activity.
 */
package com.alsalor.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.haarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

public class ApplockerTheme extends SherlockActivity {

	static class MyAdapter extends ArrayAdapter<Integer> {

		private LruCache<Integer, Bitmap> mMemoryCache;
		private Context mContext;

		public MyAdapter(Context context, List<Integer> items) {
			super(context, 0, items);
			mContext = context;
			
			// Get max available VM memory, exceeding this amount will throw an
			// OutOfMemory exception. Stored in kilobytes as LruCache takes an
			// int in its constructor.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// The budget is the whole heap limit in kilobytes, e.g. a 64 MB heap gives 65536 KB.
			// Because sizeOf also counts in kilobytes, entries are evicted only once the decoded
			// bitmaps together pass that total.
			final int cacheSize = maxMemory;

			mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(Integer key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {
			GridViewHolder holder;
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				holder = new GridViewHolder();
				convertView = mInflater.inflate(R.layout.grid_row, viewGroup, false);
				holder.imgVw = (ImageView) convertView
						.findViewById(R.id.grid_image);
				holder.selVw = (ImageView) convertView
						.findViewById(R.id.grid_sel);
				holder.rel = (RelativeLayout) convertView.findViewById(R.id.grid_parentrel);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			
			final SharedPreferences pref = mContext.getSharedPreferences(
					ApplockerActivity.prefName, Context.MODE_PRIVATE);
			
			// The listener is set again on every call because recycled views may carry an old
			// position. After the commit, notifyDataSetChanged redraws every cell, so each cell
			// checks the stored value again and the old check mark is hidden.
			holder.rel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pref.edit().putInt("themeselected", position).commit();
					notifyDataSetChanged();
				}
			});
			
			// With nothing stored, the default of 1 marks the second cell (theme1) as selected.
			int theme  = pref.getInt("themeselected", 1);
			if (position == theme) {
				holder.selVw.setVisibility(View.VISIBLE);
			}
			else {
				holder.selVw.setVisibility(View.GONE);
			}

			int imgval = R.drawable.theme1;
			// Position 0 maps to theme_black and 1 maps to theme1. Any other position falls back
			// to theme1, though getItems only supplies 0 and 1.
			switch (position) {
			case 0:
				imgval = R.drawable.theme_black;
				break;
			case 1:
				imgval = R.drawable.theme1;
				break;
			default:
				imgval = R.drawable.theme1;
				break;
			}

			// The cache key is the drawable id, not the position, so cells that show the same
			// drawable share one decoded bitmap.
			Bitmap bitmap = getBitmapFromMemCache(imgval);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(
						mContext.getResources(), imgval);
				addBitmapToMemoryCache(imgval, bitmap);
			}
			holder.imgVw.setImageBitmap(bitmap);
			return convertView;
		}

		private void addBitmapToMemoryCache(int key, Bitmap bitmap) {
			// The bitmap is put only when the key is absent, so the first decoded bitmap for an id
			// stays in the cache.
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}

		private Bitmap getBitmapFromMemCache(int key) {
			return mMemoryCache.get(key);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gridview);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));
		}

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.theme_logo));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		GridView gridView = (GridView) findViewById(R.id.activity_gridview_gv);

		// The wrapper fades cells in and is given the grid it animates before it becomes the
		// grid's adapter.
		AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(
				new MyAdapter(this, getItems()));
		alphaInAnimationAdapter.setAbsListView(gridView);

		gridView.setAdapter(alphaInAnimationAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		// Two items, positions 0 and 1, one for each theme case in getView.
		for (int i = 0; i < 2; i++) {
			items.add(Integer.valueOf(i));
		}
		return items;
	}

	@Override
	protected void onStop() {
		// Finishing here means returning to the app later does not bring back this screen.
		finish();
		super.onStop();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// The action bar's home/up button closes the screen.
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
}
