package com.jv.falcon.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.data.beans.TweetCols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TweetListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void signedOutOpensLogin() {
		TweetListActivity launcher = Robolectric.buildActivity(TweetListActivity.class).create().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void signedInListsStoredRowsAndTheUserInTheLeftMenu() throws Exception {
		TwitterStandIn.shared();
		app.getSharedPreferences("prefs", 0).edit().putString("twitter_access_token", "token")
				.putString("twitter_access_token_secret", "secret").putString("user_name", "alice")
				.putString("real_user_name", "Alice Lark").putInt("follower_count_pref", 3)
				.putInt("following_count_pref", 2).commit();
		row(1, "bob", "first light");
		row(2, "carol", "second bridge");

		TweetListActivity launcher = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListFragment timeline = (ListFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListAdapter rows = timeline.getListAdapter();
		for (int i = 0; i < 100 && rows.getCount() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, rows.getCount());
		assertEquals("second bridge", text(rows.getView(0, null, timeline.getListView()), R.id.widget_list_data_text));
		assertEquals("@bob", text(rows.getView(1, null, timeline.getListView()), R.id.widget_list_data_from));

		View menu = launcher.findViewById(R.id.menu_frame);
		assertEquals("@alice", text(menu, R.id.row_title));
		assertEquals("Alice Lark", text(menu, R.id.row_subtitle));
		assertEquals("3 followers", text(menu, R.id.followersCount));
		assertEquals("2 following", text(menu, R.id.followingCount));
	}

	private void row(long id, String from, String text) {
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_TWEETID, id);
		v.put(TweetCols.KEY_FROM, from);
		v.put(TweetCols.KEY_FROM_REAL_NAME, from);
		v.put(TweetCols.KEY_TWEET, text);
		v.put(TweetCols.KEY_SOURCE, "");
		v.put(TweetCols.KEY_IMG, "");
		v.put(TweetCols.KEY_PUBDATE, id * 1000);
		v.put(TweetCols.KEY_MENTION, 0);
		v.put(TweetCols.KEY_DM, 0);
		v.put(TweetCols.KEY_RETWEET, 0);
		app.getContentResolver().insert(TweetProvider.CONTENT_URI_ALL, v);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
