/*
 * Shows one Twitter user's profile (avatar, banner, description, counts, "Follows you" badge) with
 * that user's recent tweets in a list that loads more pages as it scrolls. Loading is chained:
 * onCreateView starts a profile DataTask, whose onPostExecute draws the header, sets up the
 * adapter and starts the first tweets DataTask. After that, EndlessScrollListener starts each
 * further page, sharing currentPage with DataTask. friendshipExists is filled in the background
 * and read by the options menu, which is rebuilt through invalidateOptionsMenu. Follow, unfollow
 * and add-to-list run on plain threads and post their confirmations back to the UI thread through
 * mHandler.
 */
package com.jv.falcon.pro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetProfileActivity;
import com.jv.falcon.pro.activities.TweetWriter;
import com.jv.falcon.pro.adapters.ConversationListAdapter;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Hosted by TweetListActivity or TweetProfileActivity; the screen name to show arrives in the
 * fragment arguments under ARG_PROFILE_ID.
 */
public class TweetProfile extends SherlockFragment implements View.OnClickListener,
ConversationListAdapter.ConversationCallbacks {

	public static final String TAG = "TweetProfileFull";
	public static final String ARG_PROFILE_ID = "profile_id";
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected and
	 * onPrepareOptionsMenu.
	 */
	public static final int FOLLOW = 41;
	public static final int DM = 42;
	public static final int TWEET = 43;
	public static final int ADD_TO_LIST = 44;
	public static final int BLOCK = 45;
	public static final int REPORT = 46;

	private Handler mHandler;
	private ImageView imgView,bannerView;
	private TextView descView, usernameView, extraNameView, extraTextView, followersCountText, followingCountText, tweetsCountText;
	/**
	 * Screen name of the profile being shown; it stays "" when the argument is absent or null, and
	 * every Twitter call and intent in this class uses it.
	 */
	private String screenNameExtra = "";
	public String imgURL = "";
	private boolean shouldRefreshWidget = false;
	public Spanned tweet;
	public User mUser;
	/**
	 * Latest page fetched by a tweets DataTask; written on the background thread and read only in
	 * that task's onPostExecute.
	 */
	private ResponseList<twitter4j.Status> lastTweets;
	private View globalLayout, quickActionView;
	/**
	 * currentPage is the 1-based timeline page the next tweets DataTask requests, and
	 * EndlessScrollListener advances it; lastPositionLongClicked is -1 when no row shows the quick
	 * action view.
	 */
	private int theme, currentPage = 1, lastPositionLongClicked = -1;
	/**
	 * Whether the signed-in user follows this profile; set by the profile DataTask and by
	 * follow/unfollow, and it picks the Follow or Unfollow title and icon.
	 */
	private boolean friendshipExists;
	private SharedPreferences prefs;
	private ImageLoader imageLoader;
	private RelativeLayout lastLongClickedView;
	private ConversationListAdapter mAdapter;
	private ImageView falconImage;

	// Twitter
	public Twitter twitter;
	public ConfigurationBuilder cb;
	public TwitterFactory tf;

	// Tweets list
	private ListView lastTweetsView;

	/**
	 * Triggers loading of the next timeline page when the user scrolls near the end, using the
	 * item count growing as the sign that the last load has finished.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		// The minimum amount of items to have below your current scroll position
		// before loading more.
		private int visibleThreshold = 15;
		// The current offset index of data you have loaded
		private int previousTotal = 0;
		// True if we are still waiting for the last set of data to load.
		private boolean loading = true;

		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// If it's still loading, we check to see if the dataset count has
			// changed, if so we conclude it has finished loading and update the current page
			// number and total item count.
			if (loading) {
				// Starts with loading = true and previousTotal = 0, so nothing is requested while
				// the list is empty; the first page arriving (for example 20 rows) ends the wait.
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					// The first page is fetched with currentPage = 1, so after it arrives this
					// moves to 2, the page the next load will request.
					currentPage++;
				}
			}

			// If it isn't currently loading, we check to see if we have
			// breached the visibleThreshold and need to reload more data.
			// If we do need to reload some more data, we start a DataTask to
			// fetch the next page.
			if ((!loading) && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Example: 20 rows, 6 visible, first visible at 0 gives 20 - 6 = 14 <= 0 + 15, so
				// page 2 is requested at once; with 40 rows the same check waits until the first
				// visible row reaches 19.
				Log.d("Falcon", "## LIST HIT BOTTOM");
				Log.d("Falcon", "## LIST HIT BOTTOM currentPage = " + currentPage);
				DataTask task = new DataTask(true);
				// Show progressbar
				((ProgressBar)globalLayout.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
				// Execute task
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
				// Blocks further requests until totalItemCount grows again; if a page adds no
				// rows, loading stays true and no more pages are requested.
				loading = true;
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Hide the quick actions while the list is scrolling
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL 
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				// The quick view is attached to a row view that the ListView may reuse for other
				// items while scrolling, so it is hidden instead of left in place.
				hideQuickTweetView();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// All view lookups below, and later the progress bar lookups in DataTask and the scroll
		// listener, go through this root layout.
		globalLayout = inflater.inflate(R.layout.tweetprofile, null);

		imgView = (ImageView) globalLayout.findViewById(R.id.readerImg);
		descView = (TextView) globalLayout.findViewById(R.id.readerTweet);
		extraTextView = (TextView) globalLayout.findViewById(R.id.retweetedBy);
		usernameView = (TextView) globalLayout.findViewById(R.id.readerUsername);
		extraNameView = (TextView) globalLayout.findViewById(R.id.readerDate);
		lastTweetsView = (ListView) globalLayout.findViewById(R.id.conversationList);
		falconImage = (ImageView) globalLayout.findViewById(R.id.falconImage);
		followersCountText = (TextView) globalLayout.findViewById(R.id.followersCountText);
		followingCountText = (TextView) globalLayout.findViewById(R.id.followingCountText);
		tweetsCountText = (TextView) globalLayout.findViewById(R.id.tweetsCountText);
		bannerView = (ImageView) globalLayout.findViewById(R.id.readerBanner);

		// Roboto Font
		descView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Regular.ttf"));
		extraTextView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Regular.ttf"));
		usernameView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Light.ttf"));
		extraNameView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Light.ttf"));
		followersCountText.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Light.ttf"));
		followingCountText.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Light.ttf"));
		tweetsCountText.setTypeface(Utils.Typefaces.get(getSherlockActivity(),"Roboto-Light.ttf"));

		// falconImage is shown while the adapter is empty and is hidden explicitly once a page
		// with tweets arrives.
		lastTweetsView.setEmptyView(falconImage);

		final float density = getResources().getDisplayMetrics().density;
		// Despite the names, padding8 is 4dp and padding16 is 8dp; with density 2.0 they are 8 and
		// 16 pixels.
		final int padding8 = (int) (4 * density);
		final int padding16 = 2 * padding8;

		lastTweetsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lastTweetsView.setAddStatesFromChildren(true);
		lastTweetsView.setDivider(null);
		lastTweetsView.setDividerHeight(padding8);
		lastTweetsView.setPadding(padding16, padding8, padding16, padding8);
		lastTweetsView.setDrawingCacheEnabled(true);
		lastTweetsView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO); 
		lastTweetsView.setOnScrollListener(new EndlessScrollListener());

		final LinearLayout popupBg = (LinearLayout)globalLayout.findViewById(R.id.popupBg);

		// theme is read in onCreate, which runs before onCreateView, so the value is already set
		// here; 1 selects light colours and icons, anything else dark.
		if (theme == 1) { //Light Theme
			popupBg.setBackgroundResource(R.drawable.reader_bg_light);

			descView.setTextColor(getResources().getColor(R.color.black));
			extraTextView.setTextColor(getResources().getColor(R.color.icsgrey));
			extraNameView.setTextColor(getResources().getColor(R.color.icsgrey));
			followersCountText.setTextColor(getResources().getColor(R.color.icsgrey));
			followingCountText.setTextColor(getResources().getColor(R.color.icsgrey));
			tweetsCountText.setTextColor(getResources().getColor(R.color.icsgrey));

			((ImageView)globalLayout.findViewById(R.id.imgFollowers)).setImageResource(R.drawable.followers_black);
			((ImageView)globalLayout.findViewById(R.id.imgFollowing)).setImageResource(R.drawable.following_black);
			((ImageView)globalLayout.findViewById(R.id.imgTweets)).setImageResource(R.drawable.tweets_black);

		} else { //Dark Theme
			popupBg.setBackgroundResource(R.drawable.rounded_bg_falcon_light_grey);

			descView.setTextColor(getResources().getColor(R.color.holo_white));
			extraTextView.setTextColor(getResources().getColor(R.color.grey));
			extraNameView.setTextColor(getResources().getColor(R.color.grey));
			followersCountText.setTextColor(getResources().getColor(R.color.grey));
			followingCountText.setTextColor(getResources().getColor(R.color.grey));
			tweetsCountText.setTextColor(getResources().getColor(R.color.grey));

			((ImageView)globalLayout.findViewById(R.id.imgFollowers)).setImageResource(R.drawable.followers);
			((ImageView)globalLayout.findViewById(R.id.imgFollowing)).setImageResource(R.drawable.following);
			((ImageView)globalLayout.findViewById(R.id.imgTweets)).setImageResource(R.drawable.tweets);
		}

		// Set text size
		int TEXT_SIZE = SettingsActivity.getWidgetTextSize(getSherlockActivity());
		int secondaryTextSize = TEXT_SIZE - 2;
		int MAX_TEXT_SIZE = 13, MIN_TEXT_SIZE = 11;

		// The secondary size is the main size minus 2, kept within 11..13: a size of 16 gives 14,
		// capped to 13; a size of 12 gives 10, raised to 11.
		if (secondaryTextSize > MAX_TEXT_SIZE){
			secondaryTextSize = MAX_TEXT_SIZE;
		} else if (secondaryTextSize < MIN_TEXT_SIZE){
			secondaryTextSize = MIN_TEXT_SIZE;
		}

		descView.setTextSize(TEXT_SIZE);
		extraTextView.setTextSize(secondaryTextSize);
		usernameView.setTextSize(secondaryTextSize);
		extraNameView.setTextSize(secondaryTextSize);
		descView.setLinkTextColor(getResources().getColor(R.color.indicatorColor));

		extraNameView.setText("Loading profile ...");

		// Init the global reference for the twitter client
		twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);

		// Load the profile data
		DataTask task = new DataTask(false);
		// Fetches the relationship and user in the background; the header stays at "Loading
		// profile ..." until it finishes, and on failure it keeps that text.
		task.execute();
		return globalLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// The loader is taken from the application context, so it is not bound to this activity.
		imageLoader = ImageLoader.getInstance(getSherlockActivity().getApplicationContext());

		getSherlockActivity().getSupportActionBar().setTitle("User Profile");

		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mHandler = new Handler();

		// Read parameters about saved Twitter credentials / theme
		prefs = getSherlockActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Parses the stored theme setting as an integer; a non-numeric value would throw a
		// NumberFormatException here.
		theme = Integer.valueOf(SettingsActivity.getWidgetBgTheme(getSherlockActivity()));

		// getArguments() must be non-null, so the fragment has to be created with an arguments
		// bundle.
		if (getArguments().containsKey(ARG_PROFILE_ID)) {
			screenNameExtra = getArguments().getString(ARG_PROFILE_ID);
			if (screenNameExtra == null)
				screenNameExtra = "";
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Action items appear only when the profile is not the signed-in user's own, comparing the
		// stored "user_name" with screenNameExtra.
		if (!getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("user_name", "").equals(screenNameExtra)) {
			MenuItem followItem = menu.add(Menu.NONE, FOLLOW, Menu.NONE, "Follow"); 
			followItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (friendshipExists) {
				followItem.setIcon(R.drawable.unfollow);
				followItem.setTitle("Unfollow");
			} else {
				followItem.setIcon(R.drawable.follow); 
				followItem.setTitle("Follow");
			}

			menu.add(Menu.NONE, DM, Menu.NONE, "DM").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setIcon(R.drawable.dmsg);
			MenuItem reply = menu.add(Menu.NONE, TWEET, Menu.NONE, "Tweet");
			reply.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			reply.setIcon(R.drawable.reply);

			MenuItem addToList = menu.add(Menu.NONE, ADD_TO_LIST, Menu.NONE, "Add to list");
			addToList.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			addToList.setIcon(R.drawable.tweets);

			MenuItem block = menu.add(Menu.NONE, BLOCK, Menu.NONE, "Block / Unblock");
			block.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			block.setIcon(R.drawable.block);

			MenuItem report = menu.add(Menu.NONE, REPORT, Menu.NONE, "Report");
			report.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			report.setIcon(R.drawable.report);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
		case FOLLOW:
			// The same item toggles: friendshipExists decides whether it unfollows or follows.
			if (friendshipExists)
				unfollowUser();
			else
				followUser();
			break;
		case DM:
			dmAction();
			break;
		case TWEET:
			replyTweet();
			break;
		case ADD_TO_LIST:
			showListChooserDialog();
			break;
		case BLOCK:
			IntentUtils.blockUser(getSherlockActivity(), screenNameExtra, prefs);
			break;
		case REPORT:
			IntentUtils.reportUserForSpam(getSherlockActivity(), screenNameExtra, prefs);
			break;

		default:
			break;
		}

		// Every case, handled or not, also passes through to the superclass, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.w(TAG, "onPrepareOptionsMenu");

		// Runs after each invalidateOptionsMenu, so the Follow item reflects friendshipExists once
		// DataTask or follow/unfollow changes it; on the user's own profile the item is absent and
		// findItem returns null.
		MenuItem followItem = menu.findItem(FOLLOW);
		if (followItem != null) {
			if (friendshipExists) {
				followItem.setIcon(R.drawable.unfollow);
				followItem.setTitle("Unfollow");
			} else {
				followItem.setIcon(R.drawable.follow); 
				followItem.setTitle("Follow");
			}
		}
	}


	@Override
	public void onClick(View v) {
	}

	/**
	 * Opens TweetWriter in "dm" mode addressed to this profile with an empty draft; replyTweet
	 * below does the same with the "reply" action.
	 */
	public void dmAction() {

		Intent intent = new Intent(getSherlockActivity(), TweetWriter.class);
		intent.setAction("dm");
		intent.putExtra("com.jv.falcon.pro.username", screenNameExtra);
		intent.putExtra("com.jv.falcon.pro.status", "");

		startActivity(intent);
	}

	public void replyTweet() {

		Intent intent = new Intent(getSherlockActivity(), TweetWriter.class);
		intent.setAction("reply");
		intent.putExtra("com.jv.falcon.pro.username", screenNameExtra);
		intent.putExtra("com.jv.falcon.pro.status", "");

		startActivity(intent);
	}

	// Add this user to a list
	public void showListChooserDialog() {

		final SharedPreferences prefs = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Display names and list ids are stored as two separate "%%"-joined strings and are
		// matched by index, so position pos in one stands for position pos in the other.
		final String[] listArray = prefs.getString("saved_lists", "").split("%%"); //displayed name
		final String[] listIdArray = prefs.getString("saved_listsIds", "").split("%%"); //internal name

		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle("Choose an action")
		.setIcon(R.drawable.ic_launcher)
		.setItems(listArray, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int pos) {

				try {
					if (mUser != null) {
						// Guards against the two stored strings having different lengths, so a
						// name with no matching id is ignored.
						if (pos < listIdArray.length) {
							addUserToList(Integer.valueOf(listIdArray[pos]), mUser.getId(), listArray[pos]);
						}
					}
				} catch (Exception e) {
					// A non-numeric id makes Integer.valueOf throw, which lands here and tells the
					// user to refresh the lists.
					Crouton.makeText(getSherlockActivity(), "Error, make sure your lists are loaded (refresh)", Style.ALERT).show();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	public void addUserToList(final int list, final long userId, final String listName) {

		// Rebuilds the menu right away, before the network call on the thread below.
		getSherlockActivity().invalidateOptionsMenu();

		final Runnable runInUIThread0 = new Runnable() {
			public void run() {
				try {
					Crouton.makeText(getSherlockActivity(), "@" + mUser.getScreenName() + " added to " + listName, Style.CONFIRM).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				try {

					// The membership request runs off the UI thread, and the confirmation is shown
					// only if it succeeds; any failure is just logged.
					if (twitter != null) {

						twitter.createUserListMember(list, userId);
						// Crouton must be shown on the UI thread, so the message is posted through
						// mHandler, created in onCreate on the main thread.
						mHandler.post(runInUIThread0);
					}
				} catch (Exception e) {
					Log.e(TAG, "followUser Thread", e);
				}
			}
		};
		t.start();
	}

	public void followUser() {

		// The flag is flipped and the menu rebuilt before the request, so the Unfollow item shows
		// immediately instead of after the network call.
		friendshipExists = true;
		getSherlockActivity().invalidateOptionsMenu();

		final Runnable runInUIThread0 = new Runnable() {
			public void run() {
				try {
					Crouton.makeText(getSherlockActivity(), "You follow " + screenNameExtra, Style.CONFIRM).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				try {

					twitter.createFriendship(screenNameExtra);
					mHandler.post(runInUIThread0);

				} catch (Exception e) {
					Log.e(TAG, "followUser Thread", e);
				}
			}
		};
		t.start();
	}

	public void unfollowUser() {

		// Mirrors followUser: the Follow item returns at once and the request runs on its own
		// thread, with a confirmation posted only on success.
		friendshipExists = false;
		getSherlockActivity().invalidateOptionsMenu();

		final Runnable runInUIThread0 = new Runnable() {
			public void run() {
				try {
					Crouton.makeText(getSherlockActivity(), "You no longer follow " + screenNameExtra, Style.ALERT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				try {

					twitter.destroyFriendship(screenNameExtra);
					mHandler.post(runInUIThread0);

				} catch (Exception e) {
					Log.e(TAG, "followUser Thread", e);
				}
			}
		};
		t.start();
	}

	/**
	 * With justTweets false it loads the relationship and user and then draws the header; with
	 * true it fetches page currentPage of the timeline and hands it to the adapter.
	 */
	private class DataTask extends AsyncTask<Void, Integer, Boolean> {
		private boolean rateLimitReached, justTweets, followsUser;

		public DataTask(boolean justTweetsArg) {
			justTweets = justTweetsArg;
		}

		@Override
		protected Boolean doInBackground(final Void... args) {

			if (justTweets) { // getting just the tweets

				try {
					// Needs mUser, so a tweets task may run only after a profile task has set it;
					// pages hold 20 tweets each.
					lastTweets = twitter.getUserTimeline(mUser.getId(), new Paging(currentPage, 20));

					return true;

				} catch (TwitterException te) {
					Log.e(TAG, "DataTask", te);

					// Twitter error code 88 means the rate limit was hit; onPostExecute then shows
					// an alert instead of updating the list.
					if (te.getErrorCode() == 88) { // Rate limit reached
						rateLimitReached = true;
					}
				}
			} else {

				try {
					/* Searching for relationship with screenNameExtra */
					Relationship followRelationship = twitter.showFriendship(prefs.getString("user_name", ""), screenNameExtra);
					friendshipExists = followRelationship.isTargetFollowedBySource();
					followsUser = followRelationship.isSourceFollowedByTarget();
					mUser = twitter.showUser(screenNameExtra);

					// Download profile photo
					if (Utils.isOn3GOrWiFI(getSherlockActivity())) {
						// Only runs when Utils.isOn3GOrWiFI reports such a connection;
						// onPostExecute looks for the cached "thumb_" file and falls back to the
						// network URL when it is missing.
						DataLoader.downloadSinglePP(getSherlockActivity(), screenNameExtra, mUser.getBiggerProfileImageURL(), mUser.getProfileImageURL(), mUser.getOriginalProfileImageURL(), true);		
					}

					return true;

				} catch (TwitterException te) {
					Log.e(TAG, "DataTask", te);

					if (te.getErrorCode() == 88) { // Rate limit reached
						rateLimitReached = true;
					}
				} catch (Exception e) {
					Log.e("Falcon", "getProfileTask", e);
				}
			}
			// Reached only when an exception was caught; mUser may still be null then.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			try {
				// Requires both a successful load and a user; a failed tweets task leaves the list
				// as it is and leaves loading set in the scroll listener.
				if (success && mUser != null) {

					if (justTweets) { // appending the next page of tweets
						// Update display
						if (lastTweets.size() > 0) {

							// An empty page changes nothing, so falconImage remains as the empty
							// view.
							falconImage.setVisibility(View.GONE);
							if (mAdapter != null) {
								mAdapter.setOldItems(lastTweets);
								mAdapter.notifyDataSetChanged();
							}
						}

					} else {

						// Draw GUI for the first time

						if (followsUser) {
							extraTextView.setVisibility(View.VISIBLE);
							extraTextView.setText("Follows you");
						} else {
							extraTextView.setVisibility(View.GONE);
						}

						// Looks for the thumbnail that DataLoader may have saved for this screen
						// name in the ImageManager directory.
						File imgFile = new File(ImageManager.getFilePath(getSherlockActivity()) + "/thumb_"+ screenNameExtra);
						if(imgFile.exists()){

							// Load profile image
							imageLoader.loadBitmapFromFileCache(imgView, imgFile.getAbsolutePath(), 0, 0, R.drawable.logo_rond, null);

						} else { // Local file not available, try from network
							imageLoader.loadBitmapFromURL(imgView, mUser.getBiggerProfileImageURL(), 0, 0, R.drawable.logo_rond, new ImageLoader.OnLoadCompleteListener() {
								@Override
								public void onLoadFailed() {
									imgView.setImageResource(R.drawable.logo_rond);
								}
								@Override
								public void onLoadCompleted() {
								}
							});
						}

						// The banner view changes visibility only on load completion or failure;
						// when there is no banner URL it is not touched.
						if (mUser.getProfileBannerURL() != null) {
							imageLoader.loadBitmapFromURL(bannerView, mUser.getProfileBannerURL(), 0, 0, 0, new ImageLoader.OnLoadCompleteListener() {
								@Override
								public void onLoadFailed() {
									bannerView.setVisibility(View.GONE);
								}
								@Override
								public void onLoadCompleted() {
									bannerView.setVisibility(View.VISIBLE);
								}
							});
						}

						// A missing profile URL becomes "", so the description is followed by a
						// newline and nothing else instead of the text "null".
						final String url = (mUser.getURL() != null ? mUser.getURL() : "");
						usernameView.setText(mUser.getName());
						extraNameView.setText(mUser.getLocation());
						IntentUtils.linkifyText(getSherlockActivity(), descView, mUser.getDescription() + "\n" + url);

						followersCountText.setText(Utils.shortenNumber(mUser.getFollowersCount()));
						followingCountText.setText(Utils.shortenNumber(mUser.getFriendsCount()));
						tweetsCountText.setText(Utils.shortenNumber(mUser.getStatusesCount()));

						imgView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent ppintent = new Intent(Intent.ACTION_VIEW);
								ppintent.setData(Uri.parse(mUser.getOriginalProfileImageURL()));
								try {
									getSherlockActivity().startActivity(ppintent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// The adapter starts with no data and its tweets come from the chained
						// task below, which requests page 1; the scroll listener then moves
						// currentPage to 2 once those rows appear.
						mAdapter = new ConversationListAdapter(getSherlockActivity(), null, TweetProfile.this);
						lastTweetsView.setAdapter(mAdapter);
						// Load the last tweets
						DataTask task = new DataTask(true);
						// Show progressbar
						((ProgressBar)globalLayout.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
						// Execute task
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							task.execute();
						}
					}
				} else if (rateLimitReached) {
					// Only shown for the rate-limit case; other failures end silently apart from
					// the log.
					Crouton.makeText(getSherlockActivity(), "Status Rate Limit reached. Blame Twitter.", Style.ALERT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Hide progressbar
			try {
				((ProgressBar)globalLayout.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				// Done in every outcome, so the progress bar always hides and the Follow item
				// picks up the friendshipExists value loaded in the background.
				getSherlockActivity().invalidateOptionsMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemSelected(long tweetId, int position) {

		// In TweetListActivity the tweet opens in the same screen; in TweetProfileActivity a
		// TweetDetailActivity is started with the tweet id under "item_id"; other hosts do
		// nothing.
		if (getSherlockActivity() instanceof TweetListActivity) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			((TweetListActivity)getSherlockActivity()).openTweet(tweetId);

		} else if (getSherlockActivity() instanceof TweetProfileActivity) {

			Intent detailIntent = new Intent(getSherlockActivity(), TweetDetailActivity.class);
			detailIntent.putExtra("item_id", tweetId);
			getSherlockActivity().startActivity(detailIntent);

		}
	}

	// Open the selected profile in the current activity
	@Override
	public void onProfilePictureSelected(String profileId) {

		// Opening another profile either goes through the list activity or replaces this
		// fragment's profile inside TweetProfileActivity.
		if (getSherlockActivity() instanceof TweetListActivity) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			((TweetListActivity)getSherlockActivity()).openProfile(profileId);

		} else if (getSherlockActivity() instanceof TweetProfileActivity) {
			// In single-pane mode, simply replace the detail fragment
			// with a new one:
			((TweetProfileActivity) getSherlockActivity()).replaceCurrentProfileDetail(profileId);
		}
	}

	@Override
	public boolean onItemLongPressed(long tweetId, final View rowView, final int position, int listPosition) {
		boolean value;

		// A second long press on the row that already shows the quick view leaves it as is and
		// reports the event handled.
		if (lastPositionLongClicked == position) {
			value = true;
		} else {
			hideQuickTweetView();

			try {
				if (lastLongClickedView != null) {
					// The quick view is removed from the row it was last attached to before a new
					// one is built for the pressed row.
					lastLongClickedView.removeView(quickActionView);
				}
				quickActionView = initQuickView(position);

				// initQuickView always returns the view as GONE, so this branch runs whenever
				// building succeeds.
				if (quickActionView.getVisibility() == View.GONE) {
					((RelativeLayout)rowView.findViewById(R.id.listElement)).addView(quickActionView);
					quickActionView.setVisibility(View.VISIBLE);
					lastLongClickedView = (RelativeLayout) rowView;
					lastPositionLongClicked = position;
				}

				value = true;

			} catch (Exception e) {
				e.printStackTrace();
				value = false;
			}
		}
		return value;
	}

	public View initQuickView(final int position) {

		// Builds the reply, retweet, share, favourite and more bar for one row; each listener
		// reads tweet data from mAdapter by position at click time.
		final View _view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.tweetquickaction, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Places the bar under the tweet's media area, which requires the row's listElement to be
		// a RelativeLayout containing tweetMediaContent.
		params.addRule(RelativeLayout.BELOW, R.id.tweetMediaContent);
		_view.setLayoutParams(params);

		//Setting listeners
		((LinearLayout)_view.findViewById(R.id.replyButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.replyTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position), mAdapter.getTweetUserName(position));
			}
		});
		((LinearLayout)_view.findViewById(R.id.retweetButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.reTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position), mAdapter.getTweetUserName(position));
			}
		});
		((LinearLayout)_view.findViewById(R.id.shareButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.shareTweet(getSherlockActivity(), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});
		((LinearLayout)_view.findViewById(R.id.favoriteButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ImageView)_view.findViewById(R.id.favoriteImg)).setImageResource(R.drawable.star_full);
				// The star is filled at once, before the favourite call is made.
				IntentUtils.setTweetAsFavourite(getSherlockActivity(), mAdapter.getTweetId(position), false);
			}
		});
		((LinearLayout)_view.findViewById(R.id.moreButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.createDialog(getSherlockActivity(), mAdapter.getTweetUserName(position), mAdapter.getTweetId(position), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});

		// Returned hidden so onItemLongPressed can attach it and then make it visible.
		_view.setVisibility(View.GONE);

		return _view;
	}

	private void hideQuickTweetView() {

		try {
			if (quickActionView != null) {
				// Resetting the position lets a later long press on the same row rebuild the view;
				// the hidden view stays attached until the next long press removes it.
				lastPositionLongClicked = -1;
				quickActionView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
