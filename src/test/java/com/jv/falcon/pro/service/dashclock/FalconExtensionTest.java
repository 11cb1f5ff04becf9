/*
 * Binds FalconExtension the way a DashClock host would and records every ExtensionData it
 * publishes. It checks how the counts in the 'prefs' file and the dahclock_ switches in the
 * default preferences shape the status, expanded title, body and click intent. It also checks that
 * with no counts the extension publishes nothing, and that the falconDashclockUpdate broadcast
 * makes it publish again.
 */
package com.jv.falcon.pro.service.dashclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FalconExtensionTest {
	private Application app;
	private FalconExtension ext;
	/**
	 * Holds every update the extension publishes, in order; update reads the last one.
	 */
	private final List<ExtensionData> published = new ArrayList<ExtensionData>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Lets this test bind as a host that is not the DashClock app.
		ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, FalconExtension.class),
				PackageManager.GET_META_DATA);
		// These metadata values are written into the service's info and registered again with the
		// package manager before setupService, so the bound extension sees them.
		info.metaData.putInt("protocolVersion", 2);
		info.metaData.putBoolean("worldReadable", true);
		shadowOf(app.getPackageManager()).addOrUpdateService(info);
		ext = Robolectric.setupService(FalconExtension.class);
		// The stub host only records publishUpdate; the other host calls do nothing.
		IExtension.Stub.asInterface(ext.onBind(new Intent())).onInitialize(new IExtensionHost.Stub() {
			@Override
			public void publishUpdate(ExtensionData data) {
				published.add(data);
			}

			@Override
			public void addWatchContentUris(String[] uris) {
			}

			@Override
			public void setUpdateWhenScreenOn(boolean on) {
			}

			@Override
			public void removeAllWatchContentUris() {
			}
		}, false);
	}

	private ExtensionData update() {
		ext.onUpdateData(0);
		// The null check in the second test depends on the extension publishing a null entry
		// rather than none, because an empty list would make get(-1) throw.
		return published.get(published.size() - 1);
	}

	@Test
	public void publishesTheCountsAsTheSwitchesSay() {
		app.getSharedPreferences("prefs", 0).edit().putInt("tweet_count", 3).putInt("mentions_count", 1)
				.putInt("dm_count", 2).putInt("new_follower_count", 1).commit();
		ExtensionData d = update();
		// 3 tweets, 1 mention and 2 DMs; the title's 4 interactions are 1 mention + 2 DMs + 1 new
		// follower.
		assertEquals("3 | 1 | 2", d.status());
		assertEquals("3 new tweets\n4 new interactions", d.expandedTitle());
		assertEquals("3 new tweets\n1 new interaction\n2 new direct messages\n1 new follower", d.expandedBody());
		assertEquals(1, d.clickIntent().getIntExtra("com.jv.falcon.pro.filterMode", 0));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dahclock_showTweets", false)
				.putBoolean("dahclock_showFollowers", false).commit();
		d = update();
		// With tweets and followers switched off, the status drops the tweet count and shows 3 @,
		// which is 1 mention + 2 DMs; the follower no longer counts.
		assertEquals("3 @", d.status());
		assertEquals("3 new interactions", d.expandedTitle());
		assertEquals("1 new interaction\n2 new direct messages", d.expandedBody());
	}

	@Test
	public void publishesNothingWithoutCountsAndRepublishesOnTheBroadcast() {
		assertNull(update());
		app.getSharedPreferences("prefs", 0).edit().putInt("dm_count", 1).commit();
		int before = published.size();
		// The broadcast is delivered on the main looper, so idling it runs the extension's
		// receiver, which must publish exactly one update.
		app.sendBroadcast(new Intent("falconDashclockUpdate"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, published.size());
		assertEquals("1 @", published.get(before).status());
		assertEquals("1 new direct message", published.get(before).expandedBody());
		assertEquals(2, published.get(before).clickIntent().getIntExtra("com.jv.falcon.pro.filterMode", 0));
	}
}
