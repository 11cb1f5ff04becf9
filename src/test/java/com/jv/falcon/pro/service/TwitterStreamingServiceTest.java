package com.jv.falcon.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.data.beans.TweetCols;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.TwitterStandIn;
import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class TwitterStreamingServiceTest {
	/**
	 * Set by start or by the offline test; cleared when a test destroys the service itself, so
	 * tearDown does not destroy it a second time.
	 */
	private ServiceController<TwitterStreamingService> service;

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	/** Runs the service as the system runs a start; waits until its stream is open. */
	private void start(TwitterStandIn standIn, Intent intent) throws InterruptedException {
		// create followed by startCommand mirrors a system start, with flags 0 and start id 1.
		service = Robolectric.buildService(TwitterStreamingService.class, intent).create().startCommand(0, 1);
		Jobs.idleUntil(() -> standIn.openStreams() == 1);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the title of the notification posted under id, or null while none is posted, so
	 * idleUntil can poll it.
	 */
	private static String title(int id) {
		Notification n = notifications().getNotification(id);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void othersActionsOnTheStreamNotify() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = standIn.as("bob");
		Jobs.wifi();
		Robolectric.buildActivity(TweetListActivity.class).setup();
		Intent i;
		// The launch starts several services; this skips ahead to the one for
		// TwitterStreamingService and reuses its intent.
		while (!(i = shadowOf(Jobs.app()).getNextStartedService()).getComponent().getClassName().equals(TwitterStreamingService.class.getName()))
			;
		start(standIn, i);

		Status mine = alice.updateStatus("sunrise over the bay");
		alice.createFriendship("bob");
		Status mention = bob.updateStatus("@alice lunch today?");
		// Notifications arrive from the stream thread, so the test waits for one instead of
		// reading it at once.
		Jobs.idleUntil(() -> title(2) != null);
		assertEquals("Mentioned by @bob", title(2));
		assertNull(title(6)); // alice's own follow
		assertEquals(1, Jobs.prefs().getInt("mentions_count", 0));
		Cursor c = Jobs.app().getContentResolver().query(TweetProvider.CONTENT_URI_MENTIONS, null,
				TweetCols.KEY_TWEETID + " = ?", new String[] {String.valueOf(mention.getId())}, null);
		assertTrue(c.moveToFirst());
		assertEquals("@alice lunch today?", c.getString(c.getColumnIndex(TweetCols.KEY_TWEET)));
		c.close();
		// The mention notification carries two actions.
		assertEquals(2, notifications().getNotification(2).actions.length);
		// The widgets and DashClock redraw from the raised count.
		assertTrue(shadowOf(Jobs.app()).getBroadcastIntents().stream().anyMatch(b -> "falconDashclockUpdate".equals(b.getAction())));

		bob.createFavorite(mine.getId());
		bob.retweetStatus(mine.getId());
		bob.createFriendship("alice");
		bob.sendDirectMessage("alice", "see you at noon");
		// Each kind of action posts under its own id, and the stream delivers them asynchronously,
		// so the wait covers all four.
		Jobs.idleUntil(() -> title(4) != null && title(5) != null && title(6) != null && title(3) != null);
		assertEquals("@bob Favorited", title(4));
		assertEquals("@bob retweeted", title(5));
		assertEquals("@bob Follows you", title(6));
		// The follow notification opens a user.falcon: address naming the follower.
		assertEquals("user.falcon://bob", shadowOf(notifications().getNotification(6).contentIntent).getSavedIntent().getDataString());
		assertEquals("New DM from @bob", title(3));

		standIn.reset(); // the stream breaks off
		// The service must end itself here rather than be destroyed by the test.
		Jobs.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutExtraNotificationsTheFilterStreamBringsMentions() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Jobs.signIn("alice");
		Jobs.wifi();
		// With extra_notifications off, a mention still reaches notification 2, and an empty
		// intent is enough to start the service.
		PreferenceManager.getDefaultSharedPreferences(Jobs.app()).edit().putBoolean("extra_notifications", false).commit();
		start(standIn, new Intent());
		standIn.as("bob").updateStatus("@alice filtered hello");
		Jobs.idleUntil(() -> title(2) != null);
		assertEquals("@alice filtered hello", notifications().getNotification(2).extras.getString(Notification.EXTRA_TEXT));

		// Destroying the service must close its stream. Clearing the field keeps tearDown from
		// destroying it again.
		service.destroy();
		service = null;
		Jobs.idleUntil(() -> standIn.openStreams() == 0);
	}

	@Test
	public void offWifiItStops() throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		// No Wi-Fi was set up in this test, and the service stops itself within its first start
		// command.
		service = Robolectric.buildService(TwitterStreamingService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
