/*
 * Robolectric tests drive bob's profile screen: it is reached from a timeline row, through
 * openProfile, or through a user link. The name, location, description, counts and tweet list it
 * shows are checked against what was posted. Menu actions then go to the server, and the private
 * helpers read the results back through alice's handle. Each test waits in loaded before reading
 * views, because the profile arrives after a load and the main looper has to be run by hand.
 */
package com.jv.falcon.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetProfileActivity;
import com.jv.falcon.pro.activities.TweetWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TwitterStandIn;
import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.UserList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class TweetProfileTest {
	private TwitterStandIn standIn;
	/**
	 * standIn hands out one handle per user. alice is the account signed in to the app, and bob is
	 * the profile being viewed.
	 */
	private Twitter alice, bob;

	@Before
	public void setUp() throws Exception {
		standIn = Jobs.standIn();
		// The seed line gives bob the name, location and description that the first test later
		// reads from the profile header. It is loaded before bob's handle is taken.
		File seed = File.createTempFile("seed", ".txt");
		Files.write(seed.toPath(), "user bob | Bob Finch | Porto | Birdwatcher".getBytes());
		TwitterStandIn.loadSeed(seed.getPath());
		bob = standIn.as("bob");
		alice = Jobs.signIn("alice");
		Jobs.wifi();
	}

	@Test
	public void profileShowsDetailsAndTweetsAndFollowsAddsToAListAndUnfollows() throws Exception {
		// Because bob follows alice, the header later shows "Follows you", a following count of 1
		// and no followers.
		bob.createFriendship("alice");
		bob.updateStatus("Herons at dawn @alice");
		bob.updateStatus("Counting herons again");
		// This is alice's only list, so the add-to-list chooser should offer it alone.
		UserList birders = alice.createUserList("birders", true, "");
		Jobs.refresh();
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		// After the refresh, the view chosen by menu position 1 is expected to hold a single row.
		// Tapping that row's avatar opens bob's profile in place over the list.
		list.onMenuSelected(1, null);
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment rows = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Jobs.idleUntil(() -> rows.getListAdapter().getCount() == 1);
		rows.getListAdapter().getView(0, null, rows.getListView()).findViewById(R.id.widget_list_data_img).performClick();
		loaded(list);
		assertEquals("Bob Finch", text(list, R.id.readerUsername));
		assertEquals("Porto", text(list, R.id.readerDate));
		// The description is read back with a trailing newline, so the expected text carries one.
		assertEquals("Birdwatcher\n", text(list, R.id.readerTweet));
		assertEquals("Follows you", text(list, R.id.retweetedBy));
		assertEquals("1", text(list, R.id.followingCountText));
		assertEquals("0", text(list, R.id.followersCountText));
		assertEquals("2", text(list, R.id.tweetsCountText));
		ListView tweets = (ListView) list.findViewById(R.id.conversationList);
		Jobs.idleUntil(() -> tweets.getAdapter().getCount() == 2);
		// Rows are newest first, so row 0 is the later of bob's two posts.
		assertEquals("Counting herons again", text(tweets.getAdapter().getView(0, null, tweets), R.id.widget_list_data_text));

		shadowOf(list).clickMenuItem(TweetProfile.ADD_TO_LIST);
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("birders"), Arrays.asList(chooser.getItems()));
		chooser.clickOnItem(0);
		// Adding bob to birders makes both of his tweets appear among the list's statuses, which
		// is why the wait is for 2.
		Jobs.idleUntil(() -> statuses(birders) == 2);

		// FOLLOW toggles. The first click makes alice follow bob and the second undoes it, and
		// each state is checked on the server.
		shadowOf(list).clickMenuItem(TweetProfile.FOLLOW);
		Jobs.idleUntil(() -> following());
		shadowOf(list).clickMenuItem(TweetProfile.FOLLOW);
		Jobs.idleUntil(() -> !following());
	}

	@Test
	public void tweetsPageAsTheListNearsItsEnd() throws Exception {
		for (int i = 1; i <= 45; i++)
			bob.updateStatus("tweet " + i);
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		list.openProfile("bob");
		loaded(list);
		// The first page's rows already reach the load threshold, so page 2 follows at once.
		ListView tweets = (ListView) list.findViewById(R.id.conversationList);
		Jobs.idleUntil(() -> tweets.getAdapter().getCount() == 40);
		// Newest first, the loaded 40 rows run from tweet 45 down to tweet 6, so index 39 holds
		// tweet 6 and five tweets remain unloaded.
		assertEquals("tweet 6", text(tweets.getAdapter().getView(39, null, tweets), R.id.widget_list_data_text));
		// Selecting the last loaded row brings the list near its end, which should fetch the
		// remaining five for 45 in all.
		tweets.setSelection(39);
		Jobs.idleUntil(() -> tweets.getAdapter().getCount() == 45);
	}

	@Test
	public void mentionAndMessageOpenTheWriterForTheUser() throws Exception {
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		list.openProfile("bob");
		loaded(list);
		// Starts made while the activity was built are cleared, so getNextStartedActivity returns
		// the writer launched by each menu click.
		shadowOf(Jobs.app()).clearNextStartedActivities();
		for (int item : new int[] { TweetProfile.TWEET, TweetProfile.DM }) {
			shadowOf(list).clickMenuItem(item);
			Intent writer = shadowOf(Jobs.app()).getNextStartedActivity();
			assertEquals(TweetWriter.class.getName(), writer.getComponent().getClassName());
			// TWEET opens the writer as a reply and DM as a direct message, both addressed to bob
			// with an empty status.
			assertEquals(item == TweetProfile.TWEET ? "reply" : "dm", writer.getAction());
			assertEquals("bob", writer.getStringExtra("com.jv.falcon.pro.username"));
			assertEquals("", writer.getStringExtra("com.jv.falcon.pro.status"));
		}
	}

	@Test
	public void linkOpensTheProfileActivityWhereAnAvatarReplacesItAndATweetOpensItsDetail() throws Exception {
		Twitter carol = standIn.as("carol");
		// bob's only tweet is his retweet of carol's post, so his profile lists a single row.
		long heron = carol.updateStatus("A heron").getId();
		bob.retweetStatus(heron);
		TweetProfileActivity profile = Robolectric.buildActivity(TweetProfileActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("user.falcon://bob"))).setup().get();
		loaded(profile);
		assertEquals("Bob Finch", text(profile, R.id.readerUsername));
		ListView tweets = (ListView) profile.findViewById(R.id.conversationList);
		Jobs.idleUntil(() -> tweets.getAdapter().getCount() == 1);
		View row = tweets.getAdapter().getView(0, null, tweets);
		row.findViewById(R.id.listElement).performClick();
		Intent detail = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(TweetDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail receives the id of carol's original post, not the id of the retweet.
		assertEquals(heron, detail.getLongExtra("item_id", 0));
		// The row's avatar belongs to carol. Clicking it reloads the same activity with her
		// profile, and since she has no seeded name the header is expected to show her handle.
		row.findViewById(R.id.widget_list_data_img).performClick();
		loaded(profile);
		assertEquals("carol", text(profile, R.id.readerUsername));
	}

	/**
	 * Runs the looper so posted work starts, then waits until the location slot no longer shows
	 * the loading placeholder and progressBar1 is gone.
	 */
	private static void loaded(Activity host) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Jobs.idleUntil(() -> !"Loading profile ...".equals(text(host, R.id.readerDate))
				&& host.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
	}

	/**
	 * Reads the follow state from the server as alice. Any failure is rethrown unchecked, so the
	 * test fails instead of the condition reading a wrong answer.
	 */
	private boolean following() {
		try {
			return alice.showFriendship("alice", "bob").isSourceFollowingTarget();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Counts the statuses the server returns for list l with a default Paging, read as alice.
	 * Failures are rethrown unchecked, as in following.
	 */
	private int statuses(UserList l) {
		try {
			return alice.getUserListStatuses(l.getId(), new Paging()).size();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Searches from the window's decor view, so views anywhere in the activity's window are found.
	 */
	private static String text(Activity host, int id) {
		return text(host.getWindow().getDecorView(), id);
	}

	/**
	 * Expects id to exist under parent and to be a TextView; otherwise the cast or the getText
	 * call throws.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
