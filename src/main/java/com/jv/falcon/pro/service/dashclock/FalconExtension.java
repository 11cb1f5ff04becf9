package com.jv.falcon.pro.service.dashclock;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;

import unnamed.PrefKeys;
import unnamed.UpdateReceiver;

public class FalconExtension extends DashClockExtension {
	UpdateReceiver receiver;

	public static ExtensionData getExtensionData(FalconExtension extension) {
		return extension.buildExtensionData();
	}

	public static void setExtensionData(FalconExtension extension, ExtensionData data) {
		extension.publishUpdate(data);
	}

	@Override
	protected void onInitialize(boolean isReconnect) {
		super.onInitialize(isReconnect);
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		IntentFilter filter = new IntentFilter("falconDashclockUpdate");
		receiver = new UpdateReceiver(this);
		registerReceiver(receiver, filter);
		setUpdateWhenScreenOn(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onUpdateData(int reason) {
		publishUpdate(buildExtensionData());
	}

	private ExtensionData buildExtensionData() {
		SharedPreferences p = this.getSharedPreferences("prefs", 0);
		String u = p.getString(PrefKeys.USER_ID, "");

		if (p.getInt(PrefKeys.USER_INDEX, 0) <= 0) {
			u = "";
		}
		Resources r = getResources();

		int newTweetsCount = p.getInt("tweet_count" + u, 0);
		int mentionsCount = p.getInt("mentions_count" + u, 0);
		int dmCount = p.getInt("dm_count" + u, 0);
		int newFollowersCount = p.getInt("new_follower_count" + u, 0);
		boolean showTweets = FalconExtensionSettings.showTweetsEnabled(getApplicationContext());
		boolean showFollowers = FalconExtensionSettings.showFollowersEnabled(getApplicationContext());
		int cn = mentionsCount + dmCount
				+ ((showTweets) ? newTweetsCount : 0)
				+ ((showFollowers) ? newFollowersCount : 0);
		String data = "";
		String short_n_text = "";
		String contentData = "";
		Intent t = new Intent(getApplicationContext(), TweetListActivity.class);

		if (cn > 0) {
			if (newTweetsCount > 0 && showTweets) {
				int arrowsCount = 0;
				data = newTweetsCount + " | " + mentionsCount + " | "
						+ dmCount;
				arrowsCount = cn - newTweetsCount;
				short_n_text = r.getQuantityString(
						R.plurals.newTweetsCountText, newTweetsCount,
						newTweetsCount)
						+ ((arrowsCount) > 0 ? ("\n" + r.getQuantityString(
								R.plurals.newInteractionCountText,
								(arrowsCount), (arrowsCount))) : "");

				contentData = r.getQuantityString(R.plurals.newTweetsCountText,
						newTweetsCount, newTweetsCount);
			} else {
				data = cn + " @";
				short_n_text = r.getQuantityString(
						R.plurals.newInteractionCountText, cn, cn);
			}
			if (mentionsCount > 0) {
				contentData += (String) (contentData.length() > 0 ? "\n" : "")
						+ r.getQuantityString(R.plurals.newInteractionCountText,
								(mentionsCount), (mentionsCount));
				t.putExtra("com.jv.falcon.pro.filterMode", 1);
			}
			if (dmCount > 0) {
				contentData += (String) (contentData.length() > 0 ? "\n" : "")
						+ r.getQuantityString(R.plurals.newDMsCountText,
								(dmCount), (dmCount));
				if (mentionsCount == 0)
					t.putExtra("com.jv.falcon.pro.filterMode", 2);
			}
			if (newFollowersCount > 0 && showFollowers) {
				contentData += (String) (contentData.length() > 0 ? "\n" : "")
						+ r.getQuantityString(
								R.plurals.newFollowersCountText,
								(newFollowersCount), (newFollowersCount));
				if (mentionsCount == 0 && dmCount == 0)
					t.putExtra("com.jv.falcon.pro.filterMode", 100);
			}

			return new ExtensionData().visible(true).icon(R.drawable.icon_notif)
					.status(data).expandedTitle(short_n_text).expandedBody(contentData).clickIntent(t);
		} else {

			return null;
		}

	}

}
