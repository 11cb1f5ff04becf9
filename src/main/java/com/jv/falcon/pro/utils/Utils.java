/*
 * Static helpers that read tweet text and turn links, mentions and hashtags into what the lists
 * and reader show. Expanded links pass through detectAndMarkImageLinks into the imgURL convention,
 * which getTweetTypeImage later reads back through the image-marker prefix to choose a row badge.
 * Mention and hashtag extraction share the Linkify patterns and their match filter, so the
 * extracted items and the linked spans follow the same word-start rule. The network checks all go
 * through one connected-network lookup, and the two PendingIntent builders derive their request
 * codes from their inputs so that intents with different extras do not overwrite each other.
 */
package com.jv.falcon.pro.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.util.Linkify;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text, date, network and intent helpers shared by the screens, adapters, services and widgets.
 */
public class Utils {

	/**
	 * Fonts from the assets folder, each loaded once.
	 */
	public static class Typefaces {
		/**
		 * Keyed by asset path and guarded by the synchronized get, so concurrent callers share one
		 * Typeface per path for the life of the process.
		 */
		private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

		public static synchronized Typeface get(Context c, String assetPath) {
			Typeface t = cache.get(assetPath);
			if (t == null) {
				t = Typeface.createFromAsset(c.getAssets(), assetPath);
				cache.put(assetPath, t);
			}
			return t;
		}
	}

	/**
	 * Linkify passes for "@name" and "#tag". The profile link ends with the bare screen name, the
	 * search link with the hashtag as written.
	 */
	public static class LinkifyTwitterUsers {
		/**
		 * A run of more than 20 word characters still matches, taking only its first 20.
		 */
		public static final Pattern TWITTER_USER_PATTERN = Pattern.compile("@(\\w{1,20})");
		public static final Pattern TWITTER_TAG_PATTERN = Pattern.compile("#(\\w+)");

		/** A mention or hashtag starts a word: "mail@host.com" and "a#b" hold none. */
		public static final Linkify.MatchFilter twitterUsersMatchFilter = new Linkify.MatchFilter() {
			public boolean acceptMatch(CharSequence s, int start, int end) {
				return start == 0 || !(Character.isLetterOrDigit(s.charAt(start - 1)) || s.charAt(start - 1) == '_');
			}
		};
		/**
		 * Hashtags follow the same word-start rule as mentions.
		 */
		public static final Linkify.MatchFilter twitterTagMatchFilter = twitterUsersMatchFilter;

		public static final Linkify.TransformFilter twitterUsersTransformFilter = new Linkify.TransformFilter() {
			public String transformUrl(Matcher match, String url) {
				// Group 1 drops the "@", so Linkify appends the bare screen name to the profile
				// base.
				return match.group(1);
			}
		};
		public static final Linkify.TransformFilter twitterTagTransformFilter = new Linkify.TransformFilter() {
			public String transformUrl(Matcher match, String url) {
				// The whole match, "#" included, is appended to the search base.
				return url;
			}
		};
	}

	/**
	 * Group 1 is the video id (the same expression as in UserListAdapter.showTweetContent).
	 */
	public static final Pattern youtubePattern = Pattern.compile(
			"(?:youtu\\.be\\/|youtube.com\\/(?:watch\\?.*\\bv=|embed\\/|v\\/)|ytimg\\.com\\/vi\\/)(.+?)(?:[^-a-zA-Z0-9_]|$)",
			Pattern.CASE_INSENSITIVE);
	public static final Pattern linkMarkerPattern = Pattern.compile(Constants.LINK_MARKER);
	public static final Pattern htmlOpenTagPattern = Pattern.compile("<");
	public static final Pattern htmlCloseTagPattern = Pattern.compile(">");
	/** File names of saved pictures. */
	public static final DateFormat photoNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

	/** Group 1: a display link after the "%L%" marker; group 2: a web address. */
	private static final Pattern linkPattern = Pattern.compile(Constants.LINK_MARKER + "(\\S+)|("
			+ Constants.HTTP_MARKER + "\\S+)");

	/**
	 * Picture pages whose image has a known address: {page, image}. Instagram pages all become
	 * "http://instagr.am/p/ID/media/?size=l", which IntentUtils turns back into the page.
	 */
	private static final String[][] pictureServices = {
			{ "(?i)^https?://(?:www\\.)?(?:instagr\\.am|instagram\\.com)/p/([\\w-]+).*", "http://instagr.am/p/$1/media/?size=l" },
			{ "(?i)^https?://(?:www\\.)?twitpic\\.com/(\\w+)$", "http://twitpic.com/show/full/$1" },
			{ "(?i)^https?://(?:www\\.)?imgur\\.com/(\\w+)$", "http://i.imgur.com/$1.jpg" } };

	/** Links in the text: web addresses, and display links marked with "%L%" (without the marker). */
	public static ArrayList<String> extractLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		Matcher m = linkPattern.matcher(text);
		while (m.find()) {
			// Exactly one group is set on each match; group 1 wins, so a display link is stored
			// without its marker.
			links.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return links;
	}

	/** "@name" items, in order, repeats kept. */
	public static ArrayList<String> extractUsernames(String text) {
		return extract(LinkifyTwitterUsers.TWITTER_USER_PATTERN, text);
	}

	/** "#tag" items, in order, repeats kept. */
	public static ArrayList<String> extractHashtags(String text) {
		return extract(LinkifyTwitterUsers.TWITTER_TAG_PATTERN, text);
	}

	private static ArrayList<String> extract(Pattern pattern, String text) {
		ArrayList<String> found = new ArrayList<String>();
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			// The filter is applied by hand here, because Pattern.find ignores the Linkify
			// filters.
			if (LinkifyTwitterUsers.twitterUsersMatchFilter.acceptMatch(text, m.start(), m.end())) {
				found.add(m.group());
			}
		}
		return found;
	}

	/**
	 * Turns a tweet's expanded link into the imgURL convention: "" for no link, "%IMG%" + the image
	 * address for a picture, the https address for a Play Store page, else the link itself.
	 */
	public static String detectAndMarkImageLinks(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}
		if (url.matches("(?i)^https?://[^?#]+\\.(jpe?g|png|gif|bmp)([?#].*)?$")) {
			return Constants.IMG_MARKER + url;
		}
		for (String[] service : pictureServices) {
			if (url.matches(service[0])) {
				return Constants.IMG_MARKER + url.replaceAll(service[0], service[1]);
			}
		}
		if (url.matches("(?i)^https?://play\\.google\\.com/store.*")) {
			return "https://" + url.substring(url.indexOf("://") + 3);
		}
		return url;
	}

	/**
	 * The row badge: a tweet naming the signed-in user, a retweet, a picture, another link; 0 for
	 * none.
	 */
	public static int getTweetTypeImage(Context ctx, SharedPreferences prefs, String tweet, String imgUrl, boolean isRetweet) {
		String me = "@" + prefs.getString(Constants.userNamePref, "");
		for (String user : extractUsernames(tweet)) {
			// A mention of the signed-in user outranks the retweet, picture and link badges, since
			// it is checked first; case is ignored.
			if (user.equalsIgnoreCase(me)) {
				return R.drawable.mentions;
			}
		}
		if (isRetweet) {
			return R.drawable.retweet;
		}
		if (imgUrl == null || imgUrl.length() == 0) {
			return 0;
		}
		// Any non-empty imgUrl without the image marker counts as a link.
		return imgUrl.startsWith(Constants.IMG_MARKER) ? R.drawable.picture : R.drawable.web;
	}

	public static String dateToString(Context ctx, long millis) {
		return DateUtils.formatDateTime(ctx, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

	public static String dateToStringShortText(Context ctx, long millis) {
		return DateUtils.formatDateTime(ctx, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_ABBREV_ALL);
	}

	/** Time since millis: "42s", "5m", "3h", "12d". */
	public static String timeElaplsedText(long millis) {
		// Times in the future clamp to 0 and show as "0s"; each unit is cut, not rounded, so 3700
		// seconds shows as "1h".
		long s = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
		if (s < 60) {
			return s + "s";
		} else if (s < 60 * 60) {
			return s / 60 + "m";
		} else if (s < 24 * 60 * 60) {
			return s / (60 * 60) + "h";
		}
		return s / (24 * 60 * 60) + "d";
	}

	/** 999 stays, 1234 is "1.2K", 2500000 is "2.5M" (tenths cut, not rounded). */
	public static String shortenNumber(int n) {
		if (n < 1000) {
			return String.valueOf(n);
		}
		int unit = n < 1000000 ? 1000 : 1000000;
		// Counts tenths of the unit: 1234 / 100 = 12, which gives "1" and ".2"; 2000 gives 20, and
		// the zero tenth is dropped to give "2K".
		int tenths = n / (unit / 10);
		return tenths / 10 + (tenths % 10 == 0 ? "" : "." + tenths % 10) + (unit == 1000 ? "K" : "M");
	}

	private static NetworkInfo connectedNetwork(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Returns null both when no network is active and when the active one is not connected, so
		// callers need one null check.
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isConnectedToInternet(Context ctx) {
		return connectedNetwork(ctx) != null;
	}

	public static boolean isConnectedOnWifi(Context ctx) {
		NetworkInfo info = connectedNetwork(ctx);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Any connection but a 2G mobile one. */
	public static boolean isOn3GOrWiFI(Context ctx) {
		NetworkInfo info = connectedNetwork(ctx);
		if (info == null) {
			return false;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		// The listed subtypes count as 2G; any other subtype, including ones this switch does not
		// name, counts as fast.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Opens the tweet reader on a tweet. The request code comes from the tweet and the mode (0
	 * timeline, 1 mention, 2 DM), so intents for several tweets live side by side.
	 */
	public static PendingIntent makeTweetReaderPendingIntent(Context ctx, long tweetId, int mode) {
		Intent intent = new Intent(ctx, TweetDetailActivity.class);
		intent.putExtra("item_id", tweetId);
		// For tweetId 5 and mode 1 the code is 5 * 31 + 1 = 156; with flags 0, a later call with
		// the same code and an equal intent returns the existing PendingIntent, keeping its first
		// extras.
		return PendingIntent.getActivity(ctx, Long.valueOf(tweetId).hashCode() * 31 + mode, intent, 0);
	}

	/**
	 * Opens the tweet writer with an action and the extras it reads; failedText is restored as
	 * the saved tweet. The request code comes from all the values, so intents with other values
	 * never reuse each other's extras.
	 */
	public static PendingIntent makeTweetWriterPendingIntent(Context ctx, String action, String type, long tweetId,
			String username, String text, String failedText) {
		Intent intent = new Intent(ctx, TweetWriter.class);
		intent.setAction(action);
		intent.putExtra(Constants.EXTRA_TYPE, type);
		intent.putExtra(Constants.EXTRA_TWEET_ID, tweetId);
		intent.putExtra(Constants.USERNAME_EXTRA, username);
		intent.putExtra(Constants.TWEET_EXTRA, text);
		intent.putExtra(Constants.EXTRA_SAVED_TWEET, failedText);
		// The list hash combines every element in order, with tweetId boxed as a Long and nulls
		// counted as 0, so changing any single value usually changes the code.
		int requestCode = Arrays.asList(action, type, tweetId, username, text, failedText).hashCode();
		return PendingIntent.getActivity(ctx, requestCode, intent, 0);
	}
}
