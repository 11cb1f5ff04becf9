/*
 * Robolectric tests cover TweetSearch inside TweetListActivity. A query is typed into the action
 * bar's search field and sent with its icon. The results, saved searches, search history, paging
 * and refresh are then checked in the list, its side panels, preferences and on the server. open
 * builds the activity and switches it to search, filling the list and search fields that search
 * and the assertions use afterwards.
 */
package com.jv.falcon.pro.fragments;

import static com.jv.falcon.pro.Jobs.idleUntil;
import static com.jv.falcon.pro.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.service.DataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TwitterStandIn;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class TweetSearchTest {
	/**
	 * Both are set by open, and the trend test replaces search with the fragment that the trend
	 * click opens.
	 */
	private TweetListActivity list;
	private TweetSearch search;

	@Test
	public void queryFindsMatchesAndSavedSearchComesAndGoes() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = standIn.as("bob");
		long cats = bob.updateStatus("cats on the roof").getId();
		bob.updateStatus("dogs in the yard");
		standIn.as("carol").retweetStatus(cats);
		open();
		ListAdapter rows = search.getListAdapter();

		// An empty query is not recorded in previousSearches.
		search("");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs().getString("previousSearches", null));
		search("cats");
		idleUntil(() -> rows.getCount() > 0);
		// The sleep and the second idle let any late results land, so a count of 1 shows that
		// carol's retweet did not add a second row.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());
		assertEquals("cats on the roof", text(rows.getView(0, null, search.getListView()), R.id.widget_list_data_text));

		// Menu item 48 is expected to save the current query, which the saved panel and the server
		// then both show.
		shadowOf(list).clickMenuItem(48);
		LinearLayout saved = (LinearLayout) list.findViewById(R.id.MenuRightlist_search);
		idleUntil(() -> text(saved, 0).equals("cats"));
		assertEquals("cats", alice.getSavedSearches().get(0).getQuery());
		shadowOf(list).clickMenuItem(48); // already saved: refused
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alice.getSavedSearches().size());

		// Deleting "cats" leaves "fat cats", whose tail it is.
		alice.createSavedSearch("fat cats");
		DataLoader.loadSavedSearches(list);
		idleUntil(() -> saved.getChildCount() == 2);
		saved.getChildAt(0).performLongClick();
		idleUntil(() -> saved.getChildCount() == 1);
		assertEquals("fat cats", text(saved, 0));
		// saved_searchesIds keeps the id of each remaining saved search followed by %%.
		assertEquals(alice.getSavedSearches().get(0).getId() + "%%", prefs().getString("saved_searchesIds", ""));

		// found nothing, then searched again once it exists: a fresh list, not added to the cats
		View busy = list.getSupportActionBar().getCustomView().findViewById(R.id.progressBar1);
		// The first birds search finds nothing. Repeating it after bob posts must replace that
		// empty result and leave exactly one row.
		search("birds");
		idleUntil(() -> busy.getVisibility() == View.GONE);
		bob.updateStatus("birds at noon");
		search("birds");
		idleUntil(() -> busy.getVisibility() == View.GONE);
		assertEquals(1, rows.getCount());
		assertEquals("birds at noon", text(rows.getView(0, null, search.getListView()), R.id.widget_list_data_text));
		search("\"on the roof\""); // a phrase is sent as typed
		idleUntil(() -> text(rows.getView(0, null, search.getListView()), R.id.widget_list_data_text).equals("cats on the roof"));

		// Deleting the last saved search leaves the panel's placeholder text and no saved search
		// on the server.
		saved.getChildAt(0).performLongClick();
		idleUntil(() -> text(saved, 0).equals("No Searches found"));
		assertEquals(0, alice.getSavedSearches().size());

		list.onMenuSelected(5, null); // the search is offered again
		shadowOf(Looper.getMainLooper()).idle();
		// The search field's suggestions come from earlier queries, with cats first.
		assertEquals("cats", ((AutoCompleteTextView) list.getSupportActionBar().getCustomView()
				.findViewById(R.id.searchEditText)).getAdapter().getItem(0));
	}

	@Test
	public void trendOpensSearchWithOlderOnScrollAndNewerOnRefresh() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Jobs.signIn("alice");
		Twitter bob = standIn.as("bob");
		// There are 32 matching posts. The first search page shows 30, which leaves two older
		// posts for the scroll.
		for (int i = 0; i < 32; i++)
			bob.updateStatus("#rain day " + i);
		Jobs.wifi();
		open();
		Jobs.refresh();
		LinearLayout trends = (LinearLayout) list.findViewById(R.id.MenuRightlist_trends);
		// The refresh fills the trends panel, and its first entry opens a search for #rain.
		idleUntil(() -> text(trends, 0).equals("#rain"));
		trends.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		search = (TweetSearch) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListAdapter rows = search.getListAdapter();
		idleUntil(() -> rows.getCount() == 30);

		AbsListView lv = search.getListView();
		// This reports rows 20 to 29 visible out of 30, so the last row is on screen, which asks
		// for older results. Rows 30 and 31 arrive, ending with the oldest post, #rain day 0.
		shadowOf(lv).getOnScrollListener().onScroll(lv, 20, 10, 30);
		idleUntil(() -> rows.getCount() == 32);
		assertEquals("#rain day 0", text(rows.getView(31, null, lv), R.id.widget_list_data_text));

		bob.updateStatus("#rain again");
		// A refresh fetches newer results and puts the new post at row 0, for 33 in all.
		search.onRefresh(null);
		idleUntil(() -> rows.getCount() == 33);
		assertEquals("#rain again", text(rows.getView(0, null, lv), R.id.widget_list_data_text));
		assertEquals("#rain%%", prefs().getString("previousSearches", "")); // once, though searched twice

		// a long press on another row takes the quick actions from the first
		Jobs.drawUntil(() -> lv.getChildCount() > 3);
		// Rows are drawn until more than three children exist, so children 1 and 2 are laid-out
		// rows.
		View first = lv.getChildAt(1).findViewById(R.id.listElement), second = lv.getChildAt(2).findViewById(R.id.listElement);
		first.performLongClick();
		second.performLongClick();
		// The first row no longer has a favoriteButton, because the quick actions moved to the
		// second row, where the button is visible.
		assertNull(first.findViewById(R.id.favoriteButton));
		assertEquals(View.VISIBLE, second.findViewById(R.id.favoriteButton).getVisibility());
	}

	private void open() {
		list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		list.onMenuSelected(5, null);
		shadowOf(Looper.getMainLooper()).idle();
		search = (TweetSearch) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Types query into the action bar's field and clicks the search icon to send it.
	 */
	private void search(String query) {
		View bar = list.getSupportActionBar().getCustomView();
		((TextView) bar.findViewById(R.id.searchEditText)).setText(query);
		bar.findViewById(R.id.searchIconLayout).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Each child of a side panel is itself a TextView.
	 */
	private static String text(LinearLayout rows, int i) {
		return ((TextView) rows.getChildAt(i)).getText().toString();
	}
}
