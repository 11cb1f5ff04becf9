/*
 * Shows the statuses of one Twitter user list in a pull-to-refresh list, taking the list name and
 * id from the fragment arguments and showing the name as the action bar title. Each load runs in a
 * ContentTask: the first load fetches up to 50 statuses, pull-to-refresh fetches those newer than
 * lastID, and EndlessScrollListener fetches older ones below maxID as the user nears the bottom.
 * The task and the listener share lastID and maxID, which mark the newest and oldest status loaded
 * so far, plus mTask, the task started most recently. Long-pressing a row adds a bar of quick
 * actions under its media, and scrolling hides that bar. When scrolling stops, the id at the first
 * visible row is saved to preferences under a key built from the list name.
 */
package com.jv.falcon.pro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.adapters.ConversationListAdapter;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.PullToRefreshListFragment;
import com.jv.falcon.pro.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Hosts the list, answers pull-to-refresh, and receives row taps, avatar taps and long presses
 * from ConversationListAdapter.
 */
public class TweetUserList extends PullToRefreshListFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>,
		ConversationListAdapter.ConversationCallbacks {

	@SuppressWarnings("unused")
	public static final String ARG_USER_LIST_NAME = "userListName";
	@SuppressWarnings("unused")
	public static final String ARG_USER_LIST_ID = "userListId";

	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private static final boolean DEBUG = true;
	private static final String TAG = "TweetSearch";

	
	/**
	 * Built by DataLoader.initTwitterInstance from cb and tf; it stays null if the device was
	 * offline when the view was created, until a refresh builds it.
	 */
	public Twitter twitter;

	public ConfigurationBuilder cb;
	public TwitterFactory tf;

	private int mActivatedPosition = AdapterView.INVALID_POSITION;
	private SharedPreferences settings;

	/**
	 * Id of the newest status loaded; 0 means nothing has been loaded yet, and both onRefresh and
	 * the task test for that.
	 */
	private long lastID;
	/**
	 * Id of the oldest status loaded; older loads ask for ids up to maxID - 1 so this status is
	 * not fetched twice.
	 */
	private long maxID;

	private long lastFavId;

	private static final int LOAD_OLDER_TWEETS = 1;

	private static final int LOAD_NEWER_TWEETS = 2;

	/**
	 * Only counted and logged by the scroll listener; no request uses it.
	 */
	private int currentPage = 1;
	private ConversationListAdapter mAdapter;

	String userListExtraName = "";
	/**
	 * Sent as the list id in every request; -1 unless the arguments carry a list name.
	 */
	int userListExtraId = -1;

	/**
	 * -1 means no row currently shows the quick action bar.
	 */
	private int lastPositionLongClicked = -1;
	private View quickActionView;
	private RelativeLayout lastLongClickedView;

	/**
	 * Only this most recent task is cancelled in onDestroyView.
	 */
	private ContentTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSherlockActivity()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// The id is read only when a name is present, and a missing id reads as 0; a null name
		// becomes "" so the later emptiness checks hold.
		if (getArguments() != null && getArguments().containsKey(ARG_USER_LIST_NAME)) {
			userListExtraName = getArguments().getString(ARG_USER_LIST_NAME);
			userListExtraId = getArguments().getInt(ARG_USER_LIST_ID);
			if(userListExtraName == null)
				userListExtraName = "";
		}

		// The title view doubles as a scroll-to-top button; any exception from the scroll is
		// printed and ignored.
		TextView t = new TextView(getSherlockActivity());
		t.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));
		t.setTextSize(24.0f);
		t.setSingleLine(true);
		t.setTextColor(getResources().getColor(R.color.grey));
		t.setText(userListExtraName);
		t.setGravity(Gravity.CENTER);
		t.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		t.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					getListView().setSelection(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The empty title keeps the default text from showing beside the custom view.
		getSherlockActivity().getSupportActionBar().setTitle("");
		getSherlockActivity().getSupportActionBar().setCustomView( t, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSherlockActivity().getSupportActionBar().setLogo(R.drawable.tweets);
        // With the logo flag also given as the mask, only that flag changes and the other display
        // options keep their values.
        getSherlockActivity().getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View emptyView = LayoutInflater
				.from(getSherlockActivity())
				.inflate(R.layout.empty_list_view, null);
		getListView().setEmptyView(emptyView);

		mAdapter = new ConversationListAdapter(getSherlockActivity(), null, this);
		setListAdapter(mAdapter);

		// Example: at density 2.0, PADDING is 8 px top, bottom and between rows, and the sides get
		// 16 px; the null divider leaves the gaps blank.
		float scale = getResources().getDisplayMetrics().density;
		int PADDING = (int) (4 * scale);
		int PADDING_PX = PADDING * 2;
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);			
		getListView().setAddStatesFromChildren(true);

		getListView().setDivider(null);
		getListView().setDividerHeight(PADDING);
		getListView().setPadding(PADDING_PX, PADDING, PADDING_PX, PADDING);

		getListView().setDrawingCacheEnabled(true);
		getListView().setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_LOW);
		getListView().setCacheColorHint(getResources().getColor(R.color.falcon_dark_grey));

		getListView().setOnScrollListener(new EndlessScrollListener());

		getPullToRefreshListView().setOnRefreshListener(this);

		// The first load runs only when online and a list name exists; otherwise an alert is shown
		// and the list stays empty until a refresh.
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			if(userListExtraName != null && !userListExtraName.equals("") && userListExtraName.length() > 0)
			{
				mTask = new ContentTask(true, LOAD_NEWER_TWEETS);
				// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
				// lets this load run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {userListExtraName});
				else
					mTask.execute(new String[] {userListExtraName});
			}
			else
				Crouton.makeText(getSherlockActivity(), "Error getting list",
						Style.ALERT).show();
		} else
			Crouton.makeText(getSherlockActivity(), "No internet connection",
					Style.ALERT).show();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			// Offline at onViewCreated, no client was made there
			if (twitter == null)
				twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			// Until a first load has brought tweets (lastID is 0), a refresh is that first load
			mTask = new ContentTask(lastID == 0, LOAD_NEWER_TWEETS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] {userListExtraName});
			else
				mTask.execute(new String[] {userListExtraName});
		} else
			Crouton.makeText(getSherlockActivity(), "No internet connection",
					Style.ALERT).show();
	}

	@Override
	public void onDestroyView() {
		// A load still running would reach the list view after it is gone
		if (mTask != null)
			mTask.cancel(true);
		super.onDestroyView();
	}

	/**
	 * Taps are ignored unless the host is a TweetListActivity; the same holds for avatar taps
	 * below.
	 */
	@Override
	public void onItemSelected(long id, int mode) {
		if (getSherlockActivity() instanceof TweetListActivity) {
			((TweetListActivity) getSherlockActivity()).openTweet(id);
		}
	}

	@Override
	public void onProfilePictureSelected(String profileId) {
		if (getSherlockActivity() instanceof TweetListActivity) {
			((TweetListActivity) getSherlockActivity()).openProfile(profileId);
		}
	}

	/**
	 * Returns true without change when the pressed row already shows the bar; otherwise the open
	 * bar is hidden and a new one is built for this position. Returns false only when building or
	 * attaching the bar throws.
	 */
	@Override
	public boolean onItemLongPressed(long id, View view, int position,
			int mode) {
		if (lastPositionLongClicked == position) {
			return true;
		} else {
			hideQuickTweetView();
			try {
				// The previous action view leaves the row that holds it before a new one is made
				if (lastLongClickedView != null) {
					lastLongClickedView.removeView(quickActionView);
				}
				quickActionView = initQuickView(position); 			
				// initQuickView returns the bar GONE, so this branch runs for every newly built
				// bar.
				if (quickActionView.getVisibility() == View.GONE) {
					// The bar goes into the row's listElement layout, and the row itself is kept
					// so the bar can be removed on the next long press.
					RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.listElement);
					parent.addView(quickActionView);
					quickActionView.setVisibility(View.VISIBLE);
					lastLongClickedView = (RelativeLayout) view;
					lastPositionLongClicked = position;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Builds a bar whose buttons act on the tweet at the given position; each listener reads the
	 * adapter when clicked, so it uses whatever the adapter holds at that position at that moment.
	 */
	public View initQuickView(final int position) {
		final View _view = LayoutInflater.from(getSherlockActivity()).inflate(
				R.layout.tweetquickaction, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The rule places the bar under the media block once it sits in a RelativeLayout holding
		// tweetMediaContent.
		params.addRule(RelativeLayout.BELOW, R.id.tweetMediaContent);
		_view.setLayoutParams(params);
		((LinearLayout) _view.findViewById(R.id.replyButton))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.replyTweet(
						getSherlockActivity(),
						mAdapter.getTweetText(position),
						mAdapter.getTweetId(position),
						mAdapter.getTweetUserName(position));
			}
		});
		((LinearLayout) _view.findViewById(R.id.retweetButton))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.reTweet(
						getSherlockActivity(),
						mAdapter.getTweetText(position),
						mAdapter.getTweetId(position),
						mAdapter.getTweetUserName(position));
			}
		});
		((LinearLayout) _view.findViewById(R.id.shareButton))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.shareTweet(
						getSherlockActivity(),
						mAdapter.getTweetImageUrl(position),
						mAdapter.getTweetText(position));
			}
		});
		((LinearLayout) _view.findViewById(R.id.favoriteButton))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ImageView) _view.findViewById(R.id.favoriteImg))
				.setImageResource(R.drawable.star_full);

				IntentUtils.setTweetAsFavourite(
						getSherlockActivity(),
						mAdapter.getTweetId(position),
						false);
			}
		});
		((LinearLayout) _view.findViewById(R.id.moreButton))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.createDialog(
						getSherlockActivity(),
						mAdapter.getTweetUserName(position),
						mAdapter.getTweetId(position),
						mAdapter.getTweetImageUrl(position),
						mAdapter.getTweetText(position));
			}
		});
		// Stays hidden until onItemLongPressed attaches and shows it.
		_view.setVisibility(View.GONE);
		return _view;
	}

	/**
	 * Resetting lastPositionLongClicked lets a later long press on the same row build a fresh bar;
	 * the hidden bar stays in its row until that next long press.
	 */
	private void hideQuickTweetView() {
		try {
			if (quickActionView != null
					&& quickActionView.getVisibility() != View.GONE) {
				lastPositionLongClicked = -1;
				quickActionView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * doInBackground runs on a worker thread, fetches statuses and updates lastID and maxID;
	 * onPostExecute runs on the UI thread and hands the results to the adapter.
	 */
	private class ContentTask extends AsyncTask<String, Integer, Boolean> {

		private List<twitter4j.Status> userListResults;
		private int mMode;
		private boolean firstLoad;
		private long savedId;

		public ContentTask(boolean firstLoad, int mode) {
			this.firstLoad = firstLoad;
			this.mMode = mode;
			savedId = 0;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (firstLoad) {
				try {
					Paging paging = new Paging();
					// savedId is 0 from the constructor, so the first load asks for page 1 with 50
					// statuses.
					if (savedId > 0) {
						paging.setSinceId(savedId);
					} else {
						paging.setCount(50);
						paging.setPage(1);
					}
					userListResults = twitter.getUserListStatuses(userListExtraId, paging);
					// A non-null empty result still returns true so no error is shown; lastID then
					// stays 0 and the next refresh is again a first load.
					if (userListResults != null) {
						if (userListResults != null && userListResults.size() > 0) {
							Log.e("Falcon", "userList size :: " + userListResults.size());
							// The results are taken as newest first, so index 0 gives lastID and
							// the last entry gives maxID.
							lastID = userListResults.get(0).getId();
							maxID = userListResults.get(
									userListResults.size() - 1).getId();
						}
						return true;
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			} else {
				switch (mMode) {
				case LOAD_OLDER_TWEETS:
					try {
						// Example: with maxID 1000, the request asks for up to 50 statuses with
						// ids up to 999.
						if (lastID > 0) {
							Paging p = new Paging();
							p.setCount(50);
							p.setMaxId(maxID - 1);
							userListResults = twitter.getUserListStatuses(userListExtraId, p);
							if (userListResults != null
									&& userListResults.size() > 0) {
								maxID = userListResults.get(
										userListResults.size() - 1).getId();
								Log.e("Falcon", " OLD userListResults :: " + userListResults.size());
								return true;
							}
						}
					} catch (TwitterException e) {
						e.printStackTrace();
					}
					break;
				case LOAD_NEWER_TWEETS:
					try {
						Log.e("Falcon", "lastID :: " + lastID);
						if (lastID > 0) {
							Paging p = new Paging();
							// Only statuses with ids above lastID come back, and the first of them
							// becomes the new lastID.
							p.setSinceId(lastID);
							userListResults = twitter.getUserListStatuses(userListExtraId, p);
							if (userListResults != null
									&& userListResults.size() > 0) {
								Log.e("Falcon", " NEW userListResults :: " + userListResults.size());
								lastID = userListResults.get(0).getId();
								return true;
							}
						}
					} catch (TwitterException e) {
						e.printStackTrace();
					}
					break;
				}
			}
			// Reached on an error, a null result, an empty incremental result, or when nothing was
			// loaded yet.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (firstLoad) {
					if (userListResults != null && userListResults.size() > 0) {
						// A first load replaces the adapter contents rather than adding to them.
						mAdapter.setData(userListResults);
						mAdapter.notifyDataSetChanged();
						if (savedId > 0) {
							final ListView lv = getListView();
							getListView().postDelayed(new Runnable() {
								public void run() {
									// Selecting size plus header count puts the previous top row
									// at the top, with the new rows above it; the short delay lets
									// the list lay out the new data first.
									lv.setSelection(userListResults.size()
											+ getListView().getHeaderViewsCount());
									Crouton.makeText(getSherlockActivity(),
											userListResults.size() + " new Tweet(s)",
											Style.INFO).show();
								}
							}, 10);
						}
					}
				} else {
					if (userListResults != null
							&& userListResults.size() > 0
							&& mAdapter != null) {
						switch (mMode) {
						case LOAD_OLDER_TWEETS:
							// Older statuses go to setOldItems and newer ones to setNewItems, and
							// notifyDataSetChanged below covers both.
							mAdapter.setOldItems(userListResults);
							break;
						case LOAD_NEWER_TWEETS:
							mAdapter.setNewItems(userListResults);
							final ListView lv = getListView();
							getListView().postDelayed(new Runnable() {
								public void run() {
									lv.setSelection(userListResults.size()
											+ getListView().getHeaderViewsCount());
									Crouton.makeText(getSherlockActivity(),
											userListResults.size() + " new Tweet(s)",
											Style.INFO).show();
								}
							}, 10);
							break;
						}
						mAdapter.notifyDataSetChanged();
					}
				}

			}
			else if (firstLoad)
				Crouton.makeText(getSherlockActivity(), "Error getting list", Style.ALERT).show();
			// Runs on success and failure alike so the refresh indicator always stops.
			getPullToRefreshListView().onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Starts an older load when fewer than visibleThreshold rows remain below the visible ones, at
	 * most one per growth of the item count.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 15;
		private int localPos;
		private int previousTotal = 0;
		/**
		 * Starting true blocks any load until the first items arrive and the count rises above 0.
		 */
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				// loading stays true until the item count grows, so an older load that adds
				// nothing blocks further ones until, for example, a refresh adds rows.
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			if (!loading
					&& totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
				Log.d("Falcon", "## LIST HIT BOTTOM");
				Log.d("Falcon", "## LIST HIT BOTTOM currentPage = "	+ currentPage);
				mTask = new ContentTask(false, LOAD_OLDER_TWEETS);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { userListExtraName });
				else
					mTask.execute(new String[] { userListExtraName });
				loading = true;
			}
			// Kept so the idle handler knows which row is at the top.
			this.localPos = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// commit() writes synchronously, so the save runs on its own thread; the key joins
				// a fixed prefix with the list name.
				Thread t = new Thread() {
					public void run() {
						settings.edit().putLong("last_list_read_id_" + userListExtraName,
								mAdapter.getTweetId(localPos)).commit();
					}
				};
				t.start();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Any touch scroll or fling hides an open quick action bar.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				hideQuickTweetView();
				break;
			}
		}
	}
}
