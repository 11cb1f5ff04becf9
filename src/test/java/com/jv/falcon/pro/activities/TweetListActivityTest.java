/*
 * Exercises the launcher TweetListActivity against rows written straight into TweetProvider. It
 * covers the redirect when signed out, listing and reloading, menu filters and muting, paging,
 * filterMode and jump-to-unread intents, quick actions and the tutorial tip. row inserts a tweet
 * whose pubdate is its id times 1000, so higher ids are newer and appear first. content, count,
 * rowOf, shown and rowView all read the fragment in R.id.content_frame. shown waits through
 * Jobs.drawUntil until the list holds exactly the expected number of rows.
 */
package com.jv.falcon.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.data.beans.TweetCols;
import com.jv.falcon.pro.fragments.TweetListFragment;
import com.jv.falcon.pro.fragments.TweetProfile;
import com.jv.falcon.pro.fragments.TweetReader;
import com.jv.falcon.pro.fragments.TweetSearch;
import com.jv.falcon.pro.fragments.TweetUserList;
import com.jv.falcon.pro.fragments.UserList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TweetListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void signedOutOpensLogin() {
		// create only, with no further lifecycle: the signed-out launcher starts LoginActivity and
		// finishes itself already in onCreate.
		TweetListActivity launcher = Robolectric.buildActivity(TweetListActivity.class).create().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void signedInListsStoredRowsAndTheUserInTheLeftMenu() throws Exception {
		// shared() runs before any twitter4j class loads, as Jobs.standIn requires, but without a
		// reset.
		TwitterStandIn.shared();
		// The preferences are written by hand instead of through Jobs.signIn, adding the follower
		// and following counts the left menu shows.
		app.getSharedPreferences("prefs", 0).edit().putString("twitter_access_token", "token")
				.putString("twitter_access_token_secret", "secret").putString("user_name", "alice")
				.putString("real_user_name", "Alice Lark").putInt("follower_count_pref", 3)
				.putInt("following_count_pref", 2).commit();
		row(1, "bob", "first light");
		row(2, "carol", "second bridge");
		ContentValues noImage = new ContentValues();
		noImage.putNull(TweetCols.KEY_IMG); // rows stored with no image column, inline previews on
		// With no selection, every stored row gets a null image column.
		app.getContentResolver().update(TweetProvider.CONTENT_URI_ALL, noImage, null, null);

		TweetListActivity launcher = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListFragment timeline = (ListFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListAdapter rows = timeline.getListAdapter();
		// Two rows: id 2 has pubdate 2000 against 1000, so "second bridge" is row 0 and bob's
		// tweet is row 1.
		Jobs.idleUntil(() -> rows.getCount() == 2);
		assertEquals("second bridge", text(rows.getView(0, null, timeline.getListView()), R.id.widget_list_data_text));
		assertEquals("@bob", text(rows.getView(1, null, timeline.getListView()), R.id.widget_list_data_from));

		// a reload cancelled once its query has run, then the list starts again
		Loader<?> loader = timeline.getLoaderManager().getLoader(0);
		loader.forceLoad();
		// Waits up to 30 s until the main looper has work, meaning the forced query has run and
		// posted its result.
		for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		// Stopping before that result is delivered cancels it. After startLoading the list must
		// still show the same rows.
		loader.stopLoading();
		shadowOf(Looper.getMainLooper()).idle();
		loader.startLoading();
		assertEquals("second bridge", text(rows.getView(0, null, timeline.getListView()), R.id.widget_list_data_text));

		// The left menu's header shows the stored screen name, real name and both counts.
		View menu = launcher.findViewById(R.id.menu_frame);
		assertEquals("@alice", text(menu, R.id.row_title));
		assertEquals("Alice Lark", text(menu, R.id.row_subtitle));
		assertEquals("3 followers", text(menu, R.id.followersCount));
		assertEquals("2 following", text(menu, R.id.followingCount));
	}

	@Test
	public void menuRowsListTheirOwnRowsAMutedUserGoesAndRowsOpenInPlace() throws Exception {
		Jobs.standIn();
		// The list is created for alice on TwitterStandIn. Its id is stored in "saved_listsIds" in
		// the same "%%"-terminated form as the names.
		long list = Jobs.signIn("alice").createUserList("Birders", true, "").getId();
		Jobs.prefs().edit().putBoolean("tutoria01done", true).putString("saved_lists", "Birders%%")
				.putString("saved_listsIds", list + "%%").putString("saved_searchces", "herons%%")
				.putString("saved_searchesIds", "9%%").commit();
		// Rows 1 and 2 are plain, row 3 is a mention and row 4 a direct message, so each menu
		// filter below has its own rows.
		row(1, "bob", "first light", 0, 0);
		row(2, "carol", "second bridge", 0, 0);
		row(3, "carol", "@alice tea at four?", 1, 0);
		row(4, "bob", "lunch on friday?", 0, 1);
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListView menu = (ListView) a.findViewById(R.id.mainMenulist);

		// The timeline shows only the two plain rows, newest first; the mention and the direct
		// message are left out.
		assertEquals(Arrays.asList("second bridge", "first light"), shown(a, 2));
		// Menu row 1 shows only mentions, row 2 only direct messages, and row 0 the timeline
		// again.
		menu.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("@alice tea at four?"), shown(a, 1));
		menu.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("lunch on friday?"), shown(a, 1));
		menu.performItemClick(null, 0, 0);
		shown(a, 2);

		// bob muted from his tweet's menu: his rows go at once
		View bobs = rowView(a, "first light");
		// The long press reveals the quick actions. moreButton opens a menu whose second item
		// leads to a dialog listing users to mute.
		bobs.performLongClick();
		bobs.findViewById(R.id.moreButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog mute = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The tweet's author is listed first. Checking him and confirming removes his row without
		// any refresh.
		assertEquals("@bob", shadowOf(mute).getItems()[0]);
		shadowOf(mute).clickOnItem(0);
		mute.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("second bridge"), shown(a, 1));

		// A tap opens TweetReader in the content frame with the row's tweet id, 2. Back returns to
		// the same list.
		rowView(a, "second bridge").performClick();
		Jobs.idleUntil(() -> content(a) instanceof TweetReader);
		assertEquals(2, content(a).getArguments().getLong(TweetReader.ARG_ITEM_ID));
		a.onBackPressed();
		assertEquals(Arrays.asList("second bridge"), shown(a, 1));

		a.showMenu();
		// The avatar in the left menu's top section opens alice's TweetProfile and closes the
		// menu.
		a.findViewById(R.id.topMenuSection).findViewById(R.id.row_icon).performClick();
		Jobs.idleUntil(() -> content(a) instanceof TweetProfile);
		assertEquals("alice", content(a).getArguments().getString(TweetProfile.ARG_PROFILE_ID));
		assertFalse(a.isMenuShowing());

		((ViewGroup) a.findViewById(R.id.MenuRightlist_list)).getChildAt(0).performClick();
		// The right menu's first saved list opens TweetUserList with the id stored above. Its
		// first saved search opens TweetSearch for "herons".
		Jobs.idleUntil(() -> content(a) instanceof TweetUserList);
		assertEquals(list, content(a).getArguments().getInt(TweetUserList.ARG_USER_LIST_ID));
		((ViewGroup) a.findViewById(R.id.MenuRightlist_search)).getChildAt(0).performClick();
		Jobs.idleUntil(() -> content(a) instanceof TweetSearch);
		assertEquals("herons", content(a).getArguments().getString(TweetSearch.ARG_SEARCH_QUERY));
	}

	@Test
	public void scrollingToTheEndAddsAPageOfOlderRows() throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		// 260 rows by bob, tweet i with pubdate i*1000, so tweet 260 is the newest and comes
		// first.
		for (int i = 1; i <= 260; i++)
			row(i, "bob", "tweet " + i, 0, 0);
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		// Waits for at least 100 rows. The number of pages loaded by then is read from the static
		// currentPage rather than assumed.
		Jobs.drawUntil(() -> count(a) >= 100);
		int page = TweetListFragment.currentPage;
		// 50 rows per page plus 50: with currentPage 1 the list holds 100 rows.
		assertEquals(page * 50 + 50, count(a));
		ListView list = ((ListFragment) content(a)).getListView();
		// Selecting the second-to-last row reaches the end of the list. drawUntil moves the clock
		// so the list reports its scrolling, and 50 more rows load.
		list.setSelection(list.getCount() - 2);
		Jobs.drawUntil(() -> count(a) == page * 50 + 100);
		assertEquals(page + 1, TweetListFragment.currentPage);
		// The last row is the oldest loaded. With page 1, 150 rows run from tweet 260 down to
		// tweet 111, which is 260 - 50 - 99.
		assertEquals("tweet " + (260 - page * 50 - 99), text(rowOf(a, count(a) - 1), R.id.widget_list_data_text));
	}

	@Test
	public void filterModeAndJumpLastUnreadOpenTheRightListAtTheRightPlace() throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		// A tweet_count of 12 is the unread count the jump below uses.
		Jobs.prefs().edit().putInt("tweet_count", 12).commit();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone: a selection is not kept
		// Forty rows, with only tweet 40 flagged as a mention.
		for (int i = 1; i <= 40; i++)
			row(i, "bob", "tweet " + i, i == 40 ? 1 : 0, 0);
		// filterMode 1 opens the mentions list directly. Below, 100 opens a UserList instead of a
		// tweet list.
		TweetListActivity mentions = Robolectric.buildActivity(TweetListActivity.class,
				new Intent().putExtra("com.jv.falcon.pro.filterMode", 1)).setup().get();
		assertEquals(Arrays.asList("tweet 40"), shown(mentions, 1));
		TweetListActivity followers = Robolectric.buildActivity(TweetListActivity.class,
				new Intent().putExtra("com.jv.falcon.pro.filterMode", 100)).setup().get();
		Jobs.idleUntil(() -> content(followers) instanceof UserList);

		TweetListActivity unread = Robolectric.buildActivity(TweetListActivity.class,
				new Intent().putExtra("com.jv.falcon.pro.jumpLastUnread", true)).setup().get();
		// The timeline holds 39 rows, since the mention is left out. The wait also needs the list
		// to have scrolled away from the top.
		Jobs.drawUntil(() -> count(unread) == 39 && ((ListFragment) content(unread)).getListView().getFirstVisiblePosition() > 0);
		// position 0 is the pull-to-refresh header: the oldest of the 12 unread rows is on top
		assertEquals(12, ((ListFragment) content(unread)).getListView().getFirstVisiblePosition());
		// The jump removes its extra from the intent, so the same intent jumps only once.
		assertFalse(unread.getIntent().hasExtra("com.jv.falcon.pro.jumpLastUnread"));
	}

	@Test
	public void longPressShowsTheQuickActionsAndTheInvertSettingSwapsTapAndLongPress() throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		row(1, "bob", "first light", 0, 0);
		TweetListActivity a = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		shown(a, 1);
		View row = rowView(a, "first light");
		// The quick actions aren't in the row until it is long-pressed, so the reply button is
		// absent at first.
		assertNull(row.findViewById(R.id.replyButton));
		row.performLongClick();
		assertNotNull(row.findViewById(R.id.replyButton));
		// Even with the quick actions showing, a tap still opens TweetReader.
		row.performClick();
		Jobs.idleUntil(() -> content(a) instanceof TweetReader);
		a.onBackPressed();
		shown(a, 1);
		// After back, the row is looked up again, since the view found earlier may no longer be on
		// screen.
		View again = rowView(a, "first light");
		again.performLongClick();
		assertNotNull(again.findViewById(R.id.replyButton));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("invert_actions", true).commit();
		// With invert_actions set in the default preferences, onMenuSelected(0, null) shows the
		// timeline again. A tap then reveals the quick actions and keeps the list, and a second
		// tap opens TweetReader.
		a.onMenuSelected(0, null);
		shown(a, 1);
		View inverted = rowView(a, "first light");
		inverted.performClick();
		assertNotNull(inverted.findViewById(R.id.replyButton));
		assertTrue(content(a) instanceof TweetListFragment);
		inverted.performClick();
		Jobs.idleUntil(() -> content(a) instanceof TweetReader);
	}

	@Test
	public void theQuickStartTipShowsUntilConfirmed() throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		// A signed-in launcher with no rows shows the list's empty view.
		TweetListActivity empty = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		TextView nothing = (TextView) ((ListFragment) content(empty)).getListView().getEmptyView(); // no rows yet
		// Visibility and text are compared as one string, so a failure shows both.
		assertEquals(View.VISIBLE + " Nothing to show", nothing.getVisibility() + " " + nothing.getText());
		Intent tip = tutorial();
		assertEquals("ShowTutorial01", tip.getAction());
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, tip).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
		// Launching again after the tip was confirmed must start no TutorialActivity.
		Robolectric.buildActivity(TweetListActivity.class).setup();
		assertNull(tutorial());
	}

	private Intent tutorial() {
		// Consumes queued starts up to and including the first TutorialActivity, or all of them
		// when there is none.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(TutorialActivity.class.getName()))
				return i;
		return null;
	}

	private static Fragment content(TweetListActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static int count(TweetListActivity a) {
		Fragment f = content(a);
		// -1 when the content frame holds no list fragment or its adapter isn't set yet, so a wait
		// on a count can't succeed early.
		return f instanceof ListFragment && ((ListFragment) f).getListAdapter() != null ? ((ListFragment) f).getListAdapter().getCount() : -1;
	}

	private static View rowOf(TweetListActivity a, int position) {
		ListFragment f = (ListFragment) content(a);
		// Builds a fresh row view from the adapter. Unlike rowView, it works for rows that are not
		// on screen.
		return f.getListAdapter().getView(position, null, f.getListView());
	}

	/** The texts of the content list once it holds n rows. */
	private static List<String> shown(TweetListActivity a, int n) throws InterruptedException {
		// Fails after 30 s if the count never equals n exactly. The texts are read from fresh
		// views in list order, newest first.
		Jobs.drawUntil(() -> count(a) == n);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < n; i++)
			texts.add(text(rowOf(a, i), R.id.widget_list_data_text));
		return texts;
	}

	/** The row on screen that shows this text (its click zone). */
	private static View rowView(TweetListActivity a, String tweet) {
		ListView list = ((ListFragment) content(a)).getListView();
		// Only rows laid out as ListView children are searched. Children without a listElement,
		// such as the header, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(R.id.listElement);
			if (v != null && tweet.equals(text(v, R.id.widget_list_data_text)))
				return v;
		}
		throw new AssertionError("no row " + tweet);
	}

	private void row(long id, String from, String text) {
		row(id, from, text, 0, 0);
	}

	/**
	 * mention and dm are 0 or 1. The pubdate of id*1000 ms makes date order match id order.
	 */
	private void row(long id, String from, String text, int mention, int dm) {
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_TWEETID, id);
		v.put(TweetCols.KEY_FROM, from);
		v.put(TweetCols.KEY_FROM_REAL_NAME, from);
		v.put(TweetCols.KEY_TWEET, text);
		v.put(TweetCols.KEY_SOURCE, "");
		v.put(TweetCols.KEY_IMG, "");
		v.put(TweetCols.KEY_PUBDATE, id * 1000);
		v.put(TweetCols.KEY_MENTION, mention);
		v.put(TweetCols.KEY_DM, dm);
		v.put(TweetCols.KEY_RETWEET, 0);
		// Inserts straight into CONTENT_URI_ALL, with no refresh involved.
		app.getContentResolver().insert(TweetProvider.CONTENT_URI_ALL, v);
	}

	private static String text(View parent, int id) {
		// Throws if the parent has no view with that id or if that view isn't a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
