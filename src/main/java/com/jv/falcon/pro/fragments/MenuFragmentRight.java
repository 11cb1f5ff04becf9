/*
 * Builds the right-hand menu panel with four titled sections: saved lists, saved searches, global
 * trends and local trends. Each section's rows come from a "%%"-separated string stored in the
 * private "prefs" SharedPreferences. onCreateView inflates the layout, styles each section header
 * and then fills each section through its init method. The init methods can be called again later
 * to rebuild a section from the current preferences. Taps on rows go to the host activity through
 * OnMenuRightSelectedListener, which onAttach captures, and a long press on a saved search passes
 * it to IntentUtils.deleteSearch.
 */
package com.jv.falcon.pro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.Utils;

public class MenuFragmentRight extends SherlockFragment {

	TextView user;
	TextView userFullName;
	ImageView pp;
	ImageLoader imageLoader;
	private View globalLayout;
	private SharedPreferences settings;
	private LayoutInflater mInflater;

	// Activity to Fragment handler
	private OnMenuRightSelectedListener mCallback = null;

	// Container Activity must implement this interface
	public interface OnMenuRightSelectedListener {
		/**
		 * section is one of the SECTION_ constants and list is the row's text. idlist carries the
		 * parsed list id for saved lists and 0 for trends and searches.
		 */
		public void onMenuRightSelected(int section, String list, int idlist);
	}

	/**
	 * These values are passed as the section argument so the host can tell which kind of row was
	 * tapped.
	 */
	public static final int SECTION_INTERACTIONS = 70;
	public static final int SECTION_LIST = 71;
	public static final int SECTION_TRENDS = 72;
	public static final int SECTION_SEARCH = 73;

	public final String[] menuList = {};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is inflated without a parent because the framework attaches the returned view
		// itself. It is kept in globalLayout because every init method looks up its container in
		// it, so those methods must not run before this line.
		globalLayout = inflater.inflate(R.layout.app_frag_menu_right, null);
		// All four sections read their saved_ keys from this one preferences file.
		settings = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		imageLoader=ImageLoader.getInstance(getSherlockActivity());
		mInflater = LayoutInflater.from(getSherlockActivity());

		((TextView) globalLayout.findViewById(R.id.MenuRightSection_list))
				.setText("Your Lists");
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_list))
				.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
						"Roboto-Light.ttf"));
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_list))
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(
								R.drawable.tweets), null);

		initLists();

		((TextView) globalLayout.findViewById(R.id.MenuRightSection_search))
				.setText("Saved Searches");
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_search))
				.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
						"Roboto-Light.ttf"));
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_search))
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(
								R.drawable.search), null);

		initSearches();
		
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_trends))
				.setText("World Trends");
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_trends))
				.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
						"Roboto-Light.ttf"));
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_trends))
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(
								R.drawable.web), null);
		
		initTrends();
		
		
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_trends_local))
				.setText("Local Trends");
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_trends_local))
				.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
						"Roboto-Light.ttf"));
		((TextView) globalLayout.findViewById(R.id.MenuRightSection_trends_local))
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(
								R.drawable.location), null);
		
		initTrendsLocal();

		return globalLayout;
	}

	/**
	 * Rebuilds the saved lists section from two parallel strings, saved_lists for names and
	 * saved_listsIds for numeric ids. Clearing the container first lets repeated calls replace the
	 * rows instead of appending duplicates.
	 */
	public void initLists() {
		LinearLayout mainLayout = (LinearLayout) globalLayout
				.findViewById(R.id.MenuRightlist_list);
		mainLayout.removeAllViews();
		
		// Splitting an empty string yields one empty element rather than an empty array, so a
		// missing key becomes {""}, which the length-1 check below catches. For example,
		// "Work%%Friends" gives {"Work","Friends"}.
		String[] listes = settings.getString("saved_lists", "")
				.split("%%");
		
		String[] listesIds = settings.getString("saved_listsIds",
				"").split("%%");
		if(listes == null || listes.length == 0
				|| (listes.length == 1 && listes[0].length() == 0) || listesIds == null || listesIds.length == 0)
		{
			TextView i = (TextView) mInflater.inflate(
					R.layout.app_menu_row_right, null);
			i.setText("No lists found");
			i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
					"Roboto-Thin.ttf"));
			// The empty listener still makes the placeholder clickable, so a tap is consumed and
			// nothing is sent to the host.
			i.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mainLayout.addView(i);
		}
		else
		{
			// Names and ids are paired by position, and the loop stops at the shorter array. For
			// example, names "A%%B%%C" with ids "5%%9" show only A (id 5) and B (id 9).
			for (int x = 0; x < listes.length && x<listesIds.length; x++) {
				try {
					
					final String listName = listes[x];
					// A non-numeric id throws NumberFormatException, which the catch below handles
					// by skipping just this row while the later rows still appear.
					final int listId = Integer.valueOf(listesIds[x]);
					TextView i = (TextView) mInflater.inflate(
							R.layout.app_menu_row_right, null);
					i.setText(listName);
					i.setTypeface(Utils.Typefaces.get(
							this.getSherlockActivity(), "Roboto-Thin.ttf"));
	
					i.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// mCallback is set in onAttach. The row sends its own captured name
							// and id so the host knows which list was picked.
							mCallback.onMenuRightSelected(SECTION_LIST, listName, listId);
	
						}
					});
	
					mainLayout.addView(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the global trends section from saved_global_trends. There is no id string and no
	 * parsing, so each split element becomes a row, including an empty element between two
	 * adjacent separators.
	 */
	public void initTrends() {
		String tmpText = settings.getString("saved_global_trends", "");
		String[] tmpArray = tmpText.split("%%");
		LinearLayout mainLayout = (LinearLayout) globalLayout
				.findViewById(R.id.MenuRightlist_trends);
		mainLayout.removeAllViews();
		if(tmpArray == null || tmpArray.length == 0
				|| (tmpArray.length == 1 && tmpArray[0].length() == 0))
		{
			TextView i = (TextView) mInflater.inflate(
					R.layout.app_menu_row_right, null);
			i.setText("No Global Trends found");
			i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
					"Roboto-Thin.ttf"));
			i.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mainLayout.addView(i);
		}else
		for (int x = 0; x < tmpArray.length; x++) {
			
			final String trendName = tmpArray[x];
			TextView i = (TextView) mInflater.inflate(
					R.layout.app_menu_row_right, null);
			i.setText(trendName);
			i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
					"Roboto-Thin.ttf"));

			i.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trends have no id, so 0 is passed as idlist.
					mCallback.onMenuRightSelected(SECTION_TRENDS,
							trendName, 0);
				}
			});

			mainLayout.addView(i);
		}
	}
	
	/**
	 * Works like initTrends but reads saved_local_trends into its own container. Its rows also
	 * report SECTION_TRENDS, so the host receives global and local trends in the same way.
	 */
	public void initTrendsLocal() {
		String tmpText = settings.getString("saved_local_trends", "");
		String[] tmpArray = tmpText.split("%%");
		LinearLayout mainLayout = (LinearLayout) globalLayout
				.findViewById(R.id.MenuRightlist_trends_local);
		mainLayout.removeAllViews();
		if(tmpArray == null || tmpArray.length == 0
				|| (tmpArray.length == 1 && tmpArray[0].length() == 0))
		{
			TextView i = (TextView) mInflater.inflate(
					R.layout.app_menu_row_right, null);
			i.setText("No location found");
			i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
					"Roboto-Thin.ttf"));
			i.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mainLayout.addView(i);
		}else
		for (int x = 0; x < tmpArray.length; x++) {
			
			final String trendName = tmpArray[x];
			TextView i = (TextView) mInflater.inflate(
					R.layout.app_menu_row_right, null);
			i.setText(trendName);
			i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
					"Roboto-Thin.ttf"));

			i.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onMenuRightSelected(SECTION_TRENDS,
							trendName, 0);
				}
			});

			mainLayout.addView(i);
		}
	}

	/**
	 * Rebuilds the saved searches section from the names under saved_searchces and the ids under
	 * saved_searchesIds, pairing them by position as initLists does.
	 */
	public void initSearches() {
		String[] searches = settings.getString("saved_searchces", "")
				.split("%%");
		String[] searchesId = settings
				.getString("saved_searchesIds", "").split("%%");
		LinearLayout mainLayout = (LinearLayout) globalLayout
				.findViewById(R.id.MenuRightlist_search);
		mainLayout.removeAllViews();
		// Unlike initLists, an empty id string also triggers the placeholder, so stored names
		// without ids show only "No Searches found".
		if(searches == null || searches.length == 0
				|| (searches.length == 1 && searches[0].length() == 0) || searchesId == null || searchesId.length == 0
				|| (searchesId.length == 1 && searchesId[0].length() == 0))
		{
			TextView i = (TextView) mInflater.inflate(
					R.layout.app_menu_row_right, null);
			i.setText("No Searches found");
			i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
					"Roboto-Thin.ttf"));
			i.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mainLayout.addView(i);
		}else
		for (int x = 0; x < searches.length && x<searchesId.length; x++) {
			try {
				final String search = searches[x];
				final int searchId = Integer.valueOf(searchesId[x]);
	
				TextView i = (TextView) mInflater.inflate(
						R.layout.app_menu_row_right, null);
				i.setText(search);
				i.setTypeface(Utils.Typefaces.get(this.getSherlockActivity(),
						"Roboto-Thin.ttf"));
	
				i.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap sends 0 as idlist, and the parsed searchId is used only by the
						// long-press delete.
						mCallback.onMenuRightSelected(SECTION_SEARCH,
								search, 0);
					}
				});
				i.setOnLongClickListener(new OnLongClickListener() {
	
					@Override
					public boolean onLongClick(View v) {
						IntentUtils.deleteSearch(getSherlockActivity(), search,
								searchId);
						// Returning true consumes the long press, so the same gesture does not
						// also fire the click listener.
						return true;
	
					}
				});
	
				mainLayout.addView(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The callback is captured at attach time, before onCreateView builds any rows, so row
			// listeners have a host to call. A host without the interface fails here with a
			// descriptive ClassCastException instead of at the first tap.
			this.mCallback = (OnMenuRightSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMenuSelectedListener");
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

}
