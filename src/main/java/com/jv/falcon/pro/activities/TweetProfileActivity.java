/*
 * Hosts one TweetProfile in the content frame, taking the screen name from a link's host or from
 * the intent extra.
 */
package com.jv.falcon.pro.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.fragments.TweetProfile;

/** A profile in TweetProfile: extra "profile_id", or the NAME of a user.falcon://NAME link. */
public class TweetProfileActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		if (savedInstanceState == null)
			replaceCurrentProfileDetail(getIntent().getData() != null ? getIntent().getData().getHost()
					: getIntent().getStringExtra(TweetProfile.ARG_PROFILE_ID));
	}

	public void replaceCurrentProfileDetail(String profileId) {
		Bundle args = new Bundle();
		args.putString(TweetProfile.ARG_PROFILE_ID, profileId);
		TweetProfile profile = new TweetProfile();
		profile.setArguments(args);
		// replace, with no back-stack entry, so a later call swaps in another profile.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, profile).commit();
	}
}
