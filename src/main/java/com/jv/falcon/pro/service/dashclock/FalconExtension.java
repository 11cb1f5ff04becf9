package com.jv.falcon.pro.service.dashclock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.loaders.DBLoader;
import com.jv.falcon.pro.utils.Constants;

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
		SharedPreferences p = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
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
		int totalCount = mentionsCount + dmCount
				+ ((showTweets) ? newTweetsCount : 0)
				+ ((showFollowers) ? newFollowersCount : 0);
		String data = "";
		String expandedTitle = "";
		String contentData = "";
		Intent clickIntent = new Intent(getApplicationContext(), TweetListActivity.class);

		if (totalCount > 0) {
			if (newTweetsCount > 0 && showTweets) {
				int interactionsCount = 0;
				data = newTweetsCount + " | " + mentionsCount + " | "
						+ dmCount;
				interactionsCount = totalCount - newTweetsCount;
				expandedTitle = r.getQuantityString(
						R.plurals.newTweetsCountText, newTweetsCount,
						newTweetsCount)
						+ ((interactionsCount) > 0 ? ("\n" + r.getQuantityString(
								R.plurals.newInteractionCountText,
								(interactionsCount), (interactionsCount))) : "");

				contentData = r.getQuantityString(R.plurals.newTweetsCountText,
						newTweetsCount, newTweetsCount);
			} else {
				data = totalCount + " @";
				expandedTitle = r.getQuantityString(
						R.plurals.newInteractionCountText, totalCount, totalCount);
			}
			if (mentionsCount > 0) {
				contentData += (contentData.length() > 0 ? "\n" : "")
						+ r.getQuantityString(R.plurals.newInteractionCountText,
								(mentionsCount), (mentionsCount));
				clickIntent.putExtra(Constants.EXTRA_FILTER_MODE, DBLoader.MENTIONS);
			}
			if (dmCount > 0) {
				contentData += (contentData.length() > 0 ? "\n" : "")
						+ r.getQuantityString(R.plurals.newDMsCountText,
								(dmCount), (dmCount));
				if (mentionsCount == 0)
					clickIntent.putExtra(Constants.EXTRA_FILTER_MODE, DBLoader.DM);
			}
			if (newFollowersCount > 0 && showFollowers) {
				contentData += (contentData.length() > 0 ? "\n" : "")
						+ r.getQuantityString(
								R.plurals.newFollowersCountText,
								(newFollowersCount), (newFollowersCount));
				if (mentionsCount == 0 && dmCount == 0)
					clickIntent.putExtra(Constants.EXTRA_FILTER_MODE, Constants.MENU_SHOW_FOLLOWERS);
			}

			return new ExtensionData().visible(true).icon(R.drawable.icon_notif)
					.status(data).expandedTitle(expandedTitle).expandedBody(contentData).clickIntent(clickIntent);
		} else {

			return null;
		}

	}

}
