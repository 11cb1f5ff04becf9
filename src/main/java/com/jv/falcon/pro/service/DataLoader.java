/*
 * Holds every network fetch as static methods that do their I/O on the calling thread. refreshAll
 * pulls new home tweets, mentions and direct messages into the provider. The load methods fill
 * menu data in "prefs" and broadcast so open menus redraw. The avatar methods cache profile
 * pictures as files. Each call builds a fresh Twitter instance from the stored tokens, so signing
 * in or out takes effect on the next call. The last-read ids and unread counts in prefs are shared
 * state: refreshAll advances them, insertMentionInDB relies on its caller counting, and disconnect
 * clears them.
 */
package com.jv.falcon.pro.service;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.jv.falcon.pro.activities.LoginActivity;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.data.beans.TweetCols;
import com.jv.falcon.pro.utils.Constants;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Status;
import twitter4j.Trend;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Fetches from Twitter into the tweets provider and the "prefs" store. Lists kept in prefs are
 * "%%"-joined with every entry followed by "%%", as IntentUtils writes them. Apart from the two
 * init methods nothing here throws: errors are logged, and refreshAll reports them as -1.
 */
public class DataLoader {

	private static final String TAG = "DataLoader";

	/** Screen names whose avatar is being fetched, so repeated binds start one download each. */
	private static final Set<String> sPendingAvatars = Collections.synchronizedSet(new HashSet<String>());

	/** The callers' cb and tf are always null; only the returned instance is used. */
	public static Twitter initTwitterInstance(Context ctx, ConfigurationBuilder cb, TwitterFactory tf) {
		// The passed values are overwritten, so each call reads the current tokens from prefs.
		cb = buildConfiguration(ctx);
		tf = new TwitterFactory(cb.build());
		return tf.getInstance();
	}

	public static ImageUpload initImageUpload(Context ctx) {
		// Built from the same credentials, so uploads go out as the signed-in user.
		return new ImageUploadFactory(buildConfiguration(ctx).build()).getInstance(MediaProvider.TWITTER);
	}

	// URLs are left to twitter4j's own settings, so only the credentials are set here.
	private static ConfigurationBuilder buildConfiguration(Context ctx) {
		// Signed out, both token reads return null, which leaves a configuration with only the
		// consumer key and secret; LoginActivity uses that for the request token.
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(Constants.OAuthConsumerKey)
			.setOAuthConsumerSecret(Constants.OAuthConsumerSecret)
			.setOAuthAccessToken(prefs.getString(Constants.tokenPref, null))
			.setOAuthAccessTokenSecret(prefs.getString(Constants.tokenSecretPref, null));
		return cb;
	}

	/**
	 * Stores the home tweets, mentions and direct messages newer than the last stored ids and adds
	 * the new ones to the unread counts. Returns the number of new home tweets, 0 when there are
	 * none, and -1 when signed out or on any error (then nothing is stored).
	 */
	public static int refreshAll(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Without a stored token no network call is made at all.
		if (prefs.getString(Constants.tokenPref, null) == null) {
			return -1;
		}
		try {
			Twitter twitter = initTwitterInstance(ctx, null, null);
			// The signed-in screen name, stored in every row and used to tell sent messages from
			// received ones.
			String user = prefs.getString(Constants.userNamePref, "");
			// 0 means nothing stored yet; paging then asks for the latest page without a since id.
			long lastTweet = prefs.getLong(Constants.lastReadTweetIdPref, 0);
			long lastMention = prefs.getLong(Constants.lastReadMentionIdPref, 0);
			long lastDM = prefs.getLong(Constants.lastDMIdPref, 0);

			// Everything is fetched before anything is stored, so a failed call leaves the ids as
			// they were and the next refresh asks again.
			ResponseList<Status> home = twitter.getHomeTimeline(paging(lastTweet));
			ResponseList<Status> mentions = twitter.getMentionsTimeline(paging(lastMention));
			List<DirectMessage> messages = new ArrayList<DirectMessage>(twitter.getDirectMessages(paging(lastDM)));
			// Sent and received messages are both fetched after the same lastDM, the highest
			// message id of either kind seen so far.
			messages.addAll(twitter.getSentDirectMessages(paging(lastDM)));

			// The timeline shows mention=0 rows and the mentions list mention=1 rows, so a mention
			// that is also in the home timeline gets one row in each. Within one list a tweet is
			// stored once.
			List<ContentValues> rows = new ArrayList<ContentValues>();
			// Keys are "uri/tweetid", so an id can be new once in each list but only once within a
			// list.
			Set<String> seen = new HashSet<String>();
			// Keyed by screen name, so each author's avatar is fetched once per refresh.
			Map<String, User> authors = new LinkedHashMap<String, User>();
			int newTweets = 0, newMentions = 0, newDMs = 0;
			for (Status s : home) {
				ContentValues row = statusRow(s, user, 0);
				if (isNew(ctx, seen, TweetProvider.CONTENT_URI_ALL, row)) {
					rows.add(row);
					// shown(s) gives the original author for a retweet, whose avatar the row
					// shows.
					authors.put(shown(s).getUser().getScreenName(), shown(s).getUser());
					newTweets++;
				}
				// The since id moves past every fetched tweet, stored or skipped, so duplicates
				// are not fetched again; it uses s.getId(), the retweet's own id, while the row
				// keeps the original's id.
				lastTweet = Math.max(lastTweet, s.getId());
			}
			for (Status s : mentions) {
				ContentValues row = statusRow(s, user, 1);
				if (isNew(ctx, seen, TweetProvider.CONTENT_URI_MENTIONS, row)) {
					rows.add(row);
					authors.put(shown(s).getUser().getScreenName(), shown(s).getUser());
					newMentions++;
				}
				lastMention = Math.max(lastMention, s.getId());
			}
			// Sent messages are stored too but are not unread.
			for (DirectMessage dm : messages) {
				ContentValues row = messageRow(dm, user);
				if (isNew(ctx, seen, TweetProvider.CONTENT_URI_DM, row)) {
					rows.add(row);
					authors.put(dm.getSenderScreenName(), dm.getSender());
					// Only messages from other people count as unread; for sent ones the sender
					// equals the signed-in name.
					if (!user.equals(dm.getSenderScreenName())) {
						newDMs++;
					}
				}
				lastDM = Math.max(lastDM, dm.getId());
			}

			// All three lists go in one bulkInsert, which is skipped when nothing is new.
			if (rows.size() > 0) {
				ctx.getContentResolver().bulkInsert(TweetProvider.CONTENT_URI_ALL, rows.toArray(new ContentValues[rows.size()]));
			}
			// Ids and counts are written in one commit after the insert, and the new items are
			// added to what was still unread: 3 unread plus 5 new home tweets stores 8, and the
			// method returns 5.
			prefs.edit()
				.putLong(Constants.lastReadTweetIdPref, lastTweet)
				.putLong(Constants.lastReadMentionIdPref, lastMention)
				.putLong(Constants.lastDMIdPref, lastDM)
				.putInt(Constants.tweetCountPref, prefs.getInt(Constants.tweetCountPref, 0) + newTweets)
				.putInt(Constants.mentionsCountPref, prefs.getInt(Constants.mentionsCountPref, 0) + newMentions)
				.putInt(Constants.dmCountPref, prefs.getInt(Constants.dmCountPref, 0) + newDMs)
				.commit();

			// Avatars come last, after the counts are saved, and downloadSinglePP catches its own
			// errors, so a failed picture never turns the result into -1; force false keeps
			// avatars already cached.
			for (User u : authors.values()) {
				downloadSinglePP(ctx, u.getScreenName(), u.getBiggerProfileImageURL(), u.getProfileImageURL(), u.getOriginalProfileImageURL(), false);
			}
			return newTweets;
		} catch (Exception e) {
			Log.e(TAG, "refreshAll", e);
			return -1;
		}
	}

	// The first refresh has no id to start after, and since_id 0 is refused, so it asks for a
	// plain page.
	private static Paging paging(long sinceId) {
		// At most 200 items per list are fetched in one refresh.
		Paging p = new Paging(1, 200);
		if (sinceId > 0) {
			p.setSinceId(sinceId);
		}
		return p;
	}

	/** False when the list behind view already holds the row's tweetid, or seen already had it. */
	private static boolean isNew(Context ctx, Set<String> seen, Uri view, ContentValues row) {
		String id = row.getAsString(TweetCols.KEY_TWEETID);
		// add returns false for a key already taken in this run, which skips the provider query.
		if (!seen.add(view + "/" + id)) {
			return false;
		}
		// The query goes to the given view, so the same tweetid stored under another list does not
		// count as stored.
		Cursor c = ctx.getContentResolver().query(view, new String[] {TweetCols._ID},
				TweetCols.KEY_TWEETID + " = ?", new String[] {id}, null);
		// A null cursor counts as not stored, so the row is inserted.
		boolean stored = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		return !stored;
	}

	// A retweet is shown as the original tweet, like ConversationListAdapter shows it.
	private static Status shown(Status s) {
		return s.isRetweet() ? s.getRetweetedStatus() : s;
	}

	/**
	 * The row shows the original of a retweet, with the retweeter in source and the time of the
	 * retweet. Columns: fromUser, fromUserRealName, tweet, img, pubdate, tweetid, retweet,
	 * source ("" when not a retweet: the provider's mute filter compares it), mention, dm, user.
	 */
	private static ContentValues statusRow(Status s, String user, int mention) {
		Status t = shown(s);
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_FROM, t.getUser().getScreenName());
		v.put(TweetCols.KEY_FROM_REAL_NAME, t.getUser().getName());
		putText(v, t.getText(), t.getURLEntities(), t.getMediaEntities());
		v.put(TweetCols.KEY_PUBDATE, s.getCreatedAt().getTime());
		// The id is the original's, so two retweets of one tweet share a tweetid and the second is
		// skipped as a duplicate.
		v.put(TweetCols.KEY_TWEETID, t.getId());
		v.put(TweetCols.KEY_RETWEET, s.isRetweet() ? 1 : 0);
		v.put(TweetCols.KEY_SOURCE, s.isRetweet() ? s.getUser().getScreenName() : "");
		v.put(TweetCols.KEY_MENTION, mention);
		v.put(TweetCols.KEY_DM, 0);
		v.put(TweetCols.KEY_USER, user);
		return v;
	}

	// DBListAdapter shows "DM to @source" when the signed-in user sent the message.
	private static ContentValues messageRow(DirectMessage dm, String user) {
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_FROM, dm.getSenderScreenName());
		v.put(TweetCols.KEY_FROM_REAL_NAME, dm.getSender().getName());
		putText(v, dm.getText(), dm.getURLEntities(), dm.getMediaEntities());
		v.put(TweetCols.KEY_PUBDATE, dm.getCreatedAt().getTime());
		// Message ids share the tweetid column; for messages, duplicates are checked only against
		// the DM view.
		v.put(TweetCols.KEY_TWEETID, dm.getId());
		v.put(TweetCols.KEY_RETWEET, 0);
		v.put(TweetCols.KEY_SOURCE, dm.getRecipientScreenName());
		v.put(TweetCols.KEY_MENTION, 0);
		v.put(TweetCols.KEY_DM, 1);
		v.put(TweetCols.KEY_USER, user);
		return v;
	}

	/**
	 * tweet: short URLs replaced by "%L%"+expanded URL (display URL when none). img: the last link's
	 * Utils.detectAndMarkImageLinks result, or "%IMG%"+media URL when there is a picture.
	 */
	private static void putText(ContentValues v, String text, URLEntity[] urls, MediaEntity[] medias) {
		String img = "";
		if (urls != null) {
			for (URLEntity url : urls) {
				// img is overwritten for every link, so only the last URL entity decides it, and
				// any media entity below overrides all links; with neither, img stays empty.
				img = Utils.detectAndMarkImageLinks(url.getExpandedURL() != null ? url.getExpandedURL() : "");
				// Each short URL is replaced wherever it occurs, becoming LINK_MARKER followed by
				// the expanded address, or by the display address when there is no expanded one.
				text = text.replace(url.getURL(), Constants.LINK_MARKER + (url.getExpandedURL() != null ? url.getExpandedURL() : url.getDisplayURL()));
			}
		}
		if (medias != null) {
			for (MediaEntity media : medias) {
				img = Constants.IMG_MARKER + media.getMediaURL();
				// Media links keep their display URL with HTTP_MARKER removed; replaceAll treats
				// HTTP_MARKER as a regular expression.
				text = text.replace(media.getURL(), Constants.LINK_MARKER + media.getDisplayURL().replaceAll(Constants.HTTP_MARKER, ""));
			}
		}
		v.put(TweetCols.KEY_TWEET, text);
		v.put(TweetCols.KEY_IMG, img);
	}

	/** A mention from the stream; the caller has already counted it. */
	public static void insertMentionInDB(Context ctx, Status status) {
		try {
			String user = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(Constants.userNamePref, "");
			// mention 1 puts the row in the mentions list only; the empty set means only rows
			// already stored in that list are checked.
			ContentValues row = statusRow(status, user, 1);
			// bulkInsert, unlike insert, notifies the lists.
			if (isNew(ctx, new HashSet<String>(), TweetProvider.CONTENT_URI_MENTIONS, row)) {
				ctx.getContentResolver().bulkInsert(TweetProvider.CONTENT_URI_ALL, new ContentValues[] {row});
			}
		} catch (Exception e) {
			Log.e(TAG, "insertMentionInDB", e);
		}
	}

	/**
	 * Saves the bigger avatar (the normal one if that fails) as the cache file "thumb_"+screenName.
	 * An existing file is kept unless force is set.
	 */
	public static void downloadSinglePP(Context ctx, String screenName, String biggerUrl, String normalUrl,
			String originalUrl, boolean force) {
		try {
			// The path must match what the avatar readers build from ImageManager.getFilePath and
			// avatarFilePrefix.
			File file = new File(ImageManager.getFilePath(ctx) + "/" + Constants.avatarFilePrefix + screenName);
			// With force false an existing file returns at once, so a cached picture stays until a
			// forced download.
			if (file.exists() && !force) {
				return;
			}
			// Creates the cache directory on first use; if it already exists, nothing changes.
			file.getParentFile().mkdirs();
			// The first address that downloads wins; if both fail, any old file is left in place.
			for (String url : new String[] {biggerUrl, normalUrl}) {
				if (url != null && download(url, file)) {
					return;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadSinglePP " + screenName, e);
		}
	}

	// Written to a temporary file first, so readers never see half an image.
	private static boolean download(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 returns false, so the caller tries the next address.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			// The rename swaps the finished file in one step; if it fails, false makes the caller
			// try the next address.
			return tmp.renameTo(file);
		} catch (Exception e) {
			Log.e(TAG, "download " + url, e);
			// The partial temporary file is deleted so the next attempt starts clean.
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Looks the user up for the avatar address on a background thread, then downloads it. */
	public static void downloadSinglePPThreaded(final Context ctx, final String screenName, final boolean force) {
		// A second request for the same name while one is running returns at once.
		if (!sPendingAvatars.add(screenName)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					// The file is checked again on the thread, so no user lookup is spent on an
					// avatar that is already cached.
					if (force || !new File(ImageManager.getFilePath(ctx) + "/" + Constants.avatarFilePrefix + screenName).exists()) {
						User u = initTwitterInstance(ctx, null, null).showUser(screenName);
						downloadSinglePP(ctx, screenName, u.getBiggerProfileImageURL(), u.getProfileImageURL(),
								u.getOriginalProfileImageURL(), force);
					}
				} catch (Exception e) {
					Log.e(TAG, "downloadSinglePPThreaded " + screenName, e);
				} finally {
					// Removed in finally, so a failed lookup does not block later requests for
					// that name.
					sPendingAvatars.remove(screenName);
				}
			}
		}.start();
	}

	/** Follower and following counts, name and picture of the signed-in user, for the left menu. */
	public static void loadFollowCounts(Context ctx) {
		try {
			// verifyCredentials returns the signed-in user's own profile.
			User me = initTwitterInstance(ctx, null, null).verifyCredentials();
			ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putInt(Constants.followerCountPref, me.getFollowersCount())
				.putInt(Constants.followingCountPref, me.getFriendsCount())
				.putString(Constants.realUserNamePref, me.getName())
				.putString(Constants.userPicUrlPref, me.getBiggerProfileImageURL())
				.commit();
			// TweetListActivity's receiver reloads the left menu on this broadcast.
			ctx.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_FOLLOW_COUNT));
		} catch (Exception e) {
			Log.e(TAG, "loadFollowCounts", e);
		}
	}

	/** saved_lists and saved_listsIds, paired by position. */
	public static void loadUserLists(Context ctx) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			StringBuilder names = new StringBuilder(), ids = new StringBuilder();
			// Names and ids are appended in the same loop, so entry i of each string belongs to
			// the same list.
			for (UserList list : initTwitterInstance(ctx, null, null).getUserLists(prefs.getString(Constants.userNamePref, ""))) {
				names.append(list.getName()).append(Constants.SEPARATOR);
				ids.append(list.getId()).append(Constants.SEPARATOR);
			}
			// Both strings go in one commit, so readers never get names and ids from different
			// fetches.
			prefs.edit()
				.putString(Constants.savedListsPref, names.toString())
				.putString(Constants.savedListsIdsPref, ids.toString())
				.commit();
			ctx.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_LISTS));
		} catch (Exception e) {
			Log.e(TAG, "loadUserLists", e);
		}
	}

	/** saved_searchces and saved_searchesIds, paired by position. */
	public static void loadSavedSearches(Context ctx) {
		try {
			StringBuilder queries = new StringBuilder(), ids = new StringBuilder();
			// The whole set is rebuilt each time, so a deleted search drops out of the menu.
			for (SavedSearch search : initTwitterInstance(ctx, null, null).getSavedSearches()) {
				queries.append(search.getQuery()).append(Constants.SEPARATOR);
				ids.append(search.getId()).append(Constants.SEPARATOR);
			}
			ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString(Constants.savedSearchesPref, queries.toString())
				.putString(Constants.savedSearchesIdsPref, ids.toString())
				.commit();
			ctx.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_SAVED_SEARCHES));
		} catch (Exception e) {
			Log.e(TAG, "loadSavedSearches", e);
		}
	}

	/**
	 * World trends (place 1), then the trends of the place closest to the last known location.
	 * Without a known location the local trends are left as they were.
	 */
	public static void loadTrends(Context ctx) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			Twitter twitter = initTwitterInstance(ctx, null, null);
			// Global trends are saved and broadcast before the location step, so they show even
			// when the local lookup fails.
			prefs.edit().putString(Constants.savedGlobalTrendsPref, trendNames(twitter, 1)).commit();
			ctx.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_GLOBAL_TRENDS));

			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			android.location.Location here = null;
			// Enabled providers are tried in order and the first with a last known fix is used; no
			// new fix is requested, so there is never a wait for location.
			for (String provider : lm.getProviders(true)) {
				if (here == null) {
					here = lm.getLastKnownLocation(provider);
				}
			}
			if (here != null) {
				// The first place from getClosestTrends is used; an empty result throws, the catch
				// logs it, and the local trends stay as they were.
				int woeid = twitter.getClosestTrends(new GeoLocation(here.getLatitude(), here.getLongitude())).get(0).getWoeid();
				prefs.edit().putString(Constants.savedLocalTrendsPref, trendNames(twitter, woeid)).commit();
				ctx.sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_LOCAL_TRENDS));
			}
		} catch (Exception e) {
			Log.e(TAG, "loadTrends", e);
		}
	}

	private static String trendNames(Twitter twitter, int woeid) throws TwitterException {
		StringBuilder names = new StringBuilder();
		// Only names are kept, each followed by SEPARATOR: trends A and B give A, SEPARATOR, B,
		// SEPARATOR.
		for (Trend trend : twitter.getPlaceTrends(woeid).getTrends()) {
			names.append(trend.getName()).append(Constants.SEPARATOR);
		}
		return names.toString();
	}

	/**
	 * Signs out: forgets the account's prefs (settings, tips and drafts stay), empties the tweets
	 * table, stops the stream and opens the sign-in screen.
	 */
	public static void disconnect(SharedPreferences.Editor editor, Context ctx) {
		try {
			// Only these keys are removed; any other key in "prefs" stays.
			for (String key : new String[] {Constants.tokenPref, Constants.tokenSecretPref, Constants.userNamePref,
					Constants.realUserNamePref, Constants.userPicUrlPref, Constants.tweetCountPref,
					Constants.mentionsCountPref, Constants.dmCountPref, Constants.followerCountPref,
					Constants.followingCountPref, Constants.lastReadTweetIdPref, Constants.lastReadMentionIdPref,
					Constants.lastDMIdPref, Constants.savedListsPref, Constants.savedListsIdsPref,
					Constants.savedSearchesPref, Constants.savedSearchesIdsPref, Constants.savedGlobalTrendsPref,
					Constants.savedLocalTrendsPref, Constants.blockedUsersPref, Constants.QUEUED_FAVORITE_IDS}) {
				editor.remove(key);
			}
			// Committed first, so any refresh that starts after this point finds no token and
			// returns -1.
			editor.commit();
			// With no selection, every row of every list is deleted.
			ctx.getContentResolver().delete(TweetProvider.CONTENT_URI_ALL, null, null);
			ctx.stopService(new Intent(ctx, TwitterStreamingService.class));
			// The widgets and DashClock redraw from the counts that were just removed.
			sendUpdateBroadcasts(ctx);
			Intent login = new Intent(ctx, LoginActivity.class);
			// NEW_TASK is required when ctx is not an activity; CLEAR_TASK removes the signed-in
			// screens so back cannot return to them.
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(login);
		} catch (Exception e) {
			Log.e(TAG, "disconnect", e);
		}
	}

	/**
	 * Tells the widgets and the DashClock extension to redraw from the counts. Not sent by
	 * refreshAll: the widgets' redraw can itself lead to refreshAll.
	 */
	public static void sendUpdateBroadcasts(Context ctx) {
		// NewScrollWidgetProvider reads getExtras(), so the intent must carry one.
		ctx.sendBroadcast(new Intent(Constants.CUSTOM_UPDATE_NORMAL)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		ctx.sendBroadcast(new Intent("falconDashclockUpdate"));
	}
}
