/*
 * Shows one tweet in a fragment: its text, author, date and avatar, then whatever its link points
 * to (a zoomable image, a Play Store card, a YouTube player or an in-app web page), with the
 * tweet's conversation listed below. onCreateView fills the shared fields from a saved Bundle or
 * from the local TweetProvider row for tweetIdExtra, lays them out through buildContent, and then
 * starts GetTweetInfoTask. That task queries Twitter for counts, favourite state, source and the
 * conversation. When no local row exists, the task is told to fetch every field itself and calls
 * buildContent again when it finishes. The menu, conversation callbacks and image callbacks all
 * act on the fields tweetid, username, tweet and imgURL that these steps fill in.
 */
package com.jv.falcon.pro.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.activities.TutorialActivity;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetProfileActivity;
import com.jv.falcon.pro.adapters.ConversationListAdapter;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.BetterWebView;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.Utils;
import com.jv.falcon.pro.utils.ZoomableImageView;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import twitter4j.MediaEntity;
import twitter4j.RelatedResults;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements the conversation callbacks so rows in the conversation list can open a tweet, open a
 * profile or show a quick-action bar. Implements the zoomable-image callbacks so taps on an
 * attached image toggle the header and action bar.
 */
@SuppressLint("NewApi")
public class TweetReader extends SherlockFragment implements ConversationListAdapter.ConversationCallbacks,
		ZoomableImageView.ZoomableClickCallbacks {
	public static final String TAG = "TweetReader";
	/**
	 * Argument key holding the tweet id to show; onCreate copies it into tweetIdExtra when
	 * present.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	public Context ctx;
	public LinearLayout tweetLayout;
	/**
	 * positionExtra and widgetId are set only by the four-argument constructor. tweetIdExtra is
	 * the requested tweet id, checked against the saved state before restoring.
	 */
	public int positionExtra = -1, widgetId = 0;
	public long tweetIdExtra = 0;
	public Twitter twitter;
	public ConfigurationBuilder cb;
	public TwitterFactory tf;
	public BetterWebView webView;
	public TextView contentToggleView, replyCountText, retweetCountText;
	/**
	 * theme 1 selects light styling in onCreateView and in the Play Store card; any other value
	 * selects dark. width and height are the screen size from onCreate, and width > height is
	 * treated as landscape.
	 */
	int theme, width = 0, height = 0;
	/**
	 * Id of the tweet actually displayed and used for network calls. It is copied from the
	 * provider row, from the saved state, or from tweetIdExtra when no row exists.
	 */
	public long tweetid = 0;
	/**
	 * imgURL holds the tweet's link. A "%IMG%" prefix marks a direct image; other values are
	 * tested in buildContent as Play Store, YouTube or plain web links.
	 */
	public String username = "", realUsername = "", imgURL = "",
			profilePicUrl = "", date = "", tweet;
	public boolean youtubeFullScreen = false;
	/**
	 * -1 until GetTweetInfoTask finishes, then the conversation size or 0. Every "<= 0" test
	 * treats both the not-yet-known and the empty case as having nothing to toggle to.
	 */
	private int replyCount = -1;
	public LinearLayout progressBarlayout;
	public LinearLayout uploadedImageLayout, conversationLayout;
	public ZoomableImageView uploadedImgView;
	public ProgressBar progressBar;
	public ScrollView scrollViewContainer;
	/**
	 * True from the moment a page load starts in buildContent until onPageFinished runs.
	 */
	private boolean isLoadingWebView = false;
	final Handler uiThreadCallback = new Handler();
	public ImageView falconImage;
	/**
	 * isFavourite decides both the star icon and whether FAVORITE adds or removes;
	 * GetTweetInfoTask overwrites it with the server value. isOwnStatus enables DELETE and is set
	 * when the author equals the stored "user_name" preference.
	 */
	private boolean isFavourite = false, isOwnStatus = false;
	// swipe
	private static final int SWIPE_MIN_DISTANCE = 80,
			SWIPE_MAX_OFF_PATH = 350,
			SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Created only when a web page is loaded in the internal browser, and then attached to the web
	 * view.
	 */
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private ImageLoader imageLoader;
	private SharedPreferences prefs;
	// views
	View globalView;
	ImageView imgView;
	TextView tweetView;
	TextView usernameView;
	TextView realUsernameView;
	TextView retweetedByView;
	public TextView dateView;
	LinearLayout topTweetView;
	RelativeLayout playStoreBadgeView;
	ImageView playStoreIconView;
	/**
	 * These three fields track the single quick-action bar shown under a long-pressed conversation
	 * row; lastPositionLongClicked is -1 when no bar is considered open.
	 */
	private RelativeLayout lastLongClickedView;
	/**
	 * Built in GetTweetInfoTask.onPostExecute; the quick-action buttons read tweet text, id, user
	 * and image from it by row position.
	 */
	private ConversationListAdapter mAdapter;
	private boolean isLandscapeMode;
	private View quickActionView;
	private int lastPositionLongClicked = -1;
	/**
	 * Player fragment placed in videoPreviewLayout under the tag "youtubeFrag", so a later
	 * buildContent can find it and reuse it.
	 */
	private YouTubePlayerSupportFragment youtubePlayer;

	/**
	 * Used when the framework recreates the fragment; the tweet id then arrives through the
	 * ARG_ITEM_ID argument.
	 */
	public TweetReader() {
	}

	/**
	 * Sets the context and ids directly rather than through arguments. onCreate still calls
	 * getArguments() without a null check, so an arguments Bundle must be set whichever
	 * constructor is used.
	 */
	public TweetReader(Context c, int widgetId, int position, long idTweet) {
		this.ctx = c;
		this.widgetId = widgetId;
		this.tweetIdExtra = idTweet;
		this.positionExtra = position;
	}

	/**
	 * Menu item ids. onOptionsItemSelected switches on them, and onPrepareOptionsMenu looks up
	 * FAVORITE by its id.
	 */
	static final int REPLY = 30, RETWEET = 31, FAVORITE = 32, SHARE = 33,
			DELETE = 34, MUTE = 35, BLOCK = 36, SPAM = 37, LINK = 38;

	/**
	 * The first four items show as icons when the action bar has room; the rest go to the overflow
	 * menu with their text.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add the menu items for use in the action bar
		menu.add(0, REPLY, 0, "Reply")
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setIcon(R.drawable.reply);
		menu.add(0, RETWEET, 0, "Retweet")
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setIcon(R.drawable.retweet);
		menu.add(0, FAVORITE, 0, "Favorite")
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setIcon(R.drawable.star_empty);
		menu.add(0, SHARE, 0, "Share")
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setIcon(R.drawable.share);
		menu.add(0, DELETE, 0, "Delete Tweet").setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MUTE, 0, "Mute").setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, BLOCK, 0, "Block/Unblock user").setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, SPAM, 0, "Report for Spam").setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, LINK, 0, "Open link").setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * Each case acts on the displayed tweet's fields. After handling, the call still goes to
	 * super, so the return value is whatever the superclass reports.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REPLY:
			IntentUtils.replyTweet(getSherlockActivity(), tweet, tweetid,
					username);
			break;
		case RETWEET:
			IntentUtils.reTweet(getSherlockActivity(), tweet, tweetid,
					username);
			break;
		case SHARE:
			IntentUtils.shareTweet(getSherlockActivity(), imgURL, tweet);
			break;
		case FAVORITE:
			// The request is sent and the icon swapped before any result comes back; isFavourite
			// is then flipped so the next tap does the opposite action.
			if (isFavourite) { // removing it as favori
				IntentUtils.removeTweetAsFavourite(getSherlockActivity(),
						tweetid);
				if (theme == 1) {
					item.setIcon(R.drawable.star_empty_black);
				} else {
					item.setIcon(R.drawable.star_empty);
				}
			} else { // adding as favori
				IntentUtils.setTweetAsFavourite(getSherlockActivity(),
						tweetid, false);
				if (theme == 1) {
					item.setIcon(R.drawable.star_full_black);
				} else {
					item.setIcon(R.drawable.star_full);
				}
			}
			isFavourite = !isFavourite;
			break;
		case DELETE:
			// Only the signed-in user's own tweets are deleted; for any other tweet, an alert is
			// shown instead.
			if (isOwnStatus) {
				IntentUtils.deleteTweet(getSherlockActivity(), tweetIdExtra);
			} else {
				// Any failure while showing the alert is swallowed so the menu action itself never
				// throws.
				try {
					Crouton.makeText(getSherlockActivity(),
							"Can't delete this Tweet", Style.ALERT).show();
				} catch (Exception e) {
				}
			}
			break;
		case MUTE: {
			// The list offered to the mute dialog starts with the author's handle, followed by
			// whatever Utils extracts from the tweet text as usernames and then as hashtags.
			ArrayList<String> wordList = new ArrayList<String>();
			wordList.add("@" + username);
			wordList.addAll(Utils.extractUsernames(tweet));
			wordList.addAll(Utils.extractHashtags(tweet));
			IntentUtils.createMuteDialog(getSherlockActivity(), prefs,
					wordList.toArray(new String[wordList.size()]));
		}
			break;
		case BLOCK:
			IntentUtils.blockUser(getSherlockActivity(), username, prefs);
			break;
		case SPAM:
			IntentUtils.reportUserForSpam(getSherlockActivity(), username,
					prefs);
			break;
		case LINK:
			try {
				// The %IMG% marker is stripped so an image link opens as an ordinary URL. Any
				// exception from startActivity, such as no app able to handle the URL, is
				// swallowed.
				if (imgURL != null && imgURL.length() > 0) {
					getSherlockActivity().startActivity(
							new Intent(Intent.ACTION_VIEW).setData(Uri
									.parse(imgURL.replace("%IMG%", ""))));
				} else {
					Crouton.makeText(
							(SlidingFragmentActivity) getSherlockActivity(),
							"No link", Style.ALERT).show();
				}
			} catch (Exception e) {
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-syncs the star with isFavourite each time the menu is prepared. onPostExecute triggers
	 * this through invalidateOptionsMenu once the server's favourite state is known.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem fave = menu.findItem(FAVORITE);
		if (fave != null) {
			if (isFavourite) {
				fave.setIcon(R.drawable.star_full);
			} else {
				fave.setIcon(R.drawable.star_empty);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen size is read before super.onCreate. buildContent and the YouTube callback
		// compare width > height to decide on landscape handling.
		width = getResources().getDisplayMetrics().widthPixels;
		height = getResources().getDisplayMetrics().heightPixels;
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// ctx is taken from the activity only when the id argument is present; otherwise
		// onCreateView sets it if it is still null.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			ctx = getSherlockActivity();
			tweetIdExtra = getArguments().getLong(ARG_ITEM_ID);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ctx may already come from the constructor or from onCreate; this is the last fallback
		// before it is used.
		if (ctx == null) {
			ctx = getSherlockActivity();
		}
		imageLoader = ImageLoader.getInstance(ctx);
		// theme is set to 0 on every view creation, before any styling below reads it.
		theme = 0;
		// Twitter client used later by GetTweetInfoTask and getConversation, both of which run off
		// the UI thread.
		twitter = DataLoader.initTwitterInstance(ctx, cb, tf);
		// Inflated with no parent; the returned view becomes the fragment's root, and every later
		// findViewById call goes through it.
		globalView = inflater.inflate(R.layout.tweetreader, null);
		tweetLayout = (LinearLayout) globalView.findViewById(R.id.tweetLayout);
		topTweetView = (LinearLayout) globalView
				.findViewById(R.id.topTtweetLayout);
		imgView = (ImageView) globalView.findViewById(R.id.readerImg);
		tweetView = (TextView) globalView.findViewById(R.id.readerTweet);
		usernameView = (TextView) globalView.findViewById(R.id.readerUsername);
		realUsernameView = (TextView) globalView
				.findViewById(R.id.readerRealUsername);
		retweetedByView = (TextView) globalView.findViewById(R.id.retweetedBy);
		dateView = (TextView) globalView.findViewById(R.id.readerDate);
		uploadedImageLayout = (LinearLayout) globalView
				.findViewById(R.id.uploadedImageLayout);
		// Stays hidden unless buildContent finds an image link.
		uploadedImageLayout.setVisibility(View.GONE);
		uploadedImgView = (ZoomableImageView) globalView
				.findViewById(R.id.uploadedImage);
		webView = (BetterWebView) globalView.findViewById(R.id.webView);
		progressBarlayout = (LinearLayout) globalView
				.findViewById(R.id.progressbarLayout);
		progressBar = (ProgressBar) globalView.findViewById(R.id.progressbar);
		falconImage = (ImageView) globalView.findViewById(R.id.falconImage);

		contentToggleView = (TextView) globalView
				.findViewById(R.id.webViewToggle);
		conversationLayout = (LinearLayout) globalView
				.findViewById(R.id.scrollContent);
		scrollViewContainer = (ScrollView) globalView
				.findViewById(R.id.scrollContentView);
		replyCountText = (TextView) globalView.findViewById(R.id.replyCountText);
		retweetCountText = (TextView) globalView
				.findViewById(R.id.retweetCountText);
		playStoreBadgeView = (RelativeLayout) globalView
				.findViewById(R.id.playStoreBadge);
		// Stays hidden unless GetPlayStoreInfoTask reports success.
		playStoreBadgeView.setVisibility(View.GONE);
		playStoreIconView = (ImageView) playStoreBadgeView
				.findViewById(R.id.playStoreLogo);
		tweetView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),
				"Roboto-Regular.ttf"));
		retweetedByView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),
				"Roboto-Light.ttf"));
		usernameView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),
				"Roboto-Light.ttf"));
		realUsernameView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),
				"Roboto-Light.ttf"));
		dateView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),
				"Roboto-Light.ttf"));
		contentToggleView.setTypeface(Utils.Typefaces.get(getSherlockActivity(),
				"Roboto-Light.ttf"));

		RelativeLayout popupBg = (RelativeLayout) globalView
				.findViewById(R.id.popupBg);
		// theme 1 gives the light background, black text and dark icons; otherwise the text is
		// white with grey secondary text and light icons.
		if (theme == 1) {
			popupBg.setBackgroundResource(R.drawable.reader_bg_light);
			tweetView.setTextColor(getResources().getColor(R.color.black));
			retweetedByView.setTextColor(getResources().getColor(R.color.icsgrey));
			replyCountText.setTextColor(getResources().getColor(R.color.icsgrey));
			retweetCountText.setTextColor(getResources().getColor(R.color.icsgrey));
			dateView.setTextColor(getResources().getColor(R.color.icsgrey));
			((ImageView) globalView.findViewById(R.id.retweetCountImg))
					.setImageResource(R.drawable.retweet_black);
			((ImageView) globalView.findViewById(R.id.replyCountImg))
					.setImageResource(R.drawable.reply_black);
		} else {
			tweetView.setTextColor(getResources().getColor(R.color.holo_white));
			retweetedByView.setTextColor(getResources().getColor(R.color.grey));
			replyCountText.setTextColor(getResources().getColor(R.color.grey));
			retweetCountText.setTextColor(getResources().getColor(R.color.grey));
			dateView.setTextColor(getResources().getColor(R.color.grey));
			((ImageView) globalView.findViewById(R.id.retweetCountImg))
					.setImageResource(R.drawable.retweet);
			((ImageView) globalView.findViewById(R.id.replyCountImg))
					.setImageResource(R.drawable.reply);
		}
		tweetView.setLinkTextColor(getResources().getColor(
				R.color.indicatorColor));

		// Shared preferences file "prefs": it holds "user_name", the tutorial flag, and whatever
		// the mute, block and spam helpers read.
		prefs = ctx.getApplicationContext().getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);

		// Restores only when the saved tweet id equals tweetIdExtra. A saved state for a different
		// tweet is ignored, and the item is reloaded from the provider; the -1 default never
		// matches a valid id.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("tweetid")
				&& tweetIdExtra == savedInstanceState.getLong("tweetid", -1)) {
			// restoring a saved state
			tweetid = savedInstanceState.getLong("tweetid", -1);
			username = savedInstanceState.getString("username");
			realUsername = savedInstanceState.getString("realUsername");
			imgURL = savedInstanceState.getString("imgURL");
			profilePicUrl = savedInstanceState.getString("profilePicUrl");
			date = savedInstanceState.getString("date");
			tweet = savedInstanceState.getString("tweet");
			// The Bundle is passed on so buildContent can restore the web view's page instead of
			// loading it again.
			buildContent(savedInstanceState);
			// Offline, the spinner is hidden and the view keeps only the locally known fields.
			if (Utils.isConnectedToInternet(ctx)) {
				// false: text, author, date and link are already known, so the task fetches only
				// counts, favourite state, source, avatar files and the conversation.
				GetTweetInfoTask getTweetInfoTask = new GetTweetInfoTask(false);
				// Above HONEYCOMB, executeOnExecutor with the thread pool runs the task in
				// parallel with other AsyncTasks instead of queuing behind them; older versions
				// use plain execute.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					getTweetInfoTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					getTweetInfoTask.execute(new Void[0]);
				}
			} else {
				((ProgressBar) globalView.findViewById(R.id.progressBar1))
						.setVisibility(View.GONE);
			}
		} else { // opening the item
			// The tweet id is appended as the last path segment of the item URI.
			Cursor c = getSherlockActivity().getContentResolver().query(
					Uri.withAppendedPath(TweetProvider.CONTENT_URI_ITEM, ""
							+ tweetIdExtra), null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				username = c.getString(c
						.getColumnIndex("fromUser"));
				realUsername = c.getString(c
						.getColumnIndex("fromUserRealName"));
				// An empty "user_name" default matches only an empty username.
				if (prefs.getString("user_name", "").equals(username)) {
					isOwnStatus = true;
				}
				// The "retweeted by" line appears only for rows flagged retweet == 1 that also
				// carry a source name.
				if (c.getInt(c.getColumnIndex("retweet")) == 1
						&& c.getString(c
								.getColumnIndex("source")) != null) {
					retweetedByView.setVisibility(View.VISIBLE);
					retweetedByView.setText("retweeted by "
							+ c.getString(c
									.getColumnIndex("source")));
				}

				tweet = c.getString(c.getColumnIndex("tweet"));
				tweet = tweet.replaceAll("%L%", ""); // strip off any link
														// indicator
				imgURL = c.getString(c.getColumnIndex("img"));
				// pubdate is stored as epoch milliseconds and formatted here for display.
				date = Utils.dateToString(
						getSherlockActivity(),
						c.getLong(c
								.getColumnIndex("pubdate")));
				tweetid = c.getLong(c
						.getColumnIndex("tweetid"));
				// The cursor is closed before buildContent, since every needed value has already
				// been copied into fields.
				c.close();
				buildContent(null);
				if (Utils.isConnectedToInternet(ctx)) {
					GetTweetInfoTask getTweetInfoTask = new GetTweetInfoTask(false);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						getTweetInfoTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						getTweetInfoTask.execute(new Void[0]);
					}
				} else {
					((ProgressBar) globalView.findViewById(R.id.progressBar1))
							.setVisibility(View.GONE);
				}
			} else {
				// An empty cursor is closed here; a null one is skipped.
				if (c != null)
					c.close();
				Log.e("Falcon", "CURSOR IS NULL -- tweetIdExtra = "
						+ tweetIdExtra);
				// With no local row and a positive id, the task is asked for all fields (true) and
				// fills the view when it finishes. An id of 0 or less leaves the view empty.
				if (tweetIdExtra > 0) {
					tweetid = tweetIdExtra;
					if (Utils.isConnectedToInternet(ctx)) {
						GetTweetInfoTask getTweetInfoTask = new GetTweetInfoTask(
								true);
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
							getTweetInfoTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[0]);
						} else {
							getTweetInfoTask.execute(new Void[0]);
						}
					} else {
						((ProgressBar) globalView
								.findViewById(R.id.progressBar1))
								.setVisibility(View.GONE);
					}
				}
			}
		}
		return globalView;
	}

	/**
	 * Lays out the current field values. It is called from onCreateView and again from
	 * onPostExecute when the task fetched everything. Any exception is caught and printed, so a
	 * failure leaves whatever part was already laid out. savedInstanceState is used only to
	 * restore the web view.
	 */
	public void buildContent(Bundle savedInstanceState) {
		try {

			// tweet
			IntentUtils.linkifyText(getSherlockActivity(), tweetView, tweet);
			// real username
			realUsernameView.setText(realUsername);
			// username
			usernameView.setText("@" + username);
			// date
			dateView.setText(date);
			// Secondary text is two units smaller, clamped to 11..13: a size of 16 gives 14, then
			// 13; 12 gives 10, then 11; 14 gives 12.
			int textSize = SettingsActivity.getWidgetTextSize(ctx);
			int minSize = 11;
			int maxSize = 13;
			int secondarySize = textSize - 2;
			if (secondarySize > maxSize) {
				secondarySize = maxSize;
			} else if (secondarySize < minSize) {
				secondarySize = minSize;
			}
			tweetView.setTextSize(textSize);
			realUsernameView.setTextSize(textSize);
			usernameView.setTextSize(secondarySize);
			dateView.setTextSize(secondarySize);

			// In landscape inside TweetDetailActivity, the header is hidden to leave room for the
			// content.
			if (width > height && getSherlockActivity() instanceof TweetDetailActivity) {
				topTweetView.setVisibility(View.GONE);
			} else {
				topTweetView.setVisibility(View.VISIBLE);
			}

			// profilePic (avatar)
			File imgFile = new File(
					ImageManager.getFilePath(getSherlockActivity())
							+ "/thumb_" + username);
			if (imgFile.exists()) {
				imageLoader.loadBitmapFromFileCache(imgView,
						imgFile.getAbsolutePath(), 0, 0, R.drawable.logo_rond,
						null);
			} else if (profilePicUrl != null && !"".equals(profilePicUrl)) {
				imageLoader.loadBitmapFromURL(imgView, profilePicUrl, 0, 0,
						R.drawable.logo_rond, null);
			} else {
				imgView.setImageResource(R.drawable.logo_rond);
			}

			// Tapping the avatar goes to onProfilePictureSelected with the author's username.
			imgView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					onProfilePictureSelected(username);
				}
			});

			// image
			if (imgURL != null && !"".equals(imgURL)) {
				// content
				Utils.isConnectedToInternet(ctx);
				boolean isAllowedToLoadContent = true;
				// With the content-mode preference on, media loads only on Wi-Fi; with it off, any
				// connection allows it.
				if (SettingsActivity.getShowContentModePref(ctx)) {
					// Wifi
					isAllowedToLoadContent = Utils
							.isConnectedOnWifi(ctx) ? true : false;
				} else {
					// Always
					isAllowedToLoadContent = Utils.isConnectedToInternet(ctx);
				}

				if (isAllowedToLoadContent) {

					// Checks run in order: a %IMG% image, then a Play Store page, then any other
					// link (YouTube or web). Each branch sets the visibility of every content
					// container itself.
					if (imgURL != null && !imgURL.equals("")
							&& imgURL.startsWith("%IMG%")) {
						// it's a proper JPG (twitter)
						progressBarlayout.setVisibility(View.GONE);
						webView.setVisibility(View.GONE);
						falconImage.setVisibility(View.GONE);
						scrollViewContainer.setVisibility(View.GONE);
						uploadedImageLayout.setVisibility(View.VISIBLE);
						// Registers this fragment so taps and long presses on the image reach
						// onZoomableImageClicked and onZoomableImageLongPressed.
						uploadedImgView.setmCallback(this);

						uploadedImgView.setDefaultScale(1);
						// The marker is stripped and the image is requested at screen width, with
						// -1 as height. Both outcomes hide the image spinner and show the
						// conversation toggle only if replies are already known.
						imageLoader
								.loadBitmapFromURL(
										uploadedImgView,
										"" + imgURL.replace("%IMG%", ""),
										getResources().getDisplayMetrics().widthPixels,
										-1,
										0,
										new ImageLoader.OnLoadCompleteListener() {
											public void onLoadFailed() {
												try {
													((ProgressBar) globalView
															.findViewById(R.id.progressBarImage))
															.setVisibility(View.GONE);

												} catch (Exception e) {
												}
												// replyCount is still -1 if the tweet task has not
												// finished, so the toggle stays hidden until
												// onPostExecute sets its label.
												if (replyCount <= 0) {
													contentToggleView
															.setVisibility(View.GONE);
												} else {
													contentToggleView
															.setVisibility(View.VISIBLE);
													contentToggleView
															.setText("Show conversation ("
																	+ replyCount
																	+ ")");
												}
											}

											public void onLoadCompleted() {
												try {
													((ProgressBar) globalView
															.findViewById(R.id.progressBarImage))
															.setVisibility(View.GONE);
												} catch (Exception e) {
												}
												if (replyCount <= 0) {
													contentToggleView
															.setVisibility(View.GONE);
												} else {
													contentToggleView
															.setVisibility(View.VISIBLE);
													contentToggleView
															.setText("Show conversation ("
																	+ replyCount
																	+ ")");
												}
												uploadedImgView.invalidate();
											}

										});

						// Flips between the image and the conversation list, relabelling the
						// toggle each time.
						contentToggleView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (uploadedImgView.getVisibility() == View.VISIBLE) {
									uploadedImgView.setVisibility(View.GONE);
									scrollViewContainer
											.setVisibility(View.VISIBLE);
									contentToggleView
											.setText("Show content");
									if (replyCount > 0) {
										falconImage.setVisibility(View.GONE);
									}
								} else {
									uploadedImgView.setVisibility(View.VISIBLE);
									scrollViewContainer
											.setVisibility(View.GONE);
									contentToggleView
											.setText("Show conversation ("
													+ replyCount + ")");
								}
							}
						});

						// The picture tutorial opens on every image tweet while the
						// "tutoria02done" flag is false.
						if (!prefs.getBoolean("tutoria02done", false)) {
							// open up the tutorial
							Intent tuto = new Intent(getSherlockActivity(),
									TutorialActivity.class);
							tuto.setAction("ShowTutorialPic");
							startActivity(tuto);
						}
					} else if (imgURL != null && !imgURL.equals("")
							&& !imgURL.startsWith("%IMG%")
							&& imgURL.startsWith("https://play.google.com/store")) {
						// playstore link
						String appId = imgURL
								.replace(
										"https://play.google.com/store/apps/details?id=",
										"");
						// drop any further query parameters
						if (appId.indexOf("&") > 0) {
							// Keeps the text before the first &: "com.example.app&hl=en" gives
							// "com.example.app". An & at index 0 fails the > 0 test, so the text
							// is kept whole.
							appId = appId.substring(0, appId.indexOf("&"));
						}
						// A final copy of the id, so the click listener below can capture it.
						final String finalAppId = appId;
						Log.e("Falcon", " FOUND PLAY STORE LINK :: packaage = "
								+ appId);
						progressBarlayout.setVisibility(View.GONE);
						webView.setVisibility(View.GONE);
						falconImage.setVisibility(View.GONE);
						scrollViewContainer.setVisibility(View.VISIBLE);
						uploadedImageLayout.setVisibility(View.GONE);
						playStoreIconView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent i = new Intent(
												Intent.ACTION_VIEW);
										// If the details prefix was not removed, appId still
										// starts with "http", and the original link is opened
										// instead of a market URI.
										if (finalAppId != null && finalAppId.length() > 0
												&& !finalAppId.startsWith("http")) {
											i.setData(Uri
													.parse("market://details?id="
															+ finalAppId));
										} else {
											i.setData(Uri.parse(imgURL));
										}
										startActivity(i);
									}
								});
						// Scrapes the page in the background; the badge appears only if the scrape
						// reports success.
						GetPlayStoreInfoTask playTask = new GetPlayStoreInfoTask();
						playTask.execute(imgURL);
					} else if (imgURL != null && !imgURL.equals("")
							&& !imgURL.startsWith("%IMG%")) {
						// it's a web link
						// check if youtube
						Matcher matcher = Utils.youtubePattern
								.matcher(imgURL);
						// Group 1 of the pattern is the video id, used both for the watch URL and
						// for the thumbnail address.
						if (matcher.find()) {
							progressBarlayout.setVisibility(View.GONE);
							webView.setVisibility(View.GONE);
							falconImage.setVisibility(View.GONE);
							scrollViewContainer.setVisibility(View.VISIBLE);
							final String youtubeId = matcher.group(1);
							final String url = "http://www.youtube.com/watch?v="
									+ youtubeId;
							String previewURL = "http://img.youtube.com/vi/"
									+ youtubeId + "/0.jpg";
							final ImageView videoImgView = (ImageView) globalView
									.findViewById(R.id.videoPreviewImg);
							// A player left over from an earlier layout is reused: it is removed
							// from the manager and the thumbnail shown again, and a tap re-adds
							// it.
							YouTubePlayerSupportFragment oldYoutubePlayer = (YouTubePlayerSupportFragment) getFragmentManager()
									.findFragmentByTag("youtubeFrag");
							if (oldYoutubePlayer != null) {
								youtubePlayer = oldYoutubePlayer;
								videoImgView.setVisibility(View.VISIBLE);
								FragmentTransaction transaction = getFragmentManager()
										.beginTransaction();
								transaction.remove(oldYoutubePlayer).commit();
							} else {
								youtubePlayer = new YouTubePlayerSupportFragment();
							}
							RelativeLayout videoLayout = (RelativeLayout) globalView
									.findViewById(R.id.videoPreviewLayout);
							videoLayout.setVisibility(View.VISIBLE);
							// A tap hides the thumbnail, starts the player's initialization, and
							// adds the player into videoPreviewLayout under "youtubeFrag" in the
							// same click.
							videoLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// remove image
											videoImgView
													.setVisibility(View.INVISIBLE);
											// initialize yt player
											youtubePlayer
													.initialize(
															"YOUR_YOUTUBE_API_KEY",
															new YouTubePlayer.OnInitializedListener() {
																// Request code passed to the recovery dialog when
																// initialization fails with a user-recoverable
																// error.
																private static final int RECOVERY_DIALOG_REQUEST = 1;

																@Override
																public void onInitializationSuccess(
																		YouTubePlayer.Provider arg0,
																		YouTubePlayer player,
																		boolean wasRestored) {

																	// In landscape inside TweetDetailActivity, playback
																	// starts in fullscreen.
																	if (width > height
																			&& getSherlockActivity() instanceof TweetDetailActivity) {
																		player.setFullscreen(true);
																	}
																	// A restored player resumes its own state; loadVideo
																	// runs only for a fresh start.
																	if (!wasRestored) {
																		player.loadVideo(youtubeId);

																	}
																}

																@Override
																public void onInitializationFailure(
																		YouTubePlayer.Provider arg0,
																		YouTubeInitializationResult errorReason) {
																	Log.e("Falcon",
																			"Youtube Error : "
																					+ errorReason
																							.name());
																	// Recoverable failures get the library's own dialog;
																	// anything else shows the error name in a toast.
																	if (errorReason
																			.isUserRecoverableError()) {
																		errorReason
																				.getErrorDialog(
																						getSherlockActivity(),
																						RECOVERY_DIALOG_REQUEST)
																				.show();
																	} else {
																		Toast.makeText(
																				getSherlockActivity(),
																				errorReason
																						.name(),
																				Toast.LENGTH_LONG)
																				.show();
																	}

																}
															});
											// replace the thumbnail with
											// FragmentLayout

											FragmentTransaction transaction = getFragmentManager()
													.beginTransaction();
											transaction.add(
													R.id.videoPreviewLayout,
													youtubePlayer,
													"youtubeFrag").commit();

										}

									});
							// If the thumbnail fails to load, its view is hidden so the layout
							// does not show an empty frame.
							imageLoader.loadBitmapFromURL(videoImgView, previewURL,
									getResources().getDisplayMetrics().widthPixels, -1,
									0,
									new ImageLoader.OnLoadCompleteListener() {
										public void onLoadFailed() {
											videoImgView
													.setVisibility(View.GONE);
										}

										@Override
										public void onLoadCompleted() {
										}

									});

						} else {
							// Web links open in the built-in WebView only when the internal
							// browser preference is on; otherwise the web content is hidden.
							if (SettingsActivity
									.getEnableInternalBrowserPrefPref(ctx)) {
								// webview
								isLoadingWebView = true;
								progressBarlayout.setVisibility(View.VISIBLE);
								webView.setVisibility(View.VISIBLE);
								final Activity activity = getSherlockActivity();

								webView.setWebChromeClient(new WebChromeClient() {

									@Override
									public void onProgressChanged(WebView view,
											int progress) {
										try {

											// Passes progress to the window progress indicator
											// scaled by 1000, mirrors it on the local bar, and
											// hides the bar once it reaches its maximum.
											activity.setProgress(progress * 1000);
											progressBar.setProgress(progress);
											if (progress >= progressBar.getMax()) {
												progressBarlayout
														.setVisibility(View.GONE);
											} else {
												progressBarlayout
														.setVisibility(View.VISIBLE);
											}
										} catch (Exception e) {
										}
									}
								});

								// Load errors are shown as a toast. When the page finishes, the
								// spinner is hidden and the conversation toggle appears if replies
								// are known.
								webView.setWebViewClient(new WebViewClient() {

									public void onReceivedError(WebView view,
											int errorCode, String description,
											String failingUrl) {
										Toast.makeText(activity, description,
												Toast.LENGTH_SHORT).show();
									}

									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
										progressBarlayout
												.setVisibility(View.GONE);
										if (replyCount <= 0) {
											contentToggleView
													.setVisibility(View.GONE);
										} else {
											contentToggleView
													.setVisibility(View.VISIBLE);
											contentToggleView
													.setText("Show conversation ("
															+ replyCount + ")");
										}
										isLoadingWebView = false;

									}
								});

								// configure the webview
								webView.getSettings().setBuiltInZoomControls(
										true);
								// A null user agent selects the WebView's default agent string.
								webView.getSettings().setUserAgentString(null);
								webView.getSettings().setDefaultZoom(
										WebSettings.ZoomDensity.MEDIUM);
								webView.getSettings().setSupportZoom(true);
								webView.getSettings().setJavaScriptEnabled(true);
								webView.getSettings()
										.setUseWideViewPort(true);
								webView.getSettings().setLoadWithOverviewMode(
										true);
								webView.getSettings().setRenderPriority(
										WebSettings.RenderPriority.HIGH);
								webView.getSettings().setCacheMode(
										WebSettings.LOAD_DEFAULT);
								// On HONEYCOMB and later, the on-screen zoom buttons are hidden
								// while pinch zoom stays on. Software layer rendering is used
								// unless the faster-browser preference is set.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									webView.getSettings().setDisplayZoomControls(
											false);
									if (!SettingsActivity
											.getFasterBrowserPref(ctx)) {
										webView.setLayerType(View.LAYER_TYPE_SOFTWARE,
												null);
									}
								}

								// Gesture detection listener for swipe
								gestureDetector = new GestureDetector(
										new MyGestureDetector());
								gestureListener = new View.OnTouchListener() {
									public boolean onTouch(View v,
											MotionEvent event) {
										return gestureDetector
												.onTouchEvent(event);
									}
								};

								webView.setOnTouchListener(gestureListener);

								// A restored Bundle brings back the saved page and history;
								// otherwise a fresh URL is chosen and loaded.
								if (savedInstanceState != null) {
									// restore the state :-)
									Log.e("Falcon", "RESTORING WEBVIEW");
									webView.restoreState(savedInstanceState);
								} else {
									String url = imgURL;
									boolean mobileBrowserPref = SettingsActivity
											.getBrowserModePref(ctx);
									boolean forceFullBrowser = SettingsActivity
											.getFullBrowserOnWifiPref(ctx);
									// With the mobile preference off, the link loads unchanged.
									// With it on, the link loads unchanged only when forced on
									// Wi-Fi; otherwise it goes through the mobile reader service,
									// encoded with only : and / kept, so "a?b=1" becomes
									// "a%3Fb%3D1".
									if (mobileBrowserPref) {
										// mobile profile
										if (forceFullBrowser
												&& Utils.isConnectedOnWifi(ctx)) {
											url = imgURL;
										} else {
											// instapaper; the page address is one encoded
											// value, so its own ? & = # stay in it
											url = "http://www.instapaper.com/m?u="
													+ Uri.encode(imgURL, ":/");
										}
									}
									// A failing loadUrl is logged, and the view stays in its
									// loading state.
									try {
										webView.loadUrl(url);
									} catch (Exception e) {
										Log.e("Falcon",
												"webView.loadUrl", e);
									}

								}
								// Flips between the page and the conversation; here the label has
								// no reply count.
								contentToggleView
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												if (webView.getVisibility() == View.VISIBLE) {
													webView.setVisibility(View.GONE);
													scrollViewContainer
															.setVisibility(View.VISIBLE);
													contentToggleView
															.setText("Show content");
													if (replyCount > 0) {
														falconImage
																.setVisibility(View.GONE);
													}
												} else {
													webView.setVisibility(View.VISIBLE);
													scrollViewContainer
															.setVisibility(View.GONE);
													contentToggleView
															.setText("Show conversation");
												}
											}
										});
							} else {
								// Internal browser off: both the page and its spinner stay hidden.
								progressBarlayout.setVisibility(View.GONE);
								webView.setVisibility(View.GONE);
							}
						}
					}
				} else { // misc
					// Content is not allowed on the current connection, so nothing is loaded.
					progressBarlayout.setVisibility(View.GONE);
					webView.setVisibility(View.GONE);
				}
			} else {
				// No link at all: nothing to load.
				progressBarlayout.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onScroll compares the gesture's start event e1 with the current one e2. Dragging up by more
	 * than 80 px hides the header and action bar; dragging down by more than 350 px shows them.
	 * Smaller moves change nothing.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			try {
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
					topTweetView.setVisibility(View.GONE);
					getSherlockActivity().getSupportActionBar().hide();
				} else if (e2.getY() - e1.getY() > SWIPE_MAX_OFF_PATH) {
					topTweetView.setVisibility(View.VISIBLE);
					getSherlockActivity().getSupportActionBar().show();
				} // end else
			} catch (Exception e) {
				Log.e("Falcon", "WebView GestureDetector error", e);
			}
			return false;
		}
	}

	/**
	 * Saves the fields onCreateView reads back, keyed by the same names; the web view adds its
	 * history to the same Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("tweetid", tweetid);
		outState.putString("username", username);
		outState.putString("realUsername", realUsername);
		outState.putString("imgURL", imgURL);
		outState.putString("profilePicUrl", profilePicUrl);
		outState.putString("date", date);
		outState.putString("tweet", tweet);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	/**
	 * Makes blocking network calls and is run from GetTweetInfoTask.doInBackground. It returns
	 * null when Twitter throws.
	 */
	public List<twitter4j.Status> getConversation() {
		List<twitter4j.Status> list = null;
		try {
			RelatedResults results = twitter.getRelatedResults(tweetid);
			list = results.getTweetsWithConversation();
			// The original status is fetched on every call, because it is added to, or removed
			// from, the final list.
			twitter4j.Status originalStatus = twitter.showStatus(tweetid);
			if (list.isEmpty()) {
				list = results.getTweetsWithReply();
			}
			if (list.isEmpty()) {
				list = new ArrayList<twitter4j.Status>();
				twitter4j.Status status = originalStatus;
				// Each step costs one more request and follows in-reply-to ids until one is 0,
				// collecting the whole parent chain.
				while (status.getInReplyToStatusId() > 0) {
					status = twitter.showStatus(status.getInReplyToStatusId());
					list.add(status);
				}
			}
			// The original is added only when other tweets were found, so a tweet with no
			// conversation yields an empty list.
			if (!list.isEmpty()) {
				list.add(originalStatus);
			}
			// Sorted by the Status natural ordering, so parents and replies come out in a single
			// sequence.
			Collections.sort(list);
			// If the original sorts first, it is removed; it is kept only when another tweet sorts
			// ahead of it.
			if (!list.isEmpty() && originalStatus.equals(list.get(0))) {
				list.remove(originalStatus);
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			list = null;
		}
		return list;

	}

	/**
	 * Routes a tapped conversation tweet to whichever activity hosts the fragment; other hosts
	 * ignore the tap.
	 */
	public void onItemSelected(long tweetId, int position) {
		if (getSherlockActivity() instanceof TweetListActivity) {
			((TweetListActivity) getSherlockActivity()).openTweet(tweetId);
		} else if (getSherlockActivity() instanceof TweetDetailActivity) {
			((TweetDetailActivity) getSherlockActivity())
					.replaceCurrentTweetDetail(tweetId);
		}
	}

	/**
	 * The list activity opens the profile in its own layout; the detail activity starts
	 * TweetProfileActivity with "profile_id".
	 */
	public void onProfilePictureSelected(String username) {
		if (getSherlockActivity() instanceof TweetListActivity) {
			((TweetListActivity) getSherlockActivity())
					.openProfile(username);
		} else if (getSherlockActivity() instanceof TweetDetailActivity) {
			Intent intent = new Intent(getSherlockActivity(),
					TweetProfileActivity.class);
			intent.putExtra("profile_id", username);
			getSherlockActivity().startActivity(intent);
		}
	}

	/**
	 * Returns true when a quick-action bar is open for this row, either already or newly added;
	 * returns false if building it throws.
	 */
	public boolean onItemLongPressed(final long tweetId, View view,
			final int position, int length) {
		boolean ret;
		// A second long press on the same row keeps the bar as it is. hideQuickTweetView resets
		// the position to -1, so after hiding, the same row builds a new bar.
		if (lastPositionLongClicked == position) {
			ret = true;
		} else {
			ret = false;
			hideQuickTweetView();
			try {
				if (lastLongClickedView != null) {
					// The previous bar is detached from its old row before a new one is built, so
					// only one bar exists at a time.
					lastLongClickedView.removeView(quickActionView);
				}
				quickActionView = initQuickView(position);
				// initQuickView returns its view as GONE, so a freshly built bar always passes
				// this check and is added.
				if (quickActionView.getVisibility() == View.GONE) {

					((RelativeLayout) view.findViewById(R.id.listElement))
							.addView(quickActionView);
					quickActionView.setVisibility(View.VISIBLE);

					lastLongClickedView = (RelativeLayout) view;
					lastPositionLongClicked = position;
				}
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Inflates the bar and places it below tweetMediaContent in the row's RelativeLayout. Each
	 * button reads its tweet from mAdapter by position, so mAdapter must already hold the rows.
	 */
	public View initQuickView(final int position) {
		final View _view = LayoutInflater.from(getSherlockActivity()).inflate(
				R.layout.tweetquickaction, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.tweetMediaContent);
		_view.setLayoutParams(params);
		// reply
		((LinearLayout) _view.findViewById(R.id.replyButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IntentUtils.replyTweet(getSherlockActivity(), mAdapter
								.getTweetText(position), mAdapter
								.getTweetId(position), mAdapter
								.getTweetUserName(position));
					}
				});
		// retweet
		((LinearLayout) _view.findViewById(R.id.retweetButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IntentUtils.reTweet(getSherlockActivity(), mAdapter
								.getTweetText(position), mAdapter
								.getTweetId(position), mAdapter
								.getTweetUserName(position));
					}
				});
		// share
		((LinearLayout) _view.findViewById(R.id.shareButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IntentUtils.shareTweet(getSherlockActivity(), mAdapter
								.getTweetImageUrl(position), mAdapter
								.getTweetText(position));
					}
				});
		// favorite
		((LinearLayout) _view.findViewById(R.id.favoriteButton))
				.setOnClickListener(new View.OnClickListener() {

					// Marks the star as full at once and sends the request; this bar offers no way
					// to unfavourite.
					@Override
					public void onClick(View v) {
						((ImageView) _view.findViewById(R.id.favoriteImg))
								.setImageResource(R.drawable.star_full);
						IntentUtils.setTweetAsFavourite(getSherlockActivity(),
								mAdapter.getTweetId(position), false);
					}
				});
		// more
		((LinearLayout) _view.findViewById(R.id.moreButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IntentUtils.createDialog(getSherlockActivity(),
								mAdapter.getTweetUserName(position),
								mAdapter.getTweetId(position),
								mAdapter.getTweetImageUrl(position), mAdapter
										.getTweetText(position));
					}
				});
		_view.setVisibility(View.GONE);
		return _view;
	}

	/**
	 * Hides the current bar without detaching it and clears the remembered position.
	 */
	private void hideQuickTweetView() {
		try {
			if (quickActionView != null) {
				lastPositionLongClicked = -1;
				quickActionView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each tap on the image flips the header and action bar together between shown and hidden.
	 */
	@Override
	public void onZoomableImageClicked() {
		try {
			if (topTweetView.getVisibility() == View.VISIBLE) {
				topTweetView.setVisibility(View.GONE);
				getSherlockActivity().getSupportActionBar().hide();
			} else {
				topTweetView.setVisibility(View.VISIBLE);
				getSherlockActivity().getSupportActionBar().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers image options for the link with the %IMG% marker stripped.
	 */
	@Override
	public void onZoomableImageLongPressed() {
		if (imgURL != null) {
			IntentUtils.createImageOptionDialog(getSherlockActivity(),
					imgURL.replace("%IMG%", ""));
		}
	}

	/**
	 * The fields below are written in doInBackground and read in onPostExecute. The task also
	 * writes the fragment's fields directly from the background thread.
	 */
	private class GetTweetInfoTask extends
			AsyncTask<Void, Integer, List<twitter4j.Status>> {
		private long retweetCount = 0;
		private String tweetSource = "";
		private boolean rateLimitReached = false;
		/**
		 * true when no local row existed, so author, date, text and link must also be taken from
		 * the server.
		 */
		private boolean getAllInfo;

		public GetTweetInfoTask(boolean allInfo) {
			getAllInfo = allInfo;
		}

		@Override
		protected List<twitter4j.Status> doInBackground(Void... v) {
			List<twitter4j.Status> conversationStatuses = null;
			String tmpTweet;
			try {
				// One request for the tweet itself; getConversation makes further ones.
				twitter4j.Status status = twitter.showStatus(tweetid);
				tmpTweet = status.getText();
				if (getAllInfo) {
					username = status.getUser().getScreenName();
					realUsername = status.getUser().getName();
					if (prefs.getString("user_name", "").equals(username)) {
						isOwnStatus = true;
					}
					profilePicUrl = status.getUser()
							.getBiggerProfileImageURL();
					date = Utils.dateToString(getSherlockActivity(), status
							.getCreatedAt().getTime());

					String tmpImgUrl = "";
					if (status.getURLEntities() != null) {
						for (URLEntity url : status.getURLEntities()) {
							String urlString = "";
							// A missing expanded URL leaves urlString empty; that empty value is
							// still passed to detectAndMarkImageLinks and used as display text.
							if (url != null && url.getExpandedURL() != null) {
								urlString = url.getExpandedURL().toString();
							}
							tmpImgUrl = Utils.detectAndMarkImageLinks(urlString);
							// remove shortened URL
							String shortUrl = url.getURL().toString();
							String displayUrl = urlString.replaceAll(
									"\\b((ht|f)tp(s?)\\:\\/\\/|www.)", "");
							tmpTweet = tmpTweet.replace(shortUrl, "%L%"
									+ displayUrl);
						}
					}
					// Media entities are handled after URLs, so an attached photo replaces any web
					// link as imgURL, with the %IMG% marker in front.
					if (status.getMediaEntities() != null) {
						for (MediaEntity media : status.getMediaEntities()) {
							tmpImgUrl = "%IMG%" + media.getMediaURL();
							tmpTweet = tmpTweet.replace(media.getURL()
									.toString(), media.getDisplayURL()
									.replaceAll(
											"\\b((ht|f)tp(s?)\\:\\/\\/|www.)",
											""));
						}
					}

					// The %L% markers added above are removed, leaving the shortened links
					// replaced by readable text.
					tweet = (tmpTweet.replaceAll("%L%", ""));
					imgURL = tmpImgUrl;
				} else {
					// In partial mode, the profile images are downloaded to the cache so
					// onPostExecute can load the thumb file.
					DataLoader.downloadSinglePP(ctx, status.getUser()
							.getScreenName(), status.getUser()
							.getBiggerProfileImageURL(), status.getUser()
							.getProfileImageURL(), status.getUser()
							.getOriginalProfileImageURL(), false);
				}
				// Counts, favourite state and source are taken in both modes.
				retweetCount = status.getRetweetCount();
				isFavourite = status.isFavorited();
				tweetSource = status.getSource();
				conversationStatuses = getConversation();

			} catch (TwitterException ee) {
				// Error code 88 sets rateLimitReached, which onPostExecute reports; any other
				// error just leaves the result null.
				if (ee.getErrorCode() == 88) {
					rateLimitReached = true;
				}
			} catch (Exception e) {
				Log.e("Falcon", "getTweetInfoTask", e);
			}
			return conversationStatuses;
		}

		@Override
		protected void onPostExecute(List<twitter4j.Status> result) {
			// In full mode the view is laid out again with the fields fetched above.
			if (getAllInfo) {
				buildContent(null);
			}

			// Rows are built at once by calling the adapter's getView with no recycled view and
			// added to the linear layout, not shown in a ListView.
			if (result != null && result.size() > 0) {
				try {
					mAdapter = new ConversationListAdapter(ctx, result, TweetReader.this);
					// 8 dp of padding, converted to pixels with the screen density.
					int paddingTablet = (int) (8 * getResources()
							.getDisplayMetrics().density);
					conversationLayout.setPadding(paddingTablet, paddingTablet,
							paddingTablet, paddingTablet);
					// Do a loop here....
					for (int i = 0; i < result.size(); i++) {
						View child = null;
						child = mAdapter.getView(i, child, null);
						conversationLayout.addView(child);
					}
					replyCount = result.size();
					// If neither a web page nor an image is showing, the conversation is shown
					// directly, labelled "Full conversation"; otherwise the toggle offers to
					// switch to it.
					if (webView.getVisibility() != View.VISIBLE
							&& ((LinearLayout) globalView
									.findViewById(R.id.uploadedImageLayout))
									.getVisibility() != View.VISIBLE) {
						// webview is invisible
						falconImage.setVisibility(View.GONE);
						scrollViewContainer.setVisibility(View.VISIBLE);
						if (replyCount > 0) {
							contentToggleView.setVisibility(View.VISIBLE);
							contentToggleView
									.setText("Full conversation ("
											+ replyCount + ")");
						}
					} else {
						if (replyCount > 0) {
							contentToggleView.setVisibility(View.VISIBLE);
							contentToggleView
									.setText("Show conversation ("
											+ replyCount + ")");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// No conversation or a failed fetch: replyCount becomes 0, so the content toggles
				// stay hidden.
				replyCount = 0;
				if (rateLimitReached) {
					Crouton.makeText(getSherlockActivity(),
							"Status Rate Limit reached. Blame Twitter.",
							Style.ALERT).show();
				}
			}
			// Reloads the avatar from the cache, which the partial-mode download may have just
			// filled.
			try {
				File imgFile = new File(
						ImageManager.getFilePath(getSherlockActivity())
								+ "/thumb_" + username);
				if (imgFile.exists()) {
					imageLoader.loadBitmapFromFileCache(imgView,
							imgFile.getAbsolutePath(), 0, 0,
							R.drawable.logo_rond, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The source comes as HTML; the lazy pattern removes each tag, so "<a href=x>App</a>"
			// becomes "App".
			if (tweetSource != null && !"".equals(tweetSource)) {
				dateView.setText(date + " via "
						+ tweetSource.replaceAll("\\<.*?>", ""), TextView.BufferType.SPANNABLE);
			}
			// Counts are shown even after a failure, then as 0 replies and 0 retweets.
			replyCountText.setText(replyCount + "");
			retweetCountText.setText(retweetCount + "");
			try {
				// Re-prepares the menu so onPrepareOptionsMenu shows the server's favourite state.
				getSherlockActivity().invalidateOptionsMenu();
			} catch (Exception e) {
			}

			((ProgressBar) globalView.findViewById(R.id.progressBar1))
					.setVisibility(View.GONE);

		}
	}
	
	/**
	 * Takes the Play Store URL as its single parameter, and fills the shared Play Store badge only
	 * when scraping reports success.
	 */
	private class GetPlayStoreInfoTask extends
		AsyncTask<String, Integer, Boolean> {
		
		/**
		 * Filled by getPlayStoreAppInfo in the background and read in onPostExecute; empty strings
		 * mean the value was not found.
		 */
		String appTitle = "", appIconUrl ="", appPromoUrl = "", rating = "", downloads =  "", price = "";
		@Override
		protected Boolean doInBackground(String... url) {
			return getPlayStoreAppInfo(url[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// doInBackground always returns a boolean, so unboxing here cannot meet null.
				if (result) {
					// loading the app informations
					playStoreBadgeView.setVisibility(View.VISIBLE);
					ImageView appIconView = (ImageView) playStoreBadgeView
							.findViewById(R.id.appIcon);
					ImageView appBannerView = (ImageView) playStoreBadgeView
							.findViewById(R.id.appBanner);
					TextView appTitleView = (TextView) playStoreBadgeView
							.findViewById(R.id.appTitle);
					TextView appRatingView = (TextView) playStoreBadgeView
							.findViewById(R.id.appRating);
					if (theme == 1) {
						// light
						appTitleView.setTextColor(getResources().getColor(
								R.color.black));
						appRatingView.setTextColor(getResources().getColor(
								R.color.black));
					} else {
						// dark
						appTitleView.setTextColor(getResources().getColor(
								R.color.holo_white));
						appRatingView.setTextColor(getResources().getColor(
								R.color.holo_white));
					}

					// Html.fromHtml turns the <br/> into a line break, putting the price under the
					// title; the rating and download count are laid out the same way.
					appTitleView
							.setText(
									Html.fromHtml(appTitle + "<br/>(" + price + ")"),
									TextView.BufferType.SPANNABLE);
					appRatingView.setText(
							Html.fromHtml(rating + "<br/>"
									+ downloads), TextView.BufferType.SPANNABLE);
					// The icon is requested 200 px wide; the banner below is requested at screen
					// width.
					imageLoader
							.loadBitmapFromURL(
									appIconView,
									appIconUrl,
									200,
									-1,
									0,
									new ImageLoader.OnLoadCompleteListener() {
										public void onLoadFailed() {
											((ProgressBar) globalView
													.findViewById(R.id.progressBarImage))
													.setVisibility(View.GONE);
										}

										public void onLoadCompleted() {
											((ProgressBar) globalView
													.findViewById(R.id.progressBarImage))
													.setVisibility(View.GONE);
										}
									});
					imageLoader
							.loadBitmapFromURL(
									appBannerView,
									appPromoUrl,
									getResources().getDisplayMetrics().widthPixels,
									-1,
									0,
									new ImageLoader.OnLoadCompleteListener() {
										public void onLoadFailed() {
											((ProgressBar) globalView
													.findViewById(R.id.progressBarImage))
													.setVisibility(View.GONE);
										}

										public void onLoadCompleted() {
											((ProgressBar) globalView
													.findViewById(R.id.progressBarImage))
													.setVisibility(View.GONE);
										}

									});

				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Success means the page was fetched and walked without an exception; fields that were not
		 * found simply stay empty.
		 */
		public boolean getPlayStoreAppInfo(String url) {
			boolean success = false;
			try {
				Document doc;
				// Fails with an exception, and so returns false, if the page does not arrive
				// within 4000 ms.
				doc = Jsoup.connect(url).timeout(4000).get();
				Elements elemts = doc.select("h1");
				for (Element element : elemts) {
					String tagAttrib = element.attr("class");
					String tagText = element.text();
					if (tagAttrib != null && tagAttrib.equals("doc-banner-title")) {
						if (tagText != null && tagText.length() > 0) {							
							appTitle = tagText;
							// The first h1 with the banner-title class and non-empty text becomes
							// the title.
							break;
						}
					}
				}
				Elements divs = doc.select("div");
				for (Element div : divs) {
					String tagAttrib = div.attr("class");
					if ("doc-banner-icon".equals(tagAttrib)) {
						// If the div holds no img, get(0) throws, and the whole scrape reports
						// failure.
						Element image = div.select("img").get(0);
						if (image != null) {
							appIconUrl = image.attr("src");
						} else {
							Log.e("Falcon", "--------- WRONG (icon) :: " +
									div.text());
						}
					} else if ("doc-banner-image-container".equals(tagAttrib)) {
						Element image = div.select("img").get(0);
						if (image != null) {
							appPromoUrl = image.attr("src");
						} else {
							Log.e("Falcon", "--------- WRONG (icon) :: " +
									div.text());
						}
					} else if ("ratings goog-inline-block".equals(tagAttrib)) {
						// Only the first rating div found is kept.
						if ("".equals(rating)) {
							rating = div.attr("title");
						}
					}
					// The div walk stops once the icon, banner and rating are all known.
					if (!"".equals(appIconUrl) && !"".equals(appPromoUrl)
							&& !"".equals(rating)) {
						break;
					}
				}
				Elements descs = doc.select("dd");
				for (Element desc : descs) {
					String tagAttrib = desc.attr("itemprop");
					String tagText = desc.text();
					if (tagAttrib != null && tagAttrib.equals("numDownloads")) {
						if (tagText != null && tagText.length() > 0) {
							Log.e("Falcon", "--------- GOT APP DL  :: " + tagText);
							try {
								// Keeps the text before the first "&lt;"; "1,000 - 5,000&lt;x"
								// gives "DLs : 1,000 - 5,000". A match at index 0 keeps the whole
								// text.
								if (tagText.indexOf("&lt;") > 0) {
									downloads = "DLs : "
											+ tagText.substring(0,
													tagText.indexOf("&lt;"));
								} else {
									downloads = "DLs : " + tagText;
								}
							} catch (Exception e) {								
								Log.e("Falcon", "error parsing Play Store", e);
							}
						}
					} else if (tagAttrib != null && tagAttrib.equals("offers")) {
						if (tagText != null && tagText.length() > 0) {							
							price = tagText;
						}
					}
					// The dd walk stops once both downloads and price are set.
					if (!"".equals(downloads) && !"".equals(price)) {
						break;
					}
				}
				success = true;
			} catch (Exception e) {
				Log.e("Falcon", "Error getting play store info", e);
				success =  false;
			}
			return success;
		}
	}
}
