/*
 * Robolectric tests cover the tweet reader, opened over the timeline through openTweet, from a
 * timeline row, or inside TweetDetailActivity. Each test posts through standIn handles, opens one
 * tweet and waits in loaded. It then checks the header, conversation rows, picture, link preview
 * and menu actions against views, preferences, the local TweetProvider and the server. The list
 * field is kept by open, so one test can open several tweets in the same activity. conversation
 * and stored reduce view rows and provider rows to plain values for the assertions.
 */
package com.jv.falcon.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TutorialActivity;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetProfileActivity;
import com.jv.falcon.pro.activities.TweetWriter;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.utils.ImageManager;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.TwitterStandIn;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class TweetReaderTest {
	private TwitterStandIn standIn;
	private Twitter alice, bob;
	/**
	 * Built on the first open call and reused after that.
	 */
	private TweetListActivity list;

	@Before
	public void setUp() throws Exception {
		standIn = Jobs.standIn();
		bob = standIn.as("bob");
		alice = Jobs.signIn("alice");
		// alice follows bob, so his posts can reach her timeline after a refresh.
		alice.createFriendship("bob");
		Jobs.wifi();
	}

	@Test
	public void replyChainIsTheConversationAndFavouriteAndDeleteReachTheServer() throws Exception {
		// a, b and c form a reply chain. carol's retweet of c is what the retweet count of 1 later
		// reflects.
		Status a = bob.updateStatus("Morning @alice, coffee?");
		Status b = alice.updateStatus(new StatusUpdate("@bob yes at ten").inReplyToStatusId(a.getId()));
		Status c = bob.updateStatus(new StatusUpdate("@alice see you #coffee").inReplyToStatusId(b.getId()));
		standIn.as("carol").retweetStatus(c.getId());
		Jobs.refresh();
		list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListFragment timeline = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Jobs.idleUntil(() -> timeline.getListAdapter().getCount() == 3);
		ListView rows = timeline.getListView();
		// Row 0 is the newest post, c, so the reader opens at the end of the chain and lists the
		// whole conversation oldest first.
		timeline.getListAdapter().getView(0, null, rows).findViewById(R.id.listElement).performClick();
		loaded(list);
		assertEquals("@alice see you #coffee", text(list, R.id.readerTweet));
		assertEquals(Arrays.asList("Morning @alice, coffee?", "@bob yes at ten", "@alice see you #coffee"), conversation(list));
		assertEquals("3", text(list, R.id.replyCountText));
		assertEquals("1", text(list, R.id.retweetCountText));
		assertEquals("Full conversation (3)", text(list, R.id.webViewToggle));

		// A favourite waits in the queue for the next refresh; a second tap takes it back.
		shadowOf(list).clickMenuItem(TweetReader.FAVORITE);
		// Each queued id is stored followed by a semicolon, and nothing reaches the server until
		// the refresh.
		assertEquals(c.getId() + ";", Jobs.prefs().getString("queuedFavIds", ""));
		Jobs.refresh();
		Jobs.idleUntil(() -> favourites() == 1);
		shadowOf(list).clickMenuItem(TweetReader.FAVORITE);
		Jobs.idleUntil(() -> favourites() == 0);

		// A conversation row opens that tweet; alice's own can be deleted.
		((ViewGroup) list.findViewById(R.id.scrollContent)).getChildAt(3).findViewById(R.id.listElement).performClick();
		loaded(list);
		// Child 3 of scrollContent is the second conversation row, since those rows start at child
		// 2. The reader now shows b, alice's own reply.
		assertEquals("@bob yes at ten", text(list, R.id.readerTweet));
		shadowOf(list).clickMenuItem(TweetReader.DELETE);
		// Delete removes b from the provider, and the server is then expected to answer 404 for
		// it.
		Jobs.idleUntil(() -> stored(b.getId()) == 0);
		try {
			alice.showStatus(b.getId());
			fail("still on the server");
		} catch (TwitterException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void pictureShowsATapTogglesHeaderAndActionBarAndTheTipShowsOnce() throws Exception {
		// picture posts a 40 by 30 PNG, and the refresh brings it into the timeline before the
		// reader opens.
		Status pic = picture("A heron");
		Jobs.refresh();
		open(pic.getId());
		ImageView image = (ImageView) list.findViewById(R.id.uploadedImage);
		// The timeline's preview has cached it; the cached picture is shown 100 ms later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Jobs.idleUntil(() -> image.getDrawable() != null);
		assertEquals(View.VISIBLE, list.findViewById(R.id.uploadedImageLayout).getVisibility());
		// The bitmap keeps the posted picture's width of 40.
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// The first tap hides the header and the action bar, and the second tap brings both back.
		tap(image);
		assertEquals(View.GONE, list.findViewById(R.id.topTtweetLayout).getVisibility());
		assertFalse(list.getSupportActionBar().isShowing());
		tap(image);
		assertEquals(View.VISIBLE, list.findViewById(R.id.topTtweetLayout).getVisibility());
		assertTrue(list.getSupportActionBar().isShowing());

		// Opening the picture started the tip. Once the tip's dialog is confirmed, opening the
		// tweet again starts no activity.
		Intent tip = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals("ShowTutorialPic", tip.getAction());
		Robolectric.buildActivity(TutorialActivity.class, tip).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		open(pic.getId());
		assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
	}

	@Test
	public void tweetNotStoredIsFetchedAndItsLinkPlaysOrLoadsPerTheBrowserSettings() throws Exception {
		// Neither post is refreshed into storage, so open has to fetch each one; the header then
		// shows the handle with an @.
		Status video = bob.updateStatus("Watch https://www.youtube.com/watch?v=abcDEF12345 now");
		Status page = bob.updateStatus("Read http://example.com/page");
		open(video.getId());
		assertEquals("@bob", text(list, R.id.readerUsername));
		// Tapping the preview adds a player fragment tagged youtubeFrag, holding the video id
		// taken from the link.
		list.findViewById(R.id.videoPreviewLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment) list.getSupportFragmentManager()
				.findFragmentByTag("youtubeFrag");
		assertEquals("abcDEF12345", player.getVideoId());

		open(page.getId());
		// With the default browser settings, the web view loads the link itself.
		assertEquals("http://example.com/page", loadedUrl());
		// The mobile view stands in for the page unless full pages are allowed on Wi-Fi.
		PreferenceManager.getDefaultSharedPreferences(Jobs.app()).edit().putBoolean("mobile_browser", true)
				.putBoolean("full_browser_wifi", false).commit();
		open(page.getId());
		assertEquals("http://www.instapaper.com/m?u=http://example.com/page",
				loadedUrl());
	}

	@Test
	public void detailActivityShowsItsItemAndARowOrAvatarMovesOn() throws Exception {
		Status a = bob.updateStatus("Morning @alice");
		Status b = alice.updateStatus(new StatusUpdate("@bob hi").inReplyToStatusId(a.getId()));
		Jobs.refresh();
		// The detail activity takes the stored tweet's id in item_id, the same extra that a
		// profile row sends.
		TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class,
				new Intent().putExtra("item_id", b.getId())).setup().get();
		loaded(detail);
		assertEquals("@bob hi", text(detail, R.id.readerTweet));
		((ViewGroup) detail.findViewById(R.id.scrollContent)).getChildAt(2).findViewById(R.id.listElement).performClick();
		// Child 2 is the first conversation row, a, the tweet that b replies to.
		loaded(detail);
		assertEquals("Morning @alice", text(detail, R.id.readerTweet));
		// Tapping the author's avatar starts the profile activity for bob, passed as profile_id.
		detail.findViewById(R.id.readerImg).performClick();
		Intent profile = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(TweetProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("bob", profile.getStringExtra("profile_id"));
	}

	@Test
	public void menuAndImageActions() throws Exception {
		Status pic = picture("Heron @carol #birds https://ferry.example.org/timetables/summer-2024");
		Jobs.refresh();
		Jobs.prefs().edit().putBoolean("tutoria02done", true).commit();
		open(pic.getId());
		String media = pic.getMediaEntities()[0].getMediaURL();
		// The tweet text carries the link as a URLSpan with the full address. The bound of 999
		// runs past the end of the text, so the search covers all of it.
		assertEquals("https://ferry.example.org/timetables/summer-2024", ((Spanned) ((TextView) list.findViewById(R.id.readerTweet)).getText())
				.getSpans(0, 999, URLSpan.class)[0].getURL());

		shadowOf(list).clickMenuItem(TweetReader.REPLY);
		Intent reply = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(TweetWriter.class.getName(), reply.getComponent().getClassName());
		assertEquals("reply", reply.getAction());
		// The reply targets this tweet and carries @carol, taken from the text, as its mention.
		assertEquals(pic.getId(), reply.getLongExtra("com.jv.falcon.pro.tweetid", 0));
		assertEquals(Arrays.asList("@carol"), reply.getStringArrayListExtra("com.jv.falcon.pro.mentions"));
		shadowOf(list).clickMenuItem(TweetReader.LINK);
		// LINK opens the picture's media URL, not the link in the text.
		assertEquals(media, shadowOf(Jobs.app()).getNextStartedActivity().getDataString());

		// Someone else's tweet is not deleted.
		shadowOf(list).clickMenuItem(TweetReader.DELETE);
		assertEquals(1, stored(pic.getId()));

		shadowOf(list).clickMenuItem(TweetReader.MUTE);
		AlertDialog mute = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the mute choices is the hashtag. Checking it and confirming stores it followed
		// by %%.
		assertEquals("#birds", mute.getListView().getAdapter().getItem(2));
		mute.getListView().performItemClick(null, 2, 2);
		mute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("#birds%%", Jobs.prefs().getString("muted_keywords", ""));

		// A report also blocks, so the block item then unblocks.
		shadowOf(list).clickMenuItem(TweetReader.SPAM);
		// blocked_users holds each handle followed by %%. The server records alice's report of bob
		// and her block on him.
		Jobs.idleUntil(() -> "bob%%".equals(Jobs.prefs().getString("blocked_users", "")));
		assertEquals(Arrays.asList("alice>bob"), standIn.spamReports());
		assertTrue(alice.showFriendship("alice", "bob").isSourceBlockingTarget());
		// BLOCK on an already blocked user unblocks him, which empties the preference and lifts
		// the server block.
		shadowOf(list).clickMenuItem(TweetReader.BLOCK);
		Jobs.idleUntil(() -> "".equals(Jobs.prefs().getString("blocked_users", "")));
		assertFalse(alice.showFriendship("alice", "bob").isSourceBlockingTarget());

		// A long press on the picture offers to open or save it.
		ImageView image = (ImageView) list.findViewById(R.id.uploadedImage);
		// Only a down event is sent and the looper is advanced a second, past the platform's
		// long-press timeout, so a long press fires rather than a tap.
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Save image", options.getListView().getAdapter().getItem(1));
		// Save image writes the picture under ImageManager.FULL_PATH, so the wait ends once that
		// directory lists a file.
		shadowOf(options).clickOnItem(1);
		Jobs.idleUntil(() -> ImageManager.FULL_PATH.list() != null && ImageManager.FULL_PATH.list().length > 0);
	}

	/**
	 * Posts as bob with a 40 by 30 PNG from TwitterStandIn.png attached as heron.png.
	 */
	private Status picture(String text) throws TwitterException {
		return bob.updateStatus(new StatusUpdate(text).media("heron.png", new ByteArrayInputStream(TwitterStandIn.png(40, 30, 0x3366aa))));
	}

	/** The tweet in place over the timeline, once the server's answer is shown. */
	private void open(long id) throws InterruptedException {
		if (list == null) {
			list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
			// Starts made while the activity was built are cleared, so later started-activity
			// checks see only what the reader launches.
			shadowOf(Jobs.app()).clearNextStartedActivities();
		}
		list.openTweet(id);
		shadowOf(Looper.getMainLooper()).idle();
		loaded(list);
	}

	/**
	 * Runs the looper once, then waits only for progressBar1 to be gone.
	 */
	private static void loaded(android.app.Activity host) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Jobs.idleUntil(() -> host.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
	}

	/**
	 * Returns the URL the reader's web view was last asked to load, as recorded by Robolectric's
	 * shadow.
	 */
	private String loadedUrl() {
		return shadowOf((WebView) list.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Sends a down and an up event 50 ms apart at the same point. It then gives the looper a
	 * second so that handlers posted after the touch run before the caller checks.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Counts alice's favourites on the server and rethrows failures unchecked.
	 */
	private int favourites() {
		try {
			return alice.getFavorites().size();
		} catch (TwitterException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Queries TweetProvider for the item with this id, so the result is 1 if it is stored and 0 if
	 * not. The cursor is closed before returning.
	 */
	private static int stored(long id) {
		android.database.Cursor c = Jobs.app().getContentResolver()
				.query(android.net.Uri.withAppendedPath(TweetProvider.CONTENT_URI_ITEM, "" + id), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Children 0 and 1 of scrollContent are not conversation rows, so reading starts at child 2.
	 * The texts come out in layout order, which is oldest post first in the reply-chain test.
	 */
	private static List<String> conversation(android.app.Activity host) {
		ViewGroup rows = (ViewGroup) host.findViewById(R.id.scrollContent);
		List<String> texts = new ArrayList<String>();
		for (int i = 2; i < rows.getChildCount(); i++)
			texts.add(text(rows.getChildAt(i), R.id.widget_list_data_text));
		return texts;
	}

	private static String text(android.app.Activity host, int id) {
		return text(host.getWindow().getDecorView(), id);
	}

	/**
	 * Expects id to exist under parent and to be a TextView.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
