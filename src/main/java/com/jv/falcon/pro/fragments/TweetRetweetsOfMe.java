/*
 * Shows a pull-to-refresh list of the signed-in account's tweets that others retweeted, and on
 * long press expands a row to list the accounts that retweeted it. ContentTask fetches statuses
 * through the shared twitter client in the background and hands them to RetweetsAdapter on the UI
 * thread. lastID and maxID record the first and last ids of the loaded page so later requests can
 * page relative to them. A long press builds a quick view that WhoRetweetedTask fills once the
 * retweeters arrive, and EndlessScrollListener closes that view when its row scrolls away.
 */
package com.jv.falcon.pro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.adapters.ConversationListAdapter;
import com.jv.falcon.pro.adapters.RetweetsAdapter;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.PullToRefreshListFragment;
import com.jv.falcon.pro.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Serves as its own refresh listener and as the adapter's callback target, so taps and long
 * presses on RetweetsAdapter rows come back into this fragment.
 */
public class TweetRetweetsOfMe extends PullToRefreshListFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, ConversationListAdapter.ConversationCallbacks {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	private int mActivatedPosition = ListView.INVALID_POSITION;

	// Twitter obj
	public TwitterFactory tf;
	public ConfigurationBuilder cb;
	/**
	 * Shared by ContentTask and WhoRetweetedTask; it stays null until DataLoader builds it in
	 * onViewCreated (when online) or lazily in onRefresh.
	 */
	public Twitter twitter;

	public static final String ARG_USER_LIST_ID = "userListId";
	public static final String ARG_USER_LIST_NAME = "userListName";

	private static final String TAG = "TweetSearch";
	private static final boolean DEBUG = true;
	private RetweetsAdapter mAdapter;
	/**
	 * Each refresh creates a new task instead of reusing this one, since an AsyncTask can be
	 * executed only once.
	 */
	private ContentTask mTask;
	private int currentPage = 1;
	/**
	 * lastID is the since-id for newer loads and maxID the max-id for older pages; both stay 0
	 * until a first load returns data.
	 */
	private long maxID, lastID;
	private long lastFavId;
	private static final int LOAD_OLDER_TWEETS = 1;
	private static final int LOAD_NEWER_TWEETS = 2;
	private ImageLoader imageLoader;
	private View quickActionView;
	private RelativeLayout lastLongClickedView;
	/**
	 * -1 means no quick view is open; otherwise it is the adapter position of the row holding
	 * quickActionView.
	 */
	private int lastPositionLongClicked = -1;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		imageLoader = ImageLoader.getInstance(getSherlockActivity());
		// Builds a centered text title to replace the action bar title; tapping it jumps the list
		// back to the first row.
		TextView navLayout = new TextView(getSherlockActivity());
		navLayout.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));
		navLayout.setTextSize(24);
		navLayout.setSingleLine(true);
		navLayout.setTextColor(getResources().getColor(R.color.grey));
		navLayout.setText("Retweets");
		navLayout.setGravity(Gravity.CENTER);
		navLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		navLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure here, such as the list not existing yet, is printed rather than
				// thrown.
				try {
					getListView().setSelection(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		getSherlockActivity().getSupportActionBar().setTitle("");
		getSherlockActivity().getSupportActionBar().setCustomView(navLayout,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setLogo(R.drawable.retweet);
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO,
				ActionBar.DISPLAY_USE_LOGO);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setEmptyView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.empty_list_view, null));
		// Starts with no data; ContentTask supplies the first page through setData.
		mAdapter = new RetweetsAdapter(getSherlockActivity(), null, this);
		setListAdapter(mAdapter);
		// Spacing is 4dp converted to pixels: at density 2.0 the divider is 8px and the side
		// padding 16px.
		int cardSpacing = (int) (4 * getResources().getDisplayMetrics().density);
		int cardMarginSpacing = 2 * cardSpacing;
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setAddStatesFromChildren(true);
		getListView().setDivider(null);
		getListView().setDividerHeight(cardSpacing);
		getListView().setPadding(cardMarginSpacing, cardSpacing, cardMarginSpacing, cardSpacing);
		getListView().setDrawingCacheEnabled(true);
		getListView().setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		getListView().setCacheColorHint(getResources().getColor(R.color.falcon_dark_grey));
		getListView().setOnScrollListener(new EndlessScrollListener());
		getPullToRefreshListView().setOnRefreshListener(this);
		// The client is built only when online; offline, the list stays empty until a pull to
		// refresh succeeds.
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			mTask = new ContentTask(true, LOAD_NEWER_TWEETS);
			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this
			// load run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTask.execute();
			}
		} else {
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (Utils.isConnectedToInternet(getSherlockActivity())) {
			// Closes any open quick view first, since a full reload replaces the adapter data
			// under it.
			hideQuickTweetView();
			// Covers a fragment that started offline and never built the client.
			if (twitter == null)
				twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			// A refresh reloads the first page with firstLoad set, replacing the list rather than
			// appending.
			mTask = new ContentTask(true, LOAD_NEWER_TWEETS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTask.execute();
			}
		} else {
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
			// Stops the pull indicator here because no task will run to do it.
			getPullToRefreshListView().onRefreshComplete();
		}
	}

	@Override
	public void onItemSelected(long tweetID, int tweetContentIndex) {
	}

	@Override
	public void onProfilePictureSelected(String userScreenName) {
		// Profiles open only when the host is TweetListActivity; elsewhere the tap is ignored.
		if (getSherlockActivity() instanceof TweetListActivity) {
			((TweetListActivity) getSherlockActivity()).openProfile(userScreenName);
		}
	}

	@Override
	public boolean onItemLongPressed(long tweetID, View view, int position, int tweetContentIndex) {
		try {
			// A second long press on the row already showing the quick view is consumed without
			// rebuilding it.
			if (lastPositionLongClicked == position) {
				return true;
			}
			hideQuickTweetView();
			// Detaches the previous quick view from the previously long-pressed row before a new
			// one is made.
			if (lastLongClickedView != null) {
				lastLongClickedView.removeView(quickActionView);
			}
			// initQuickView returns the view as GONE, so a freshly built view takes this branch;
			// it is attached under the row's listElement and shown while its retweeter rows still
			// load.
			quickActionView = initQuickView(tweetID);
			if (quickActionView.getVisibility() == View.GONE) {
				((RelativeLayout) view.findViewById(R.id.listElement)).addView(quickActionView);
				quickActionView.setVisibility(View.VISIBLE);
				lastLongClickedView = (RelativeLayout) view;
				lastPositionLongClicked = position;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false leaves the long press unconsumed when anything above throws.
		return false;
	}

	/**
	 * Returns at once; WhoRetweetedTask receives the returned view as its container and adds the
	 * retweeter rows to it later.
	 */
	public View initQuickView(long tweetId) {
		View ll = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.retweet_empty, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, R.id.tweetContainer);
		// Margins and padding here are raw pixels, not scaled by density.
		lp.setMargins(0, 8, 0, 0);
		ll.setLayoutParams(lp);
		ll.setPadding(8, 8, 8, 8);
		ll.setVisibility(View.GONE);
		// Uses execute(), so on Honeycomb and later it waits behind other tasks on the serial
		// executor.
		WhoRetweetedTask task = new WhoRetweetedTask(ll);
		task.execute(tweetId);
		return ll;
	}

	private void hideQuickTweetView() {
		try {
			if (quickActionView != null) {
				// Resetting the position lets the same row be long pressed again to reopen the
				// view.
				lastPositionLongClicked = -1;
				quickActionView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class WhoRetweetedTask extends AsyncTask<Long, Integer, Boolean> {
		private List<twitter4j.Status> retweets;
		/**
		 * Set only for error code 88, so onPostExecute can tell a rate limit apart from other
		 * failures.
		 */
		private boolean rateLimitReached = false;
		/**
		 * The quick view from initQuickView; it is cast to LinearLayout when rows are added.
		 */
		private View container;

		public WhoRetweetedTask(View v) {
			container = v;
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			try {
				// Fetches retweets of the given tweet id; the user of each returned status is a
				// retweeter.
				retweets = twitter.getRetweets(params[0]);
				return true;
			} catch (TwitterException e) {
				// 88: rate limit exceeded
				if (e.getErrorCode() == 88) {
					rateLimitReached = true;
				}
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			try {
				if (result) {
					// The spinner is hidden on success even when no retweets come back, leaving
					// the quick view without rows.
					container.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					if (retweets != null && retweets.size() > 0) {
						for (final twitter4j.Status status : retweets) {
							long pubdate = status.getCreatedAt().getTime();

							String date;
							// Dates follow the user's setting: absolute short text, or the time
							// elapsed since pubdate.
							if (SettingsActivity.getAbsoluteDateFormatPref(getSherlockActivity())) {
								date = Utils.dateToStringShortText(getSherlockActivity(), pubdate);
							} else {
								date = Utils.timeElaplsedText(pubdate);
							}
							View rowView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.retweet_row, null);
							// Dropping the alpha turns an #aarrggbb resource string such as
							// #ffaabbcc into #aabbcc, the form the HTML font tag below takes.
							String whiteColor = getSherlockActivity().getResources().getString(R.color.holo_white)
									.replace("#ff", "#");
							String blueColor = getSherlockActivity().getResources().getString(R.color.icsblue)
									.replace("#ff", "#");
							String textColor = getSherlockActivity().getResources()
									.getString(R.color.indicatorColor).replace("#ff", "#");

							int textSize = SettingsActivity.getWidgetTextSize(getSherlockActivity());

							int minSize = 11;
							int maxSize = 13;
							// The subtitle is two points smaller than the title, clamped to 11 to
							// 13: size 16 gives 13, 14 gives 12, and 12 gives 11.
							int secondarySize = textSize - 2;
							if (secondarySize > maxSize)
								secondarySize = maxSize;
							else if (secondarySize < minSize)
								secondarySize = minSize;

							((TextView) rowView.findViewById(R.id.row_title)).setTextSize(textSize);
							((TextView) rowView.findViewById(R.id.row_subtitle)).setTextSize(secondarySize);

							((TextView) rowView.findViewById(R.id.row_title)).setText(Html.fromHtml("<font color=\""
									+ textColor + "\">@" + status.getUser().getScreenName() + "</font> retweeted"));
							((TextView) rowView.findViewById(R.id.row_subtitle)).setText(date);
							((TextView) rowView.findViewById(R.id.row_title)).setTypeface(Utils.Typefaces.get(
									getSherlockActivity(), "Roboto-Light.ttf"));
							((TextView) rowView.findViewById(R.id.row_subtitle)).setTypeface(Utils.Typefaces.get(
									getSherlockActivity(), "Roboto-Light.ttf"));
							ImageView iv = (ImageView) rowView.findViewById(R.id.row_icon);

							// Uses the cached thumbnail named thumb_ plus the screen name when it
							// exists, else loads the bigger profile image URL; logo_rond is passed
							// as the placeholder drawable.
							File imgFile = new File(ImageManager.getFilePath(getSherlockActivity()) + "/thumb_"
									+ status.getUser().getScreenName());
							if (imgFile.exists()) {
								imageLoader.loadBitmapFromFileCache(iv, imgFile.getAbsolutePath(), 0, 0,
										R.drawable.logo_rond, null);
							} else {
								String profilePicUrl = status.getUser().getBiggerProfileImageURL();
								imageLoader.loadBitmapFromURL(iv, profilePicUrl, 0, 0, R.drawable.logo_rond, null);
							}

							// Tapping a retweeter row opens that user's profile.
							rowView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									onProfilePictureSelected(status.getUser().getScreenName());
								}
							});
							// The inner catch keeps one failed row from dropping the remaining ones.
							try {
								((LinearLayout) container).addView(rowView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Other failures leave the container and its progress bar as they are.
					if (rateLimitReached) {
						container.setVisibility(View.GONE);
						Crouton.makeText(getSherlockActivity(), "Status Rate Limit reached. Blame Twitter.",
								Style.ALERT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ContentTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Written in the background and read in onPostExecute on the UI thread.
		 */
		private List<twitter4j.Status> retweets;
		private boolean firstLoad;
		private int mMode;
		/**
		 * Set when the API call throws, so the false result is reported as an error instead of an
		 * empty result.
		 */
		private boolean failed;

		public ContentTask(boolean firstLoad, int listmode) {
			this.firstLoad = firstLoad;
			mMode = listmode;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (firstLoad) {
				try {
					// Requests page 1 with up to 20 statuses.
					Paging paging = new Paging();
					paging.setCount(20);
					paging.setPage(1);
					retweets = twitter.getRetweetsOfMe(paging);
					if (retweets != null && retweets.size() > 0) {
						Log.e("Falcon", "userList size :: " + retweets.size());

						// lastID and maxID take this page's first and last status ids; later loads
						// page relative to them.
						lastID = retweets.get(0).getId();
						maxID = retweets.get(retweets.size() - 1).getId();
						return true;
					} else {
						// An empty page returns false with failed unset, so the user sees the
						// no-new-retweets message.
						return false;
					}
				} catch (TwitterException e) {
					e.printStackTrace();
					// Falls through to the final return false.
					failed = true;
				}
			} else {
				switch (mMode) {
				case LOAD_OLDER_TWEETS:
					try {
						// lastID above 0 shows a first load has returned data, so maxID is set
						// too.
						if (lastID > 0) {
							Paging paging = new Paging();
							paging.setCount(20);
							// Requests up to 20 statuses at or below maxID; maxID then moves to
							// the last id of this batch so the next call reaches further back.
							paging.setMaxId(maxID);
							retweets = twitter.getRetweetsOfMe(paging);

							if (retweets != null && retweets.size() > 0) {
								maxID = retweets.get(retweets.size() - 1).getId();
								Log.e("Falcon", " OLD userListResults :: " + retweets.size());
								return true;
							} else {
								return false;
							}

						}
					} catch (TwitterException e) {
						e.printStackTrace();
						failed = true;
					}
					break;

				case LOAD_NEWER_TWEETS:
					try {
						Log.e("Falcon", "lastID :: " + lastID);
						if (lastID > 0) {
							Paging paging = new Paging();
							// Asks only for statuses newer than lastID.
							paging.setSinceId(lastID);
							retweets = twitter.getRetweetsOfMe(paging);
						}
					} catch (TwitterException e) {
						e.printStackTrace();
						failed = true;
					}

					break;

				default:
					break;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (result) {
				if (firstLoad) {
					if (retweets != null && retweets.size() > 0) {
						// A first load replaces the adapter contents rather than appending.
						mAdapter.setData(retweets);
						mAdapter.notifyDataSetChanged();
					}

				} else {
					// append data
					if (retweets != null && retweets.size() > 0 && mAdapter != null) {
						switch (mMode) {
						case LOAD_NEWER_TWEETS:
							// The delayed selection below moves by the number of new items plus
							// header rows: 5 new items with one header selects position 6.
							mAdapter.setNewItems(retweets);
							final ListView lv = getListView();
							// Posting with a 10ms delay lets notifyDataSetChanged below take
							// effect before the selection is applied.
							getListView().postDelayed(new Runnable() {
								@Override
								public void run() {
									lv.setSelection(retweets.size() + getListView().getHeaderViewsCount());
									Crouton.makeText(getSherlockActivity(),
											retweets.size() + " new Tweet(s)", Style.INFO).show();
								}
							}, 10);
							break;

						default:
							break;
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			} else {
				try {
					// An empty first page and a TwitterException both end in false; failed tells
					// them apart.
					Crouton.makeText(getSherlockActivity(), failed ? "Error getting retweets" : "No new retweets", Style.ALERT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs on every outcome, so the pull-to-refresh indicator always stops.
			getPullToRefreshListView().onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Listens to list scrolling to close the long-press quick view.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 15;

		private int previousTotal = 0;
		private int lastPosition;

		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// previousTotal takes the visible count and lastPosition the items past one screen: 40
			// total with 8 visible gives 32.
			this.previousTotal = visibleItemCount;
			lastPosition = totalItemCount - this.previousTotal;
			// hide the quick view once the long-pressed row scrolls away
			if (lastPositionLongClicked > -1) {
				// With the quick view on row 5, it closes once the first visible row is 8 or
				// later, or 2 or earlier.
				if (Math.abs(firstVisibleItem - lastPositionLongClicked) > 2) {
					hideQuickTweetView();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}
}
