/*
 * Builds the slide-out menu: a header with the signed-in user's name, picture and follower and
 * following counts, read from the "prefs" shared preferences, two buttons for following and
 * followers, and a list of sections. Every selection is reported to the host activity through
 * OnMenuSelectedListener, and onAttach requires the activity to implement it. The views are looked
 * up in onCreateView, and the list adapter is filled in onActivityCreated, which runs after it.
 * reloadData can be called again later to refresh the header from preferences.
 */
package com.jv.falcon.pro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.utils.Constants;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.Utils;

import java.io.File;

public class MenuFragment extends SherlockFragment implements AdapterView.OnItemClickListener 
{
	/**
	 * Set in onAttach to the host activity. List clicks use it without a null check, so they rely
	 * on onAttach having run.
	 */
	private OnMenuSelectedListener mCallback = null;
	private View globalLayout;
	TextView user;
	TextView userFullName;
	TextView followersCount;
	TextView followingCount;
	ImageView pp;
	private SharedPreferences settings;
	private ListView mainList;
	public static final String[] menuItems = { 
		 "Timeline",
		 "Mentions",
		 "Direct Messages",
		 "Favorites",
		 "Retweets",
		 "Search",
		 "Lists",
		 "Trends",
		 "Settings"
	 };
	
	/**
	 * Row adapter for the menu list. Each row layout is cast to a single TextView that shows a
	 * SampleItem's label with its icon on the left.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		private Context mContext;
		
		public SampleAdapter(Context context) {
			super(context, R.layout.app_menu_row);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. The font is set only when a row is first inflated, but text and
			// icon are set on every call because a reused row still shows its previous item.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.app_menu_row, null);
				((TextView) convertView).setTypeface(Utils.Typefaces.get(mContext, "Roboto-Thin.ttf"));
			}
			
			((TextView) convertView).setText(getItem(position).tag);	
			((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(
					MenuFragment.this.getResources().getDrawable(getItem(position).iconRes), null, null, null);
			return convertView;
		}

	}
	
	ImageLoader imageLoader;

	
	public final String[] menuList = {
	 };

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The header and list views are fields assigned here, so reloadData and onActivityCreated
		// depend on this method having run first.
		globalLayout = inflater.inflate(R.layout.app_frag_menu, null);
		mainList = (ListView) globalLayout.findViewById(R.id.mainMenulist);
		settings = getSherlockActivity().getSharedPreferences("prefs",Context.MODE_PRIVATE);
		imageLoader = ImageLoader.getInstance(getSherlockActivity());
		// The name, full name and picture views are looked up inside the topMenuSection view
		// rather than across the whole layout.
		user = (TextView) globalLayout.findViewById(R.id.topMenuSection).findViewById(R.id.row_title);
		userFullName = (TextView) globalLayout.findViewById(R.id.topMenuSection).findViewById(R.id.row_subtitle);
		pp = (ImageView) globalLayout.findViewById(R.id.topMenuSection).findViewById(R.id.row_icon);
		followersCount = (TextView) globalLayout.findViewById(R.id.followersCount);
		followingCount = (TextView) globalLayout.findViewById(R.id.followingCount);
		
		userFullName.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));
		user.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));
		followersCount.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Thin.ttf"));
		followingCount.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Thin.ttf"));
		
		((LinearLayout)globalLayout.findViewById(R.id.followingButtonLayout)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The following and followers buttons report MENU_SHOW_* constants with a null
				// view, while list clicks pass the row position and row view.
				if (mCallback != null) {
					mCallback.onMenuSelected(Constants.MENU_SHOW_FOLLOWING, null);
	            }
				
			}
		});
		
		((LinearLayout)globalLayout.findViewById(R.id.followersButtonLayout)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onMenuSelected(Constants.MENU_SHOW_FOLLOWERS, null);
	            }
				
			}
		});
		
		reloadData();
		return globalLayout;
	}

	/**
	 * Refreshes the header from preferences. Any exception, for example a NullPointerException
	 * when the views are not yet assigned, is printed, and the remaining steps are skipped.
	 */
	public void reloadData(){
		try{
			userFullName.setText(settings.getString("real_user_name", ""));
			user.setText("@" + settings.getString("user_name", ""));
			// A cached thumbnail named thumb_<user_name>, e.g. thumb_bob, in the image directory
			// is used when it exists; otherwise the picture is loaded from user_pic_url.
			File imgFile = new File(ImageManager.getFilePath(getSherlockActivity()) + "/thumb_" + settings.getString("user_name", ""));
    		if(imgFile.exists()){
    			 imageLoader.loadBitmapFromFileCache(pp, imgFile.getAbsolutePath(), 0, 0, R.drawable.logo_rond, null);
    		}else{
    			imageLoader.loadBitmapFromURL(pp, settings.getString("user_pic_url", ""), 0, 0, R.drawable.logo_rond, null);
    		}
    		// Counts that are not stored default to 0, which shows as "0 following".
    		followingCount.setText(String.valueOf(settings.getInt("following_count_pref", 0)) + " following");
    		followersCount.setText(String.valueOf(settings.getInt("follower_count_pref", 0)) + " followers");
    		
    		// Each reload sets a new listener in place of the old one. Tapping the picture opens
    		// the user's own profile and toggles the menu, but only when the host is
    		// TweetListActivity.
    		pp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(getSherlockActivity() instanceof TweetListActivity){
						((TweetListActivity)getSherlockActivity()).openProfile(settings.getString("user_name", ""));
						((TweetListActivity)getSherlockActivity()).toggle();
					}
					
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	// Container Activity must implement this interface
	public interface OnMenuSelectedListener {

		public void onMenuSelected(int position, View v);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// If the host does not implement the interface, the cast fails here at attach time
			// instead of on the first click.
			mCallback = (OnMenuSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMenuSelectedListener");
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order of these add calls sets the positions passed to onMenuSelected: 0 Timeline, 1
		// Mentions, 2 DM, 3 Retweets, 4 Favorites, 5 Search, 6 Settings. Reordering them changes
		// what each position means to the listener.
		SampleAdapter adapter = new SampleAdapter(getSherlockActivity());
		adapter.add(new SampleItem("Timeline", R.drawable.menu));
		adapter.add(new SampleItem("Mentions", R.drawable.mentions));
		adapter.add(new SampleItem("DM", R.drawable.dmsg));
		adapter.add(new SampleItem("Retweets", R.drawable.retweet));
		adapter.add(new SampleItem("Favorites", R.drawable.star_full));
		adapter.add(new SampleItem("Search", R.drawable.search));
		adapter.add(new SampleItem("Settings", R.drawable.settings));
		
		mainList.setAdapter(adapter);		
		mainList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The raw row position is forwarded, so the listener must read it according to the adapter
		// order set in onActivityCreated.
		mCallback.onMenuSelected(position, view);
	}
	
	/**
	 * Label and drawable resource for one menu row.
	 */
	private class SampleItem {
		public String tag;
		public int iconRes;
		
		public SampleItem(String tag, int iconRes) {
			this.tag = tag; 
			this.iconRes = iconRes;
		}
	}

}
