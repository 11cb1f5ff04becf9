package com.jv.falcon.pro.service;

import static com.jv.falcon.pro.Jobs.app;
import static com.jv.falcon.pro.Jobs.idleUntil;
import static com.jv.falcon.pro.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.fragments.TweetListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TwitterStandIn;
import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class RefreshIntentServiceTest {

	@Test
	public void refreshStoresWhatOthersPostedAndFillsTheMenus() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = standIn.as("bob"), carol = standIn.as("carol");
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		Status herons = bob.updateStatus("Herons at dawn #birds http://example.com/herons");
		carol.retweetStatus(herons.getId());
		carol.updateStatus("@alice the bridge photos are up #photo");
		bob.sendDirectMessage("alice", "Lunch on Friday?");
		alice.createUserList("Birders", true, "");
		alice.createSavedSearch("herons");
		Jobs.wifi();
		TweetListActivity screen = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		// The launch itself starts services, so they are cleared first; the next started service
		// read below is then the one the pull queues.
		shadowOf(app()).clearStartedServices();

		TweetListFragment list = pull(screen);
		// Intent services do not run by themselves under Robolectric, so the started intent is
		// handed to a fresh service instance and handled synchronously on this thread.
		Robolectric.buildIntentService(RefreshIntentService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
		// The retweeted post and carol's mention make two timeline rows, because the retweet does
		// not add a third. The mention counts once under mentions, and bob's message once under
		// DMs.
		assertEquals(2, prefs().getInt("tweet_count", 0));
		assertEquals(1, prefs().getInt("mentions_count", 0));
		assertEquals(1, prefs().getInt("dm_count", 0));
		assertEquals(1, count(TweetProvider.CONTENT_URI_MENTIONS));
		assertEquals(1, count(TweetProvider.CONTENT_URI_DM));
		List<String> timeline = rows(screen, 2);
		// The row text stops at 'example.co' and an ellipsis, so the list shortens the link; the
		// full text is checked on the reader below.
		assertTrue(timeline.toString(), timeline.contains("@bob|Herons at dawn #birds http://example.co\u2026|retweeted by @carol"));
		assertTrue(timeline.toString(), timeline.contains("@carol|@alice the bridge photos are up #photo"));
		// Once the service has stored its data, the pull's refreshing indicator must be off again.
		assertFalse(list.getPullToRefreshListView().isRefreshing());
		// Opening the tweet queues a fragment transaction, and executing pending transactions
		// makes the reader's views findable straight away.
		screen.openTweet(herons.getId());
		screen.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Herons at dawn #birds http://example.com/herons", ((TextView) screen.findViewById(R.id.readerTweet)).getText().toString());
		assertEquals("retweeted by carol", ((TextView) screen.findViewById(R.id.retweetedBy)).getText().toString());
		assertEquals("[Birders]", texts(screen.findViewById(R.id.MenuRightlist_list)).toString());
		assertEquals("[herons]", texts(screen.findViewById(R.id.MenuRightlist_search)).toString());
		assertTrue(texts(screen.findViewById(R.id.MenuRightlist_trends)).containsAll(List.of("#birds", "#photo")));
		assertEquals("2 following", ((TextView) screen.findViewById(R.id.followingCount)).getText().toString());
		// Menu entry 2 with a null argument leads to the single DM row checked next.
		screen.onMenuSelected(2, null);
		screen.getSupportFragmentManager().executePendingTransactions();
		assertEquals("[@bob|Lunch on Friday?|DM to You]", rows(screen, 1).toString());

		// Offline a pull ends at once and the service (widget, schedule) stores nothing.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A new post now exists on the server, so any fetch while offline would raise tweet_count
		// from 2 to 3 and the stored rows from 2 to 3.
		bob.updateStatus("One more heron");
		assertFalse(pull(screen).getPullToRefreshListView().isRefreshing());
		// The offline pull queued no service at all.
		assertNull(shadowOf(app()).getNextStartedService());
		Jobs.refresh();
		// The counts are unchanged, so the new post was not fetched.
		assertEquals(2, prefs().getInt("tweet_count", 0));
		assertEquals(2, count(TweetProvider.CONTENT_URI_ALL));
	}

	@Test
	public void scheduledRefreshNotifiesSendsQueuedFavouritesAndRedrawsWidgets() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = standIn.as("bob");
		alice.createFriendship("bob");
		long first = bob.updateStatus("First heron").getId();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The launch's own refresh is forced, like a pull, the widget's or the sign-in's: no notification.
		Robolectric.buildActivity(TweetListActivity.class).setup();
		// Handling the launch's queued intent stores one tweet and posts no notification with id
		// 23.
		Robolectric.buildIntentService(RefreshIntentService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
		assertEquals(1, prefs().getInt("tweet_count", 0));
		assertNull(shadowOf(notifications).getNotification(23));

		bob.updateStatus("Second heron");
		prefs().edit().putString("queuedFavIds", first + ";").commit();
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The scheduled intent is read from the PendingIntent of the next alarm, so this run takes
		// the alarm's path rather than a forced one.
		Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildIntentService(RefreshIntentService.class, scheduled).create().handleIntent();
		// The title counts both posts, the one stored at launch and the new one, giving 2.
		assertEquals("2 new Tweet(s)", shadowOf(shadowOf(notifications).getNotification(23)).getContentTitle());
		assertEquals("", prefs().getString("queuedFavIds", null));
		idleUntil(() -> favourites(alice) == 1);
		List<String> sent = new ArrayList<String>();
		// Collects every broadcast action sent so far, so that both the widget redraw and the
		// DashClock update can be looked for.
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			sent.add(i.getAction());
		assertTrue(sent.toString(), sent.containsAll(List.of("com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL", "falconDashclockUpdate")));
	}

	@Test
	public void aFailedCallStoresNothingAndTheNextRefreshCatchesUp() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = standIn.as("bob");
		alice.createFriendship("bob");
		bob.updateStatus("@alice Herons at dawn");
		standIn.limitCalls(2); // home timeline and mentions, then the messages are refused

		// -1 marks the failed refresh. The home timeline and mentions were already fetched but
		// must not be stored, and last_read_tweet stays 0.
		assertEquals(-1, DataLoader.refreshAll(app()));
		assertEquals(0, count(TweetProvider.CONTENT_URI_ALL) + count(TweetProvider.CONTENT_URI_MENTIONS));
		assertEquals(0, prefs().getLong("last_read_tweet", 0));
		standIn.limitCalls(0);
		// With the limit lifted, the next refresh returns 1 and now stores the one mention and
		// counts it.
		assertEquals(1, DataLoader.refreshAll(app()));
		assertEquals(1, count(TweetProvider.CONTENT_URI_MENTIONS));
		assertEquals(1, prefs().getInt("mentions_count", 0));
	}

	/**
	 * Returns -1 instead of throwing, so it can sit inside an idleUntil condition.
	 */
	private static int favourites(Twitter t) {
		try {
			return t.getFavorites().size();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the number of rows the provider gives for uri with no selection, and closes the
	 * cursor before returning.
	 */
	private static int count(Uri uri) {
		Cursor c = app().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Pulls the shown list down and lets it go. */
	private static TweetListFragment pull(TweetListActivity screen) {
		TweetListFragment list = (TweetListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		View v = list.getPullToRefreshListView();
		// All events share one down time. The drag starts at y=10 and moves in 50 px steps from 60
		// to 1000, well past the list top, before it is let go.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 1000; y += 50)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
		return list;
	}

	/** The shown list's rows, each as its shown texts joined by "|". */
	private static List<String> rows(TweetListActivity screen, int n) throws Exception {
		ListFragment list = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The adapter is filled asynchronously, so the wait ends only when it exists and holds
		// exactly n rows; n must equal the expected count.
		idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == n);
		ListAdapter adapter = list.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			// Each row is built fresh through the adapter with no convert view, rather than read
			// from the screen.
			View row = adapter.getView(i, null, list.getListView());
			List<String> texts = new ArrayList<String>();
			for (int id : new int[] { R.id.widget_list_data_from, R.id.widget_list_data_text, R.id.widget_list_data_text_retweetedby }) {
				TextView v = (TextView) row.findViewById(id);
				// Hidden fields such as an unused retweeted-by line are skipped, so a plain tweet
				// gives two parts and a retweet three.
				if (v.getVisibility() == View.VISIBLE)
					texts.add(v.getText().toString());
			}
			rows.add(String.join("|", texts));
		}
		return rows;
	}

	/**
	 * Collects the texts of the container's direct children, each of which is cast to TextView.
	 */
	private static List<String> texts(View group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++)
			texts.add(((TextView) ((ViewGroup) group).getChildAt(i)).getText().toString());
		return texts;
	}
}
