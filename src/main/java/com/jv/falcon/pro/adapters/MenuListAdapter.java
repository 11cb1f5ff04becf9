/*
 * Supplies the rows of a small action menu from the more_actions_array string array, each row
 * showing the action's text with an icon on the left. getView reuses recycled rows through
 * ViewHolder tags, sets the font, a size four points above the widget text size and a dark
 * background once per new row, then chooses the icon by comparing the position with IntentUtils
 * action constants. getCount, getItem and getItemId all derive from the array position.
 */
package com.jv.falcon.pro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.Utils;

public class MenuListAdapter extends BaseAdapter {

	/**
	 * Holder of the row most recently built or reused in getView.
	 */
	ViewHolder holder;

	Context mContext;
	String[] items = new String[0];
	Drawable icon;

	public MenuListAdapter(Context context) {
		mContext = context;
		items = mContext.getResources().getStringArray(R.array.more_actions_array);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_menu_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.row_title);
			holder.title.setTypeface(Utils.Typefaces.get(mContext,
					"Roboto-Light.ttf"));
			holder.title.setTextSize(SettingsActivity.getWidgetTextSize(mContext)+4);
			holder.title.setBackgroundColor(mContext.getResources().getColor(R.color.falcon_dark_grey));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int iconId = 0;

		// The position doubles as the action code, so the array order must line up with the
		// IntentUtils constants; positions matching none of them fall back to the cancel icon.
		switch (position) {
		case IntentUtils.DELETE_TWEET:
			iconId = R.drawable.cancel;
			break;
		case IntentUtils.MUTE:
			iconId = R.drawable.mute;
			break;
		case IntentUtils.BLOCK_USER:
			iconId = R.drawable.block;
			break;
		case IntentUtils.REPORT_USER:
			iconId = R.drawable.report;
			break;
		case IntentUtils.OPEN_LINK:
			iconId = R.drawable.web;
			break;
		default:
			iconId = R.drawable.cancel;
			break;
		}

		icon = mContext.getResources().getDrawable(iconId);

		holder.title.setText(items[position]);
		holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		return convertView;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, as the array has no other key.
		return position;
	}

	class ViewHolder {
		TextView title;
	}
}
