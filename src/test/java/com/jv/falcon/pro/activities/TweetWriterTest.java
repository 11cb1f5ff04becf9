package com.jv.falcon.pro.activities;

import static com.jv.falcon.pro.Jobs.app;
import static com.jv.falcon.pro.Jobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.fragments.TweetListFragment;
import com.jv.falcon.pro.fragments.TweetProfile;
import com.jv.falcon.pro.service.RefreshIntentService;
import com.jv.falcon.pro.utils.ImageManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterStandIn;
import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.Twitter;
import unnamed.WidgetHelper;

@RunWith(RobolectricTestRunner.class)
public class TweetWriterTest {
	/**
	 * Fetched once per test instance; JUnit 4 builds a new instance for each test, notified reads
	 * from it, and the failure test clears it between its cases.
	 */
	private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void tweetReplyRetweetAndMessageReachTheStandIn() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		Twitter bob = standIn.as("bob");
		standIn.as("carol");
		bob.createFriendship("alice");
		alice.createFriendship("bob");
		// The tweet mentions both alice and carol, so the reply below has to keep carol and drop
		// the signed-in user.
		Status hello = bob.updateStatus("hello @alice and @carol");
		Jobs.refresh();
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();

		// The menu item starts the writer as a new activity; writer() picks that intent off the
		// started-activity queue.
		shadowOf(list).clickMenuItem(1);
		send(writer(), "first words");
		assertEquals("first words", latest(alice, 1).getText());
		notified(TweetWriter.NOTIF_TWEET_SUCCESS_ID, "Tweet successful");
		// With the default preferences a successful tweet starts the refresh service with
		// forceRefresh set; the failure test turns this preference off and expects false.
		assertTrue(refreshForced());

		ListFragment timeline = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The list loads asynchronously, so its first row exists only after idling.
		idleUntil(() -> timeline.getListAdapter().getCount() > 0);
		View row = timeline.getListAdapter().getView(0, null, timeline.getListView());
		((TweetListFragment) timeline).onItemLongPressed(hello.getId(), row, 0, 0);
		row.findViewById(R.id.replyButton).performClick();
		// null keeps the text the writer was opened with, here the prefilled mentions.
		send(writer(), null);
		Status reply = latest(alice, 2);
		// Worked case: bob wrote "hello @alice and @carol", so the reply names the author and
		// carol, each followed by a space, and leaves out alice herself.
		assertEquals("@bob @carol ", reply.getText());
		assertEquals(hello.getId(), reply.getInReplyToStatusId());

		row.findViewById(R.id.retweetButton).performClick();
		// Sent unchanged from the retweet button, the writer posts a retweet of hello rather than
		// a new text.
		send(writer(), null);
		assertEquals(hello.getId(), latest(alice, 3).getRetweetedStatus().getId());

		list.openProfile("bob");
		// Runs the profile's fragment transaction so that content_frame holds the TweetProfile
		// before dmAction is called.
		shadowOf(Looper.getMainLooper()).idle();
		((TweetProfile) list.getSupportFragmentManager().findFragmentById(R.id.content_frame)).dmAction();
		send(writer(), "see you at noon");
		// Direct messages arrive asynchronously, so bob's inbox is polled until one shows.
		List<DirectMessage> dms = until(() -> bob.getDirectMessages(), l -> l.size() > 0);
		assertEquals("see you at noon", dms.get(0).getText());
		assertEquals("alice", dms.get(0).getSenderScreenName());
	}

	@Test
	public void linksCountAs20AndALongerTextGoesThroughTwitLonger() throws Exception {
		Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		TweetWriter writer = open(new Intent("compose"));
		TextView count = (TextView) writer.findViewById(R.id.charCount);
		// Worked count: 21 times five characters is 105, and the 45-character link counts as 20,
		// so 140 - 105 - 20 leaves 15 and the label says links are shortened.
		String linked = "word ".repeat(21) + "http://example.com/a/path/of/forty/five/chars";
		writer.textView.setText(linked);
		assertEquals("15\nLinks shortened", count.getText().toString());
		writer.findViewById(R.id.sendButton).performClick();
		// The link is kept in the tweet exactly as typed.
		assertEquals(linked, latest(alice, 1).getText());

		writer = open(new Intent("compose"));
		count = (TextView) writer.findViewById(R.id.charCount);
		// 30 times five is 150 characters, so 140 - 150 gives -10, which switches TwitLonger on
		// instead of refusing the text.
		String text = "word ".repeat(30);
		writer.textView.setText(text);
		assertEquals("-10\nTwitLonger ON", count.getText().toString());
		writer.findViewById(R.id.sendButton).performClick();
		String tweeted = latest(alice, 2).getText();
		// Only the head of the text is tweeted, with a link as its last word.
		assertTrue(tweeted, tweeted.startsWith("word word"));
		String whole = tweeted.substring(tweeted.lastIndexOf(' ') + 1);
		// Fetching that link must give back the whole text.
		assertEquals(text, new String(new URL(whole).openStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void aPictureFromTheCameraIsUploadedWithTheText() throws Exception {
		Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		TweetWriter writer = open(new Intent("compose"));
		writer.textView.setText("the view");
		writer.findViewById(R.id.cameraButton).performClick();
		// The camera intent is captured instead of run, so the test writes the picture where the
		// writer reads it and then delivers RESULT_OK itself.
		Intent camera = shadowOf(writer).getNextStartedActivityForResult().intent;
		File shot = new File(ImageManager.FULL_PATH, "last_falcon_pic.jpg");
		Files.write(shot.toPath(), TwitterStandIn.png(8, 8, 0x3366cc));
		shadowOf(writer).receiveResult(camera, Activity.RESULT_OK, null);
		// Lets the writer's delayed handling of the result run; that handling adds a placeholder
		// link to the text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("the view pic.twitter.com/xxxx ", writer.textView.getText().toString());

		writer.findViewById(R.id.sendButton).performClick();
		Status tweet = latest(alice, 1);
		// On send the placeholder gives way to a real link, and the picture arrives as one media
		// entity.
		assertTrue(tweet.getText(), tweet.getText().startsWith("the view http://"));
		assertEquals(1, tweet.getMediaEntities().length);
	}

	@Test
	public void aDraftSurvivesLeavingAndComingBack() throws Exception {
		Jobs.standIn();
		// Left from the launcher's compose, back through the widget's.
		ActivityController<TweetWriter> first = Robolectric.buildActivity(TweetWriter.class, new Intent("compose")).setup();
		first.get().textView.setText("half a thought");
		// The first writer goes through its whole teardown before the second one opens, and the
		// draft must outlive it.
		first.pause().stop().destroy();

		// The widget's pending intent is built with empty strings and a zero tweet id, so the new
		// writer has no text of its own and shows the saved draft.
		TweetWriter again = open(shadowOf(WidgetHelper.buildComposePendingIntent(app(), "", 99, "", 0L, "", "")).getSavedIntent());
		assertEquals("half a thought", again.textView.getText().toString());
		assertEquals("Saved Draft", ((TextView) again.findViewById(R.id.tweetTypeInfo)).getText().toString());
	}

	@Test
	public void aTooLongMessageIsRefusedAndTheRetweetTipShowsUntilConfirmed() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Jobs.signIn("alice");
		Twitter bob = standIn.as("bob");
		bob.createFriendship("alice");
		// The dm action names bob as the recipient and gives an empty starting text.
		ActivityController<TweetWriter> screen = Robolectric.buildActivity(TweetWriter.class, new Intent("dm").setClass(app(), TweetWriter.class)
				.putExtra("com.jv.falcon.pro.username", "bob").putExtra("com.jv.falcon.pro.status", "")).setup();
		TweetWriter dm = screen.get();
		// 150 characters is over the limit, and a message has no TwitLonger way out.
		dm.textView.setText("word ".repeat(30));
		dm.findViewById(R.id.sendButton).performClick();
		assertEquals("Message is too long !", ShadowToast.getTextOfLatestToast());
		assertTrue(bob.getDirectMessages().isEmpty());
		// the text stays to be shortened, and after the device turns it still goes as a message
		assertFalse(dm.isFinishing());
		// recreate() rebuilds the activity the way a configuration change does; the new writer
		// must still send a message.
		dm = screen.recreate().get();
		dm.textView.setText("word");
		dm.findViewById(R.id.sendButton).performClick();
		assertEquals("word", until(() -> bob.getDirectMessages(), l -> l.size() > 0).get(0).getText());

		Intent retweet = new Intent("retweet").putExtra("com.jv.falcon.pro.username", "bob")
				.putExtra("com.jv.falcon.pro.status", "hi").putExtra("com.jv.falcon.pro.tweetid", 7L);
		// The first retweet writer starts the retweet tip through the application, so the tip
		// appears on the application's started-activity queue.
		open(retweet);
		Intent tip = shadowOf(app()).getNextStartedActivity();
		assertEquals("ShowTutorialRT", tip.getAction());
		Robolectric.buildActivity(TutorialActivity.class, tip).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		open(retweet);
		// Once the tip is confirmed, opening a retweet writer starts nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void namesCompleteFromTheStoredTweets() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		standIn.as("bob").updateStatus("one");
		standIn.as("carol").updateStatus("two");
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		// Refresh stores bob's and carol's tweets, and completion draws its names from those
		// stored tweets.
		Jobs.refresh();

		TweetWriter writer = open(new Intent("compose"));
		writer.textView.setText("hi @b");
		// The cursor sits at the end of "hi @b", so the appended o extends the word to @bo and
		// filtering starts.
		writer.textView.setSelection(5);
		writer.textView.append("o");
		ListAdapter names = writer.textView.getAdapter();
		// Filtering runs asynchronously; only bob starts with bo, so exactly one name remains.
		idleUntil(() -> names.getCount() == 1);
		assertEquals("@bob", names.getItem(0));
	}

	@Test
	public void aFailedTweetNotifiesAndItsTapReopensTheWriterWithTheText() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Jobs.signIn("alice");
		// With the refresh after tweeting turned off, refreshForced must find no forced refresh.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("refresh_after_tweet", false).commit();
		standIn.limitCalls(1); // the second tweet meets the rate limit
		send(new Intent("compose"), "one");
		notified(TweetWriter.NOTIF_TWEET_SUCCESS_ID, "Tweet successful");
		assertFalse(refreshForced());

		send(new Intent("compose"), "two");
		Notification failed = notified(TweetWriter.NOTIF_TWEET_FAIL_ID, "Couldn't send your Tweet");
		// The notification's tap intent carries the unsent text back into a writer.
		Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals("two", open(retry).textView.getText().toString());

		notifications.cancelAll(); // a message fails the same way
		send(new Intent("dm").putExtra("com.jv.falcon.pro.username", "bob").putExtra("com.jv.falcon.pro.status", ""), "psst");
		retry = shadowOf(notified(TweetWriter.NOTIF_TWEET_FAIL_ID, "Couldn't send your Tweet").contentIntent).getSavedIntent();
		// The retry keeps the dm action as well as the text, so a failed message is retried as a
		// message.
		assertEquals("dm psst", retry.getAction() + " " + open(retry).textView.getText());
	}

	private static TweetWriter open(Intent intent) {
		// Sets the component on the given intent itself, then creates, starts and resumes the
		// writer.
		return Robolectric.buildActivity(TweetWriter.class, intent.setClass(app(), TweetWriter.class)).setup().get();
	}

	private static void send(Intent intent, String text) {
		TweetWriter writer = open(intent);
		// With no text given, the writer keeps whatever its intent put in.
		if (text != null)
			writer.textView.setText(text);
		writer.findViewById(R.id.sendButton).performClick();
	}

	/** The next writer the app opened. */
	private static Intent writer() {
		// Takes intents off the queue until a TweetWriter one appears; intents before it are
		// dropped, and an empty queue fails the test.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(TweetWriter.class.getName()))
				return i;
		throw new AssertionError("no writer opened");
	}

	private boolean refreshForced() {
		// Consumes started services up to the first forced refresh, or all of them when there is
		// none.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(RefreshIntentService.class.getName())
					&& i.getBooleanExtra("com.jv.falcon.pro.forceRefresh", false))
				return true;
		return false;
	}

	/** The user's newest status once the stand-in holds count of them, after the writer's 2 s success step. */
	private static Status latest(Twitter user, int count) throws Exception {
		Status s = until(() -> user.getUserTimeline(), l -> l.size() >= count).get(0);
		// Advancing two seconds lets the writer's success step finish before the test's next
		// action.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return s;
	}

	/** The writer's notification under this id once it has this title. */
	private Notification notified(int id, String title) throws InterruptedException {
		// A one-slot array lets the polling lambda pass the notification out.
		Notification[] n = new Notification[1];
		idleUntil(() -> {
			// Each round advances the main looper by 100 ms so posted notification work can run;
			// the title has to match as well, so a notification in another state under the same id
			// keeps the loop waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			n[0] = shadowOf(notifications).getNotification(id);
			return n[0] != null && title.equals(shadowOf(n[0]).getContentTitle());
		});
		return n[0];
	}

	private static <T> T until(Callable<T> get, Predicate<T> done) throws Exception {
		Object[] got = new Object[1];
		idleUntil(() -> {
			try {
				// The last value fetched is kept, so the caller gets the one that passed; checked
				// exceptions are rethrown unchecked because the condition cannot throw them.
				return done.test((T) (got[0] = get.call()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) got[0];
	}
}
