package com.jv.falcon.pro.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.utils.PullToRefreshListFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TwitterStandIn;
import twitter4j.Status;
import twitter4j.Twitter;

/** The screens that list what Twitter holds: favourites, retweets of me, a list's tweets, followers and following. */
@RunWith(RobolectricTestRunner.class)
public class TweetFavoritesTest {

	@Test
	public void eachScreenShowsWhatTheStandInHoldsAndAFavouriteFromATweetJoinsTheFavourites() throws Exception {
		TwitterStandIn s = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = s.as("bob"), carol = s.as("carol"), dave = s.as("dave");
		alice.createFriendship("bob");
		carol.createFriendship("alice");
		Status morning = bob.updateStatus("morning by the river");
		alice.createFavorite(carol.updateStatus("new bridge pictures").getId());
		bob.retweetStatus(alice.updateStatus("tea on the bench").getId());
		long birders = alice.createUserList("Birders", true, "").getId();
		alice.createUserListMember((int) birders, dave.verifyCredentials().getId());
		dave.updateStatus("herons again");
		Jobs.prefs().edit().putBoolean("tutoria01done", true).commit();
		Jobs.wifi();
		Jobs.refresh(); // the timeline, and the lists for the right menu
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListView menu = (ListView) a.findViewById(R.id.mainMenulist);

		// Main menu position 4 opens the favourites.
		menu.performItemClick(null, 4, 4);
		assertEquals(asList("new bridge pictures"), shown(a, 1, R.id.widget_list_data_text));

		offline(); // opened offline, the retweets come with the first pull once online
		menu.performItemClick(null, 3, 3);
		// Waits for the retweets-of-me screen to be in place before going back online.
		Jobs.drawUntil(() -> content(a) instanceof TweetRetweetsOfMe);
		Jobs.wifi();
		refresh(a);
		assertEquals(asList("tea on the bench"), shown(a, 1, R.id.widget_list_data_text));
		View retweeted = onScreen(a).get(0);
		// Tapping the row loads into it who retweeted the tweet.
		retweeted.performClick();
		Jobs.idleUntil(() -> texts(retweeted).contains("@bob retweeted"));
		// A second pull must not add the same tweet again.
		refresh(a);
		assertEquals(asList("tea on the bench"), shown(a, 1, R.id.widget_list_data_text));

		((ViewGroup) a.findViewById(R.id.MenuRightlist_list)).getChildAt(0).performClick();
		// The right menu's first entry is the Birders list loaded by the earlier refresh.
		assertEquals(asList("herons again"), shown(a, 1, R.id.widget_list_data_text));

		a.findViewById(R.id.followersButtonLayout).performClick();
		// carol follows alice, and alice follows bob.
		assertEquals(asList("@carol"), shown(a, 1, R.id.widget_list_data_from));
		a.findViewById(R.id.followingButtonLayout).performClick();
		assertEquals(asList("@bob"), shown(a, 1, R.id.widget_list_data_from));

		// favourited from the timeline it is queued; the favourites send the queue first
		menu.performItemClick(null, 0, 0);
		// The timeline loads asynchronously; count stays -1 until an adapter exists.
		Jobs.drawUntil(() -> count(a) > 0);
		View tweet = null;
		for (View v : onScreen(a))
			if (texts(v).contains("morning by the river"))
				tweet = v;
		tweet.performLongClick();
		tweet.findViewById(R.id.favoriteButton).performClick();
		menu.performItemClick(null, 4, 4);
		Jobs.idleUntil(() -> Jobs.prefs().getString("queuedFavIds", "").isEmpty() && favourited(alice, morning));
		Jobs.drawUntil(() -> count(a) > 0);
		refresh(a);
		// After a fresh pull, both favourites show.
		assertEquals(asList("new bridge pictures", "morning by the river"), shown(a, 2, R.id.widget_list_data_text));
	}

	@Test
	public void favouritesPageBackAgainAfterARefreshAndAPullOfflineEnds() throws Exception {
		TwitterStandIn s = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = s.as("bob");
		// 60 favourites make two pages of 30.
		for (int i = 1; i <= 60; i++)
			alice.createFavorite(bob.updateStatus("heron " + i).getId());
		Jobs.prefs().edit().putBoolean("tutoria01done", true).commit();
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		((ListView) a.findViewById(R.id.mainMenulist)).performItemClick(null, 4, 4);
		Jobs.drawUntil(() -> count(a) == 30);
		toEnd(a);
		Jobs.drawUntil(() -> count(a) == 60);
		// A refresh starts over at the first page only, and paging must still work from there.
		refresh(a);
		Jobs.drawUntil(() -> count(a) == 30);
		toEnd(a);
		Jobs.drawUntil(() -> count(a) == 60); // page 2 again
		offline();
		PullToRefreshListView list = ((PullToRefreshListFragment) content(a)).getPullToRefreshListView();
		list.setRefreshing();
		((TweetFavorites) content(a)).onRefresh(list);
		// With no network, the pull ends at once instead of staying in the refreshing state.
		assertEquals(false, list.isRefreshing());
	}

	private static void offline() {
		// A null active network makes the device look offline; the tests call Jobs.wifi()
		// afterwards to come back online.
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) Jobs.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void aListPagesBackWithoutRepeatingATweet() throws Exception {
		TwitterStandIn s = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), dave = s.as("dave");
		long birders = alice.createUserList("Birders", true, "").getId();
		alice.createUserListMember((int) birders, dave.verifyCredentials().getId());
		for (int i = 1; i <= 60; i++)
			dave.updateStatus("heron " + i);
		// Saved lists pair each name with an id, so the right menu shows Birders without a
		// refresh.
		Jobs.prefs().edit().putString("saved_lists", "Birders%%").putString("saved_listsIds", birders + "%%").commit();
		shadowOf((ConnectivityManager) Jobs.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		((ViewGroup) a.findViewById(R.id.MenuRightlist_list)).getChildAt(0).performClick();
		Jobs.drawUntil(() -> content(a) instanceof TweetUserList);
		Jobs.wifi(); // opened offline, the list's first load is the pull
		refresh(a);
		// The list's first page holds 50 of the 60 tweets.
		Jobs.drawUntil(() -> count(a) == 50);
		toEnd(a);
		List<String> tweets = shown(a, 60, R.id.widget_list_data_text);
		// 60 distinct texts mean the second page repeats nothing, and the oldest tweet, heron 1,
		// comes last.
		assertEquals(60, new HashSet<String>(tweets).size());
		assertEquals("heron 1", tweets.get(59));

		// left while a refresh still loads: its answer finds no list view and no crash follows
		dave.updateStatus("heron 61");
		((TweetUserList) content(a)).onRefresh(null);
		((ListView) a.findViewById(R.id.mainMenulist)).performItemClick(null, 4, 4);
		// Runs the switch to favourites now, while the list refresh may still be loading.
		a.getSupportFragmentManager().executePendingTransactions();
		// Waits until no AsyncTask is active, so the refresh's answer arrives after the list
		// screen is gone.
		Jobs.drawUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		Jobs.drawUntil(() -> content(a) instanceof TweetFavorites);
	}

	@Test
	public void followersComeTwentyAtATimeWithoutGapsAndRefreshStartsAgain() throws Exception {
		TweetListActivity a = followers(45);
		Jobs.drawUntil(() -> count(a) >= 20);
		// At most five pages are requested; before == 45 ends the wait once nothing more can come.
		for (int i = 0; i < 5 && count(a) < 45; i++) {
			toEnd(a);
			int before = count(a);
			Jobs.drawUntil(() -> count(a) > before || before == 45);
		}
		List<String> names = shown(a, 45, R.id.widget_list_data_from);
		assertEquals(45, new HashSet<String>(names).size());
		// f45 was seeded last and is shown first.
		assertEquals("@f45", names.get(0));
		refresh(a);
		// Refresh drops back to the first 20 rows.
		assertEquals(20, count(a));
	}

	@Test
	public void followersOfMoreThanOneIdPageComeInOrderAndRefreshStartsAtTheNewest() throws Exception {
		TweetListActivity a = followers(5020); // Twitter sends 5000 ids a page
		Jobs.drawUntil(() -> count(a) == 20);
		toEnd(a);
		// The first 20 rows run from f5020 down to f5001, so row 20 must be f5000, with no gap.
		assertEquals("@f5000", shown(a, 40, R.id.widget_list_data_from).get(20));
		refresh(a);
		// After refresh, the first row is again the newest follower, f5020.
		assertEquals("@f5020", shown(a, 20, R.id.widget_list_data_from).get(0));
		toEnd(a);
		assertEquals("@f5000", shown(a, 40, R.id.widget_list_data_from).get(20));
	}

	/** The followers screen of alice, followed by f1 to fn. */
	private static TweetListActivity followers(int n) throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		StringBuilder seed = new StringBuilder();
		for (int i = 1; i <= n; i++)
			seed.append("follow f").append(i).append(" alice\n");
		File f = File.createTempFile("followers", ".txt");
		Files.write(f.toPath(), seed.toString().getBytes("UTF-8"));
		// Each seed line makes one f account follow alice; the temp file is needed only while
		// loading.
		TwitterStandIn.loadSeed(f.getPath());
		f.delete();
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		a.findViewById(R.id.followersButtonLayout).performClick();
		return a;
	}

	private static boolean favourited(Twitter t, Status s) {
		try {
			for (Status f : t.getFavorites())
				if (f.getId() == s.getId())
					return true;
			return false;
		} catch (Exception e) {
			// Rethrown unchecked so the check can run inside an idleUntil condition.
			throw new IllegalStateException(e);
		}
	}

	private static Fragment content(TweetListActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static int count(TweetListActivity a) {
		Fragment f = content(a);
		// -1 marks a screen that is not a list or has not loaded yet, so a wait for 0 rows cannot
		// pass early.
		return f instanceof ListFragment && ((ListFragment) f).getListAdapter() != null ? ((ListFragment) f).getListAdapter().getCount() : -1;
	}

	/** The content list pulled down by a finger and released, its refresh run to its end. */
	private static void refresh(TweetListActivity a) throws InterruptedException {
		PullToRefreshListView list = ((PullToRefreshListFragment) content(a)).getPullToRefreshListView();
		// The pull is made from the top of the list, so the test scrolls there and waits until the
		// first or second row is in view.
		list.getRefreshableView().setSelection(0);
		Jobs.drawUntil(() -> list.getRefreshableView().getFirstVisiblePosition() <= 1);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Sixteen moves of 40 px drag the finger from y 10 to y 610 before it lifts.
		for (int y = 10; y <= 610; y += 40)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
		// The drag must have started a refresh, or the wait below would end at once.
		assertTrue(list.isRefreshing());
		Jobs.drawUntil(() -> !list.isRefreshing());
	}

	private static void toEnd(TweetListActivity a) {
		ListView list = ((ListFragment) content(a)).getListView();
		// Selects the second-to-last row, near enough to the end that the tests then wait for more
		// rows.
		list.setSelection(list.getCount() - 2);
	}

	/** The given text of each row once the content list holds n rows. */
	private static List<String> shown(TweetListActivity a, int n, int id) throws InterruptedException {
		Jobs.drawUntil(() -> count(a) == n);
		ListFragment f = (ListFragment) content(a);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < n; i++)
			texts.add(((TextView) f.getListAdapter().getView(i, null, f.getListView()).findViewById(id)).getText().toString());
		return texts;
	}

	private static List<View> onScreen(TweetListActivity a) {
		ListView list = ((ListFragment) content(a)).getListView();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.listElement) != null)
				rows.add(list.getChildAt(i).findViewById(R.id.listElement));
		return rows;
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}
}
