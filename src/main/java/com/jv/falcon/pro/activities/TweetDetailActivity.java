/*
 * Hosts a single TweetReader in the content frame for the tweet id carried by the intent.
 */
package com.jv.falcon.pro.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.fragments.TweetReader;

/** One tweet (extra "item_id") in TweetReader, for notifications, widgets and other hosts. */
public class TweetDetailActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		// Only on first creation: after recreation the fragment manager restores the reader, and a
		// new one would replace it and lose its state. A missing extra gives id 0.
		if (savedInstanceState == null)
			replaceCurrentTweetDetail(getIntent().getLongExtra(TweetReader.ARG_ITEM_ID, 0));
	}

	public void replaceCurrentTweetDetail(long tweetId) {
		Bundle args = new Bundle();
		args.putLong(TweetReader.ARG_ITEM_ID, tweetId);
		TweetReader reader = new TweetReader();
		reader.setArguments(args);
		// replace, with no back-stack entry, so calling this again swaps in the new tweet.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, reader).commit();
	}
}
