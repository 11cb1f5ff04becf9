/*
 * Hosts one TweetSearch and passes the launching intent's extras through unchanged as its
 * arguments.
 */
package com.jv.falcon.pro.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.fragments.TweetSearch;

/** TweetSearch on its own; the "searchQuery" extra becomes its argument. */
public class TweetSearchActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		// Only on first creation; after recreation the restored fragment is reused.
		if (savedInstanceState == null) {
			TweetSearch search = new TweetSearch();
			// getExtras is null for an intent without extras, which leaves the fragment without
			// arguments.
			search.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, search).commit();
		}
	}
}
