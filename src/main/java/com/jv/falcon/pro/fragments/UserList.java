/*
 * Shows the followers or followed users of the user name stored in preferences, in a
 * pull-to-refresh list loaded 20 at a time from the Twitter API. A first load or a pull fetches
 * one page of ids and looks up its first 20. After that, the scroll listener raises currentPage
 * and starts a ContentTask that looks up the next slice of 20, or fetches the next id page once
 * the current one is used up. The ids page, its cursor and currentPage are fields shared by the
 * background task and the listener. The mode, read from the arguments, picks both the endpoint and
 * the action bar label and logo.
 */
package com.jv.falcon.pro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.adapters.UserListAdapter;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.Constants;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.PullToRefreshListFragment;
import com.jv.falcon.pro.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Acts as its own pull-to-refresh listener and as the adapter's callback target for taps on rows.
 */
public class UserList extends PullToRefreshListFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, UserListAdapter.UserCallbacks {
	
	private static final String TAG = "UserList";
	private static final boolean DEBUG = true;
	
	/**
	 * The scroll listener increments this, and a new page of ids or a first load resets it to 1.
	 * ContentTask reads it to choose which 20-id slice of the current id page to look up.
	 */
	private int currentPage = 1;
	
	/**
	 * Argument key for the mode; its int value is compared with Constants.MENU_SHOW_FOLLOWERS and
	 * MENU_SHOW_FOLLOWING.
	 */
	public static final String USER_LIST_MODE = "userlistmode";
	
	private UserListAdapter mAdapter;

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	private int mActivatedPosition = ListView.INVALID_POSITION;
	
	private ContentTask mTask;
	
	private SharedPreferences prefs;
	
	private int userListMode = Constants.MENU_SHOW_FOLLOWERS;
	
	private long lastFavId;

	public TwitterFactory tf;
	public Twitter twitter;
	public ConfigurationBuilder cb;

	/**
	 * The most recently fetched page of ids; scroll loads slice it and read its next cursor, so a
	 * first load must have filled it before any scroll load runs.
	 */
	IDs ids;
	
	/**
	 * Twitter paging cursor: -1 asks for the first page, and 0 as a next cursor means there are no
	 * more pages.
	 */
	long cursor = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without the argument the mode stays followers.
		if (getArguments() != null && getArguments().containsKey(USER_LIST_MODE)) {
			userListMode = getArguments().getInt(USER_LIST_MODE);
		}
		
		prefs = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		TextView navLayout = new TextView(getSherlockActivity());
		navLayout.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));
		navLayout.setTextSize(24);
		navLayout.setTextColor(getResources().getColor(R.color.grey));
		navLayout.setGravity(Gravity.CENTER);
		navLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// 100 lists followers, 101 lists followed users
		if(Constants.MENU_SHOW_FOLLOWERS == userListMode) {
			navLayout.setText("Followers");
			getSherlockActivity().getSupportActionBar().setLogo(R.drawable.followers);
		}else if (Constants.MENU_SHOW_FOLLOWING == userListMode) {
			navLayout.setText("Following");
			getSherlockActivity().getSupportActionBar().setLogo(R.drawable.following);
		}
	    // The built-in title is blanked so only the centred custom label shows.
	    getSherlockActivity().getSupportActionBar().setTitle("");
	    getSherlockActivity().getSupportActionBar().setCustomView(navLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	    getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
	    // The mask limits the change to DISPLAY_USE_LOGO, switching it on so the mode's logo is
	    // drawn instead of the icon.
	    getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setEmptyView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.empty_list_view, null));
		mAdapter = new UserListAdapter(getSherlockActivity(), null, this);
		setListAdapter(mAdapter);
		
		// 4dp in pixels; at density 2.0 this is 8, giving 8px gaps between rows and 16px side
		// padding.
		final int pad = (int)(4 * getResources().getDisplayMetrics().density);
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setAddStatesFromChildren(true);
		getListView().setDivider(null);
		getListView().setDividerHeight(pad);
		getListView().setPadding(pad*2, 0, pad*2, 0);
		getListView().setCacheColorHint(getResources().getColor(R.color.falcon_dark_grey));
		getListView().setDrawingCacheEnabled(true);
		getListView().setDrawingCacheQuality(ListView.DRAWING_CACHE_QUALITY_AUTO);
		getListView().setOnScrollListener(new EndlessScrollListener());
		getPullToRefreshListView().setOnRefreshListener(this);
		
		// Offline, nothing is loaded and the list stays empty until a pull succeeds.
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			
			twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);    	
			
			// Send favourites that were queued while offline
			SharedPreferences prefs = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Queued ids are one semicolon-joined string; an empty string splits into one empty
			// element, which the length check skips.
			String[] queuedFavs = prefs.getString("queuedFavIds", "").split(";");
			for (String id : queuedFavs) {
				if (id != null && id.length() > 0) {
					// A bad id or a failed send is dropped, and the queue is emptied after the
					// loop either way.
					try {
						IntentUtils.setTweetAsFavourite(getSherlockActivity(), Long.valueOf(id), true);
					} catch (Exception e) {}
				}
			}
			prefs.edit().putString("queuedFavIds", "").commit();
			
			mTask = new ContentTask(true);
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor is named to let loads run in parallel.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mTask.execute(new Void[0]);
			}
			
		} else {
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			// The client is still null if the view was created while offline.
			if (twitter == null) {
				twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			}
			mTask = new ContentTask(true);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mTask.execute(new Void[0]);
			}
		} else {
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
		}
	}
	
	/**
	 * Loads one slice of up to 20 users off the main thread; a first load replaces the adapter's
	 * data, and any other load passes the slice to setOldItems.
	 */
	private class ContentTask extends AsyncTask<Void, Integer, Boolean> {

		private boolean firstLoad;
		private List<User> users;

		public ContentTask(boolean firstLoad) {
			super();
			this.firstLoad = firstLoad;
			
			users = new ArrayList<User>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (firstLoad) {
				try {	
					
					// A refresh starts from the first page, whatever page loading more reached
					cursor = -1;
					if (Constants.MENU_SHOW_FOLLOWERS == userListMode) {
						ids = twitter.getFollowersIDs(prefs.getString("user_name", ""), cursor);
					} else {
						ids = twitter.getFriendsIDs(prefs.getString("user_name", ""), cursor);
					}
					
					// Slots past the page's id count stay 0; with 50 ids only the first 20 are
					// copied.
					long[] idsArray = new long[20];
					for (int i = 0; i < 20 && i < ids.getIDs().length; i++) {
						idsArray[i] = ids.getIDs()[i];
					}
					
					// lookupUsers resolves the ids to full User objects in one request.
					users = twitter.lookupUsers(idsArray);
					if (users != null) {
						return true;
					} else {
						return false;
					}
				} catch (TwitterException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				try {
					
					// A non-zero cursor means another page of ids is available. It is fetched once
					// every 20-id slice of this page has been shown.
					cursor = ids.getNextCursor();
					// With 45 ids, currentPage 4 gives 60 >= 45, so the next id page is fetched;
					// currentPage 3 gives 40 < 45 and goes to the slice branch.
					if (cursor != 0 && (currentPage - 1) * 20 >= ids.getIDs().length) {
						
						if (DEBUG) Log.e("Falcon", "User cursor :: " + cursor);
						
						if (Constants.MENU_SHOW_FOLLOWERS == userListMode) {
							ids = twitter.getFollowersIDs(prefs.getString("user_name", ""), cursor);
						} else {
							ids = twitter.getFriendsIDs(prefs.getString("user_name", ""), cursor);
						}
						
						// The new id page starts again at its first slice.
						currentPage = 1;
						long[] idsArray = new long[20];
						for (int i = 0; i < 20 && i < ids.getIDs().length; i++) {
							idsArray[i] = ids.getIDs()[i];
						}
						
						users = twitter.lookupUsers(idsArray);
						if (users != null) {
							return true;
						} else {
							return false;
						}
						
					} else if (currentPage > 1 && (currentPage - 1) * 20 < ids.getIDs().length) {
						
						// The first load showed slice 0, so page 2 is slice 1 (ids 20 to 39).
						int position = 0;
						long[] idsArray = new long[20];
						// For currentPage 3 and 45 ids, i runs from 40 to 44 and the loop breaks
						// at 45, filling five slots.
						for (int i = (currentPage - 1) * 20; i < currentPage * 20; i++) {
							if (position < 20) {
								if (i < ids.getIDs().length) {
									idsArray[position] = ids.getIDs()[i];
									position++;
								} else {
									break;
								}
							}
						}
						
						users = twitter.lookupUsers(idsArray);
						if (users != null) {
							return true;
						} else {
							return false;
						}
						
					} else {
						// currentPage 1, or a used-up last page whose next cursor is 0, loads
						// nothing.
						return false;
					}
					
				} catch (TwitterException e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// On false the list is left as it is, but the refresh indicator is still stopped
			// below.
			if (result) {
				if (firstLoad) {
					if (users != null && users.size() > 0) {
						try {
							mAdapter.setData(users);
							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Only the first slice is shown now, so the slices and the scroll listener's
						// counts start over.
						currentPage = 1;
						// A fresh listener drops the old one's previousTotal and loading flag, so
						// counting restarts from the new row count.
						getPullToRefreshListView().getRefreshableView().setOnScrollListener(new EndlessScrollListener());
					}
				} else {
					// The adapter is checked because a scroll load can finish after the view state
					// has changed.
					if (users != null && users.size() > 0 && mAdapter != null) {
						mAdapter.setOldItems(users);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			// Runs for every result, so a pull never leaves the refresh indicator showing.
			getPullToRefreshListView().onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	
	@Override
	public void onProfilePictureSelected(String name) {
		// Profiles open only when the host is TweetListActivity; otherwise the tap does nothing.
		if (getSherlockActivity() instanceof TweetListActivity) {
			((TweetListActivity)getSherlockActivity()).openProfile(name);
		}
	}

	@Override
	public void onItemSelected(long id, int userListMode) {
	}

	
	/**
	 * Counts list growth to advance currentPage, and starts a scroll load when the last visible
	 * row comes within visibleThreshold rows of the end.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		
		private int visibleThreshold = 15;
		private int previousTotal = 0;
		/**
		 * Starts true so that the first growth past the threshold is counted as a finished load.
		 */
		private boolean loading = true;
		
		public EndlessScrollListener() {}
	    
	    public EndlessScrollListener(int visibleThreshold) {
	        this.visibleThreshold = visibleThreshold;
	    }
	    
	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    	if (loading) {
	            // A load counts as finished once the item count grows past both the last count and
	            // the threshold; 20 rows after a first load, with a threshold of 15, raise
	            // currentPage from 1 to 2.
	            if (totalItemCount > previousTotal && totalItemCount > visibleThreshold) {
	                loading = false;
	                previousTotal = totalItemCount;
	                currentPage++;
	            }
	        }
	    	// With 20 rows, 8 visible and a threshold of 15, the test is 12 <= first + 15, which
	    	// holds even at the top, so a load starts as soon as the first slice is counted.
	    	if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                if (DEBUG) Log.d("Falcon", "## LIST HIT BOTTOM");
                if (DEBUG) Log.d("Falcon", "## LIST HIT BOTTOM currentPage = " + currentPage);
                mTask = new ContentTask(false);				
			    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			    } else {
					mTask.execute(new Void[0]);
			    }
                // Set after starting, so no further load starts until the item count grows again.
                loading = true;
            }
        }
	    
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {}
	}
	
	
}
