/*
 * Backs a sticky-header list of Item_PackInfo rows split into two sections: items whose isAdv() is
 * true get header id 0, and all others get header id 1. The constructor records where each section
 * starts, and the section indexer and header counts use those positions. The header counts are
 * right only when every isAdv item comes before the rest. Each row shows the name, the
 * getIsSyspack text, the icon and a red or green lock image from isSel().
 */
package com.alsalor.applock;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ApplockerArrayAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

        private final Context context;
        private List<Item_PackInfo> PackList = new ArrayList<Item_PackInfo>();
        /**
         * Static, so every instance shares it, and each new adapter clears the indices of any
         * earlier one.
         */
        private static List<Integer> mHeaderIndices = new ArrayList<Integer>();
        private String[] mHeaderStrings;
        
    public ApplockerArrayAdapter(Context context, List<Item_PackInfo> packs) {
        this.context = context;

        // The caller's list is kept by reference, not copied, so clear() below empties it too.
        this.PackList = packs;

        mHeaderIndices.clear();
        mHeaderStrings = context.getResources().getStringArray(R.array.list_headers);

        mHeaderIndices.add(0, 0);
        for (int i = 0; i < PackList.size(); i++)
        {
            if (!PackList.get(i).isAdv())
            {
                // Stores the first non-adv position and stops, so the list holds at most two
                // starts. For [adv, adv, app, app, app] it becomes [0, 2]; with no non-adv items
                // it stays [0].
                mHeaderIndices.add(1, i);
                break;
            }
        }

        font_robo_reg = Typeface.createFromAsset(context.getAssets(), TF_PATH_ROBOTO_REG);
        font_robo_light = Typeface.createFromAsset(context.getAssets(), TF_PATH_ROBOTO_LIGHT);
    }

    @Override
    public int getCount() {
        return PackList.size();
    }

    @Override
    public Object getItem(int position) {
        return PackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

        @Override
        public long getHeaderId(int position) {
            return PackList.get(position).isAdv() ? 0:1;
        }

        @Override
        public int getPositionForSection(int section) {
            // Clamps out-of-range sections, so with [0, 2] section 5 maps to section 1 and returns
            // position 2.
            if (section >= mHeaderIndices.size()) {
                section = mHeaderIndices.size() - 1;
            } else if (section < 0) {
                section = 0;
            }
            return mHeaderIndices.get(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            for (int i = 0; i < mHeaderIndices.size(); i++) {
                // Returns the last section that starts at or before position. With [0, 2],
                // position 1 gives 0 and position 4 falls through to 1.
                if (position < mHeaderIndices.get(i)) {
                    return i - 1;
                }
            }
            return mHeaderIndices.size() - 1;
        }

        @Override
        public Object[] getSections() {
                return mHeaderStrings;
        }

        public void clear() {
            // After this, getSections returns an empty array, and the indexer has no starts until
            // a new adapter is built.
            mHeaderStrings = new String[0];
            mHeaderIndices.clear();
            PackList.clear();
            notifyDataSetChanged();
        }

    static final String TF_PATH_ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
    
    static final String TF_PATH_ROBOTO_REG = "fonts/Roboto-Regular.ttf";
    
    Typeface font_robo_reg = null;
    Typeface font_robo_light = null;

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder;

        // Inflate a new view if necessary.
        if (rowView == null)
        {
            final LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();

            // Inflated without attaching, so the list view adds the row itself.
            rowView = mInflater.inflate(R.layout.list_item, parent, false);

            holder.viewTitle = (TextView) rowView.findViewById(R.id.id_item_title);

            holder.viewSummary = (TextView) rowView.findViewById(R.id.id_item_summary);

            holder.viewIcon = (ImageView) rowView.findViewById(R.id.id_item_image_icon);

            holder.viewCheckbox = (ImageView) rowView.findViewById(R.id.id_item_checkbox);

            // Cache the holder for later use.
            rowView.setTag(holder);
        }
        else
        {
            // If we have a holder, we need not look up the views again.
            holder = (ViewHolder) rowView.getTag();
        }

        holder.viewTitle.setTypeface(font_robo_reg);
        holder.viewTitle.setText(PackList.get(position).getAppName());

        holder.viewSummary.setTypeface(font_robo_reg);
        holder.viewSummary.setText(PackList.get(position).getIsSyspack());

        holder.viewIcon.setImageDrawable(PackList.get(position).getAppIcon());

        // A selected app shows the red lock image and an unselected one the green unlocked image.
        if (PackList.get(position).isSel())
        {
            holder.viewCheckbox.setImageResource(R.drawable.unlock_button_red);
        }
        else
        {
            holder.viewCheckbox.setImageResource(R.drawable.unlocked_button_green);
        }

        return rowView;
    }

    class ViewHolder {
        TextView viewTitle;

        TextView viewSummary;

        ImageView viewIcon;

        ImageView viewCheckbox;
    }

    @Override
    public View getHeaderView(int position, View convertView,
            ViewGroup parent) {

        View rowViewHead = convertView;
        HeaderViewHolder headHolder;

        // Inflate a new view if necessary.
        if (rowViewHead == null)
        {
            final LayoutInflater mInflater = (LayoutInflater) context

                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            headHolder = new HeaderViewHolder();

            rowViewHead = mInflater.inflate(R.layout.list_header, parent, false);

            headHolder.headerTitle = (TextView) rowViewHead.findViewById(R.id.id_header_title);

            headHolder.numChild = (TextView) rowViewHead.findViewById(R.id.id_header_text_num_children);

            // Cache the holder for later use.

            rowViewHead.setTag(headHolder);
        }
        else
        {
            // If we have a holder, we need not look up the views again.
            headHolder = (HeaderViewHolder) rowViewHead.getTag();
        }

        headHolder.headerTitle.setTypeface(font_robo_reg);
        headHolder.numChild.setTypeface(font_robo_light);
        if (!PackList.get(position).isAdv()) {
            headHolder.headerTitle.setText(mHeaderStrings[1]);
            // Counts rows from the second section start to the end, for example 5 - 2 = 3 for [0,
            // 2] with five items.
            headHolder.numChild.setText(Integer.toString(PackList.size()-mHeaderIndices.get(1)));
        } else {
            headHolder.headerTitle.setText(mHeaderStrings[0]);
            try {
                // With a second section, the adv count is its start position, 2 for [0, 2];
                // otherwise every item is adv and the count is the whole list size.
                if (mHeaderIndices.size() > 1) {
                    headHolder.numChild.setText(Integer.toString(mHeaderIndices.get(1)));
                } else {
                    headHolder.numChild.setText(Integer.toString(PackList.size()));
                }
            } catch (Exception e) {
                headHolder.numChild.setText(Integer.toString(PackList.size()));
            }
        }

        return rowViewHead;

    }

    class HeaderViewHolder {

        TextView headerTitle;

        TextView numChild;
    }
}
