/*
 * Shows the signed-in user's favorited tweets in a pull-to-refresh list, loading them from Twitter
 * through twitter4j in pages of 30 on a background ContentTask. The first load, a pull-to-refresh
 * and the end of scrolling all start a ContentTask. A first load replaces the adapter's data. A
 * later load appends an older page picked by currentPage, which EndlessScrollListener advances as
 * the list grows. Before the first load, favourite ids queued in shared preferences are sent and
 * the queue is cleared. A long press adds a quick-action bar under one row, and the row and its
 * position are kept so that only one bar is open at a time.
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
import android.widget.AbsListView;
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
 * Acts as its own refresh listener and as the adapter's callback target, so row taps, avatar taps
 * and long presses all arrive here.
 */
public class TweetFavorites extends PullToRefreshListFragment implements PullToRefreshBase.OnRefreshListener<ListView>, ConversationListAdapter.ConversationCallbacks {
	private static final String TAG = TweetFavorites.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Created by DataLoader.initTwitterInstance from cb and tf, then used only by ContentTask on a
	 * background thread; it stays null if the fragment was first opened offline.
	 */
	public Twitter twitter;
	public TwitterFactory tf;
	public ConfigurationBuilder cb;
	private ConversationListAdapter mAdapter;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private int mActivatedPosition = ListView.INVALID_POSITION;

	private RelativeLayout lastLongClickedView;
	private View quickActionView;
	/**
	 * Holds the most recently started load; each new load replaces the reference without
	 * cancelling the previous task.
	 */
	private ContentTask mTask;

	/**
	 * One-based page number passed to Paging for older loads; the scroll listener raises it each
	 * time the list grows, and a successful first load sets it back to 1.
	 */
	private int currentPage = 1;
	/**
	 * Id of the first tweet in the most recent page fetched; an older-page load runs only while
	 * this is above zero.
	 */
	private long lastFavId;

	/**
	 * -1 means no row currently has the quick-action bar open.
	 */
	private int lastPositionLongClicked = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom title view
		final TextView navLayout = new TextView(getSherlockActivity());

		// Set up your ActionBar
		navLayout.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));
		// The title is drawn by this custom view, so the built-in title is blanked below to avoid
		// showing it twice.
		navLayout.setTextSize(24);
		navLayout.setTextColor(getResources().getColor(R.color.grey));
		navLayout.setText("Favorites");
		navLayout.setGravity(Gravity.CENTER);
		navLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		getSherlockActivity().getSupportActionBar().setTitle("");
		getSherlockActivity().getSupportActionBar().setCustomView(navLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setLogo(R.drawable.star_full);
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setEmptyView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.empty_list_view, null));

		// Init adapter
		mAdapter = new ConversationListAdapter(getSherlockActivity(), null, this);
		setListAdapter(mAdapter);
		// Paddings in pixels
		final int dp4 = (int) (4 * getResources().getDisplayMetrics().density);
		final int dp8 = dp4 * 2;
		// Init listview
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setAddStatesFromChildren(true);
		// Cosmetics
		getListView().setDivider(null);
		getListView().setDividerHeight(dp4);
		getListView().setPadding(dp8, 0, dp8, 0);
		getListView().setCacheColorHint(getResources().getColor(R.color.falcon_dark_grey));

		getListView().setDrawingCacheEnabled(true);
		getListView().setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

		// Add endless scrolling
		getListView().setOnScrollListener(new EndlessScrollListener());

		// Set pull to refresh listener
		getPullToRefreshListView().setOnRefreshListener(this);

		// When offline nothing is loaded and twitter stays null; onRefresh creates it later if a
		// connection appears.
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);

			// check if we have some queued favs
			SharedPreferences pref = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The queue is one semicolon-separated string, so an empty preference splits into a
			// single empty id, which the length check skips. A bad id's exception is swallowed,
			// and the queue is cleared below whatever the outcome.
			String[] queuedFavs = pref.getString("queuedFavIds", "").split(";");
			for (String id : queuedFavs) {
				if (id != null && id.length() > 0) {
					try {
						IntentUtils.setTweetAsFavourite(getSherlockActivity(), Long.valueOf(id), true);
					} catch (Exception e) {
						// silence is golden!
					}
				}
			}
			// reset queue
			pref.edit().putString("queuedFavIds", "").commit();

			mTask = new ContentTask(true);
			// From Honeycomb on, plain execute runs tasks one after another, so the thread pool is
			// used to let loads run in parallel.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTask.execute();
			}
		} else
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			// Covers a fragment that was created offline and never built its Twitter instance.
			if (twitter == null)
				twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			mTask = new ContentTask(true);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTask.execute();
			}
		} else {
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
			// Without this call the pull-to-refresh spinner would keep turning, because no task is
			// started that would end it.
			getPullToRefreshListView().onRefreshComplete();
		}

	}

	/**
	 * Runs one fetch. firstLoad picks page 1 with replace semantics, otherwise the page in
	 * currentPage is appended. failed records a TwitterException so onPostExecute can tell an
	 * error from an empty page.
	 */
	private class ContentTask extends AsyncTask<Void, Integer, Boolean> {
		private List<twitter4j.Status> favs;
		private boolean firstLoad;
		private boolean failed;

		public ContentTask(boolean firstLoad) {
			this.firstLoad = firstLoad;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			if (firstLoad) {
				// INITIAL LOADING
				try {
					// Paging(page, count) asks for 30 tweets of page 1, the newest favorites.
					favs = twitter.getFavorites(new Paging(1, 30));
					if (favs != null && favs.size() > 0) {
						lastFavId = favs.get(0).getId();
						return true;
					} else
						return false;
				} catch (TwitterException e) {
					e.printStackTrace();
					failed = true;
				}
			} else {
				// LOAD OLD DATA
				try {
					Log.e("Falcon", "lastFavId :: " + lastFavId);
					// Before the scroll listener has counted a first page, currentPage is still 1,
					// and with no earlier fetch lastFavId is 0; either way nothing is fetched and
					// false is returned with failed left unset.
					if (lastFavId > 0 && currentPage > 1) {
						favs = twitter.getFavorites(new Paging(currentPage, 30));
						if (favs != null && favs.size() > 0) {
							lastFavId = favs.get(0).getId();
							return true;
						} else
							return false;
					}
				} catch (TwitterException e) {
					e.printStackTrace();
					failed = true;
				}
			}

			// A TwitterException also ends here, with failed set so onPostExecute says so.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result from an older-page load that did not fail (an empty or skipped page)
			// shows nothing; only first loads and errors reach the message below.
			if (result) {
				if (firstLoad) {
					if (favs != null && favs.size() > 0) {
						try {
							mAdapter.setData(favs);
							mAdapter.notifyDataSetChanged();
							// Page 1 replaces the list, so paging starts again from it.
							currentPage = 1;
							// A fresh listener resets previousTotal to 0. Otherwise, after
							// scrolling to 90 items, a refresh down to 30 would never exceed 90
							// and paging would stop.
							getListView().setOnScrollListener(new EndlessScrollListener());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (favs != null && favs.size() > 0 && mAdapter != null) {
						mAdapter.setOldItems(favs);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (firstLoad || failed)
				try {
					// failed wins over empty: an exception gives the error text, and an empty
					// first page gives the no-favorites text.
					Crouton.makeText(getSherlockActivity(), failed ? "Error getting favorites" : "You have no favorites tweets", Style.ALERT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			// Called after every load, scroll-triggered ones included, so any running refresh
			// indicator is stopped.
			getPullToRefreshListView().onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemSelected(long id, int position) {
		// Opening a tweet or profile needs TweetListActivity; inside any other host activity these
		// taps do nothing.
		if (getSherlockActivity() instanceof TweetListActivity)
			((TweetListActivity) getSherlockActivity()).openTweet(id);
	}

	@Override
	public void onProfilePictureSelected(String name) {
		if (getSherlockActivity() instanceof TweetListActivity)
			((TweetListActivity) getSherlockActivity()).openProfile(name);
	}

	@Override
	public boolean onItemLongPressed(long id, View view, final int position,
			int viewType) {
		// A long press on the row that already shows the bar is consumed without rebuilding it.
		if (lastPositionLongClicked == position) {
			return true;
		} else {
			hideQuickTweetView();
			try {
				if (lastLongClickedView != null)
					lastLongClickedView.removeView(quickActionView);
				// initQuickView returns the bar hidden, so the check below holds for a freshly
				// inflated bar and it is then attached and shown.
				quickActionView = initQuickView(position);
				if (quickActionView.getVisibility() == View.GONE) {
					((RelativeLayout) view.findViewById(R.id.listElement))
							.addView(quickActionView);
					quickActionView.setVisibility(View.VISIBLE);
					lastLongClickedView = (RelativeLayout) view;
					// Recording the position lets a repeat press be ignored until
					// hideQuickTweetView resets it.
					lastPositionLongClicked = position;
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public View initQuickView(final int position) {
		final View view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.tweetquickaction, null);

		// add new layout params
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Anchors the bar under the row's media view inside the row's RelativeLayout.
		params.addRule(RelativeLayout.BELOW, R.id.tweetMediaContent);
		view.setLayoutParams(params);

		// reply
		// - create reply button
		((LinearLayout) view.findViewById(R.id.replyButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each handler reads the adapter at click time using the position captured when
				// the bar was built.
				IntentUtils.replyTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position), mAdapter.getTweetUserName(position));
			}
		});

		// retweet
		// - create retweet button
		((LinearLayout) view.findViewById(R.id.retweetButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IntentUtils.reTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position), mAdapter.getTweetUserName(position));
			}
		});

		// share
		// - create share button
		((LinearLayout) view.findViewById(R.id.shareButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IntentUtils.shareTweet(getSherlockActivity(), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});

		// favorite
		((ImageView) view.findViewById(R.id.favoriteImg)).setImageResource(R.drawable.star_full);

		// - create unfavorite button
		((LinearLayout) view.findViewById(R.id.favoriteButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ImageView) view.findViewById(R.id.favoriteImg)).setImageResource(R.drawable.star_empty);
				// The star switches to empty at once, before removeTweetAsFavourite runs, so the
				// icon changes whatever that call's outcome.
				IntentUtils.removeTweetAsFavourite(getSherlockActivity(), mAdapter.getTweetId(position));
			}
		});

		// more
		// - create more button
		((LinearLayout) view.findViewById(R.id.moreButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IntentUtils.createDialog(getSherlockActivity(), mAdapter.getTweetUserName(position), mAdapter.getTweetId(position), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});

		// Starts hidden; onItemLongPressed attaches it and makes it visible.
		view.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Pages the list by counting items. When the total grows past the last recorded total (and
	 * past visibleThreshold), the next page becomes due. When the user scrolls within
	 * visibleThreshold items of the end, that page is loaded.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		// how many items to load in advance before reaching ListView end
		private int visibleThreshold = 15;
		// item count when the last page was loaded
		private int previousTotal = 0;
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
				// Example: a first page of 30 items gives 30 > 0 and 30 > 15, so previousTotal
				// becomes 30 and currentPage becomes 2. An empty or short list of 15 or fewer
				// never gets there.
				if (totalItemCount > previousTotal && totalItemCount > visibleThreshold) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}

			// Example with 30 items and 8 visible: 22 <= firstVisibleItem + 15 holds once
			// firstVisibleItem reaches 7, which starts the load for currentPage.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				if (DEBUG)
					Log.d("Falcon", "## LIST HIT BOTTOM");
				if (DEBUG)
					Log.d("Falcon", "## LIST HIT BOTTOM currentPage = " + currentPage);

				mTask = new ContentTask(false);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mTask.execute();
				}

				// wait until the next page has been added before loading again
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Any scroll movement hides the quick view.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
				hideQuickTweetView();
			}
		}
	}

	/**
	 * Hides the bar but leaves it attached to its row. Resetting the position lets the same row be
	 * long-pressed again to show a new bar.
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
}
