/*
 * Checks that TweetProvider splits rows by their mention and direct-message flags, hides muted
 * users and words, honours a row limit and reaches single rows by tweet id. setUp fills the
 * provider with four rows through the all-tweets URI. senders reads any URI back as the senders'
 * names in tweet-id order.
 */
package com.jv.falcon.pro.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import com.jv.falcon.pro.data.beans.TweetCols;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TweetProviderTest {
	private Context ctx;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		resolver = ctx.getContentResolver();
		// Rows 2 and 3 carry the mention and direct-message flags; rows 1 and 4 are plain tweets.
		insert(1, "alice", "hello world", 0, 0);
		insert(2, "bob", "@me look at this cat", 1, 0);
		insert(3, "carol", "a private note", 0, 1);
		insert(4, "dave", "cats are great", 0, 0);
	}

	private void insert(long id, String from, String text, int mention, int dm) {
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_TWEETID, id);
		v.put(TweetCols.KEY_FROM, from);
		v.put(TweetCols.KEY_TWEET, text);
		v.put(TweetCols.KEY_SOURCE, "");
		v.put(TweetCols.KEY_PUBDATE, id * 1000);
		v.put(TweetCols.KEY_MENTION, mention);
		v.put(TweetCols.KEY_DM, dm);
		resolver.insert(TweetProvider.CONTENT_URI_ALL, v);
	}

	private String senders(Uri uri) {
		// Sorting by tweet id ascending gives every assertion a fixed order; an empty result
		// yields the empty string after trim.
		Cursor c = resolver.query(uri, null, null, null, TweetCols.KEY_TWEETID + " ASC");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex(TweetCols.KEY_FROM))).append(' ');
		}
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void flagsSplitTimelineMentionsAndMessages() {
		// Flagged rows are left out of the all-tweets URI.
		assertEquals("alice dave", senders(TweetProvider.CONTENT_URI_ALL));
		assertEquals("bob", senders(TweetProvider.CONTENT_URI_MENTIONS));
		assertEquals("carol", senders(TweetProvider.CONTENT_URI_DM));
	}

	@Test
	public void mutedUsersAndWordsAreHidden() {
		// alice is hidden by name, and both rows containing "cat" are hidden, including "cats";
		// carol's direct message is not filtered.
		ctx.getSharedPreferences("prefs", 0).edit().putString("muted_keywords", "@alice %%cat").commit();
		assertEquals("", senders(TweetProvider.CONTENT_URI_ALL));
		assertEquals("", senders(TweetProvider.CONTENT_URI_MENTIONS));
		assertEquals("carol", senders(TweetProvider.CONTENT_URI_DM));
	}

	@Test
	public void limitParameterCapsRows() {
		Uri limited = TweetProvider.CONTENT_URI_ALL.buildUpon()
				.appendQueryParameter(TweetProvider.QUERY_PARAMETER_LIMIT, "1").build();
		// With the ascending sort, a limit of 1 keeps the lowest tweet id.
		assertEquals("alice", senders(limited));
	}

	@Test
	public void itemUriFindsAndDeletesByTweetId() {
		Uri item = Uri.parse(TweetProvider.CONTENT_URI_ITEM + "/4");
		assertEquals("dave", senders(item));
		// The 4 in the path is a tweet id, so the delete removes dave's row.
		assertEquals(1, resolver.delete(item, null, null));
		assertEquals("alice", senders(TweetProvider.CONTENT_URI_ALL));
		// update takes the same tweet id (this row's own key is 5)
		insert(9, "erin", "old", 0, 0);
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_FROM, "frank");
		assertEquals(1, resolver.update(Uri.parse(TweetProvider.CONTENT_URI_ITEM + "/9"), v, null, null));
		assertEquals("alice frank", senders(TweetProvider.CONTENT_URI_ALL));
	}
}
