/*
 * Binds a list of Appnext ad entries to rows that show an icon, a name, a description and an
 * install button. Rows are recycled through a ViewHolder kept in the view's tag. Each bind resets
 * a placeholder icon, then either shows the item's cached bitmap or starts a background download
 * for its icon URL. The install button is wired to the ad API, and the description area asks the
 * item to show its text.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;

import java.util.List;

public class ListAdAdapter extends BaseAdapter {

	private Context context;
	private List<AdInfoItem> data;
	Activity act;
	AppnextAPI api;
	/* Font Paths */
	static final String TF_PATH_ROBOTO_REG = "fonts/Roboto-Regular.ttf";
	static final String TF_PATH_ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
	/* Fonts */
	Typeface font_robo_reg = null;
	Typeface font_robo_light = null;

	public ListAdAdapter(Context context, List<AdInfoItem> data,
			Activity activity, AppnextAPI Api) {
		this.context = context;
		this.act = activity;
		this.data = data;
		this.api = Api;
		// Both typefaces are loaded from assets once, here, and reused for every row rather than
		// on each bind.
		this.font_robo_reg = Typeface.createFromAsset(context.getAssets(),
				TF_PATH_ROBOTO_REG);
		this.font_robo_light = Typeface.createFromAsset(context.getAssets(),
				TF_PATH_ROBOTO_LIGHT);

	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public AdInfoItem getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids stay stable only while the list itself does
		// not change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final AdInfoItem item = this.getItem(position);
		ViewHolder holder = null;

		// A new row is inflated and its subviews are looked up once; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adlistrow, parent, false);

			holder = new ViewHolder();

			holder.icon = (ImageView) convertView
					.findViewById(R.id.id_task_image_icon);
			holder.install = (TextView) convertView
					.findViewById(R.id.id_task_checkbox);
			holder.parentCBLayout = (LinearLayout) convertView
					.findViewById(R.id.front);
			holder.parentDescLayout = (LinearLayout) convertView
					.findViewById(R.id.parentDescInfo);
			holder.title = (TextView) convertView
					.findViewById(R.id.id_task_title);
			holder.desc = (TextView) convertView
					.findViewById(R.id.id_task_size);
			convertView.setTag(holder);

			// The placeholder is set on both paths, so a recycled row does not keep showing the
			// previous item's icon while this one loads.
			holder.icon.setImageResource(R.drawable.icons_ui);

		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.icon.setImageResource(R.drawable.icons_ui);

		}

		holder.title.setTypeface(font_robo_reg);
		holder.desc.setTypeface(font_robo_light);
		holder.install.setTypeface(font_robo_reg);

		if (item.iconBitMap == null) {
			try {
				// here we load icon dynamically.
				// Usually it will be best approach to keep loaded icons in
				// memory and return them from memory
				// - it can speedup scrolling,

				String url = item.iconUrl;
				// The URL is kept as the icon view's tag, so binding the same URL to this view
				// again starts no second download; a null URL leaves the placeholder in place.
				if (url != null && !url.equals(holder.icon.getTag())) {
					holder.icon.setTag(url);
					// The download gets the view, the backing list and the position so it knows
					// which row and which item it serves.
					new DownloadImageFeed(holder.icon, data, position)
							.execute(url);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			holder.icon.setImageBitmap(item.iconBitMap);
		}
		holder.title.setText(item.appName);
		holder.install.setBackgroundResource(R.color.color_list_yellow);
		holder.desc.setText(item.description);
		// Listeners are replaced on every bind and capture this position's item, so a recycled row
		// never acts on the ad it showed before.
		holder.install.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This reports the click to Appnext, then raises AdActivity's needUpdate flag.
				api.adClicked(item.ad);

				AdActivity.needUpdate = true;

			}
		});

		holder.parentDescLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				item.showDesc(context);
			}
		});

		return convertView;
	}

	/**
	 * Caches a row's subviews so that findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		ImageView icon;// and any other subviews that you need...
		TextView install, title, desc;
		LinearLayout parentCBLayout;
		LinearLayout parentDescLayout;

	}

}
