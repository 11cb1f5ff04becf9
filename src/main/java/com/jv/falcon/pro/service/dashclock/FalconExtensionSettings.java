package com.jv.falcon.pro.service.dashclock;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.jv.falcon.pro.R;

public class FalconExtensionSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.icon_notif);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		addPreferences();
	}

	/**
	 * Add the preferences defined in dashclock_preferences.xml file.
	 */
	private void addPreferences() {
		addPreferencesFromResource(R.xml.dashclock_preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	public static boolean showTweetsEnabled(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("dahclock_showTweets", true);
	}
	
	public static boolean showFollowersEnabled(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("dahclock_showFollowers", true);
	}
}
