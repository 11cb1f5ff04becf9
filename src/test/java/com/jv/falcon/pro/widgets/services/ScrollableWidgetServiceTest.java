/*
 * Tests the home-screen widgets end to end. NewScrollWidgetProvider and QuickActionsWidgetProvider
 * are placed through Robolectric's AppWidgetManager shadow, the ScrollableWidgetService intents
 * they start are run by hand, and NewScrollWidgetService's factory is asked for its rows. setUp
 * stores sign-in tokens, turns widget access off on Wi-Fi and inserts three rows with counts of 2
 * and 1, so counts, row order, buttons, resizing and the signed-out layout can be checked against
 * known data. ProviderUpdates supplies the update calls that the stock shadow drops.
 */
package com.jv.falcon.pro.widgets.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetWriter;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.data.beans.TweetCols;
import com.jv.falcon.pro.widgets.providers.NewScrollWidgetProvider;
import com.jv.falcon.pro.widgets.providers.QuickActionsWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScrollableWidgetServiceTest.ProviderUpdates.class)
public class ScrollableWidgetServiceTest {
	/** Robolectric drops updateAppWidget(ComponentName, …) and partial updates, which the widgets send; a host applies them. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Updates sent by component go to every widget id of that provider. Off the main
			// thread they are posted to the main looper, so the test must idle it before reading
			// views.
			if (Looper.myLooper() == Looper.getMainLooper())
				updateAppWidget(getAppWidgetIds(provider), views);
			else // a host applies them on its own main thread, as it does the widget's fetch threads' redraws
				new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			// Reapplies the partial RemoteViews onto each id's existing view instead of replacing
			// that view.
			for (int id : ids)
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
			partiallyUpdateAppWidget(new int[] {id}, views);
		}
	}

	private Application app;
	/**
	 * Shadow of the app's AppWidgetManager: it places widgets and hands back their current views.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		Jobs.standIn();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// On Wi-Fi without widget access the widget starts no fetch threads of its own.
		app.getSharedPreferences("prefs", 0).edit().putBoolean("widget_access", false).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// The tokens make the widgets treat the user as signed in; user_name gives the ' @me'
		// label, and the two counts give the numbers shown.
		app.getSharedPreferences("prefs", 0).edit().putString("twitter_access_token", "t")
				.putString("twitter_access_token_secret", "s").putString("user_name", "me")
				.putInt("tweet_count", 2).putInt("mentions_count", 1).commit();
		// Pub dates are id × 1000, so higher ids are newer: bob's row (id 2) sorts before alice's
		// (id 1), and carol's is the only mention.
		insert(1, "alice", "first tweet", 0);
		insert(2, "bob", "second tweet %L%example.com", 0);
		insert(3, "carol", "@me hello", 1);
	}

	private void insert(long id, String from, String text, int mention) {
		ContentValues v = new ContentValues();
		v.put(TweetCols.KEY_TWEETID, id);
		v.put(TweetCols.KEY_FROM, from);
		v.put(TweetCols.KEY_FROM_REAL_NAME, from.toUpperCase());
		v.put(TweetCols.KEY_TWEET, text);
		v.put(TweetCols.KEY_SOURCE, "");
		v.put(TweetCols.KEY_PUBDATE, id * 1000);
		v.put(TweetCols.KEY_MENTION, mention);
		v.put(TweetCols.KEY_DM, 0);
		app.getContentResolver().insert(TweetProvider.CONTENT_URI_ALL, v);
	}

	/** Runs the intents handed to ScrollableWidgetService; returns the first other service started, if any. */
	private Intent runService() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (!i.getComponent().getClassName().equals(ScrollableWidgetService.class.getName()))
				return i;
			// Each intent is handled synchronously in a fresh service instance. Handling may start
			// more services, which the loop then picks up in turn.
			Robolectric.setupService(ScrollableWidgetService.class).onHandleIntent(i);
		}
		return null;
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String rows(RemoteViewsFactory factory) {
		// Reloads the factory's data first, then renders each row as 'from text;'.
		factory.onDataSetChanged();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < factory.getCount(); i++) {
			View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
			sb.append(text(row, R.id.widget_list_data_from)).append(' ').append(text(row, R.id.widget_list_data_text)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void placedWidgetsShowCountsAndRows() throws Exception {
		int id = widgets.createWidget(NewScrollWidgetProvider.class, R.layout.new_scrollable_core);
		runService();
		View v = widgets.getViewFor(id);
		assertEquals("2", text(v, R.id.countText));
		assertEquals("1", text(v, R.id.mentionsCount));
		assertEquals(" @me", text(v, R.id.userName));
		// The list is bound, its rows opening TweetDetailActivity.
		assertNotNull(((AdapterView<?>) v.findViewById(R.id.weather_list)).getOnItemClickListener());

		RemoteViewsFactory factory = Robolectric.setupService(NewScrollWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		factory.onCreate();
		// The mention row is left out of this list, the %L% marker is stripped from bob's text,
		// and getItemId returns the tweet id.
		assertEquals("@bob second tweet example.com;@alice first tweet;", rows(factory));
		assertEquals(2L, factory.getItemId(0));

		// A refresh redraws it.
		app.getSharedPreferences("prefs", 0).edit().putInt("tweet_count", 5).commit();
		new NewScrollWidgetProvider().onReceive(app, new Intent("com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		// The update broadcast hands its work to ScrollableWidgetService, so the count changes
		// only after the service run.
		runService();
		assertEquals("5", text(widgets.getViewFor(id), R.id.countText));

		int quick = widgets.createWidget(QuickActionsWidgetProvider.class, R.layout.widget_quickactions_large);
		// A newly placed quick-actions widget shows the same counts at once, without a service
		// run.
		assertEquals("5", text(widgets.getViewFor(quick), R.id.countText));
		assertEquals("1", text(widgets.getViewFor(quick), R.id.mentionsCount));

		// With widget access on Wi-Fi, switching to the timeline fetches what the followed post.
		TwitterStandIn.shared().as("dave").updateStatus("fresh tweet");
		Jobs.signIn("me").createFriendship("dave");
		app.getSharedPreferences("prefs", 0).edit().putBoolean("widget_access", true).commit();
		// Worker threads are counted by name before the broadcast, to show that the broadcast
		// starts none of its own.
		long workers = workers();
		new NewScrollWidgetProvider().onReceive(app, new Intent("com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals(workers, workers()); // the providers share one worker thread
		runService();
		// The fetch finishes on another thread; dave's one new post raises the count from 5 to 6.
		Jobs.idleUntil(() -> "6".equals(text(widgets.getViewFor(id), R.id.countText)));
		assertEquals("@dave fresh tweet;@bob second tweet example.com;@alice first tweet;", rows(factory));
	}

	private static long workers() {
		// Counts the live threads whose names end in Provider-worker.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("Provider-worker")).count();
	}

	@Test
	public void scrollWidgetButtons() {
		int id = widgets.createWidget(NewScrollWidgetProvider.class, R.layout.new_scrollable_core);
		runService();
		RemoteViewsFactory factory = Robolectric.setupService(NewScrollWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		factory.onCreate();
		// The mentions button filters the list down to carol's mention, and a second press returns
		// to the two timeline rows.
		widgets.getViewFor(id).findViewById(R.id.mentionsButtonLayout).performClick();
		runService();
		assertEquals("@carol @me hello;", rows(factory));
		widgets.getViewFor(id).findViewById(R.id.mentionsButtonLayout).performClick();
		runService();
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());

		widgets.getViewFor(id).findViewById(R.id.refreshButton).performClick();
		// The refresh button leads to a started service carrying forceRefresh true, which
		// runService returns because it is not ScrollableWidgetService.
		assertTrue(runService().getBooleanExtra("com.jv.falcon.pro.forceRefresh", false));

		int quick = widgets.createWidget(QuickActionsWidgetProvider.class, R.layout.widget_quickactions_large);
		// Tapping the count clears it. After the service run and a main-looper idle, a second run
		// handles the redraw broadcast, leaving an empty count, a hidden mentions count and 0 on
		// the quick-actions widget.
		widgets.getViewFor(id).findViewById(R.id.countTextLayout).performClick();
		runService();
		shadowOf(Looper.getMainLooper()).idle();
		runService(); // the redraw broadcast: the scroll widget redraws after the quick-actions one
		assertEquals("", text(widgets.getViewFor(id), R.id.countText));
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.mentionsCount).getVisibility());
		assertEquals("0", text(widgets.getViewFor(quick), R.id.countText));
		widgets.getViewFor(quick).findViewById(R.id.countTweetLayout).performClick();
		// With the count cleared, the quick-actions count opens without jumpLastUnread, while the
		// app icon below sets it.
		assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("com.jv.falcon.pro.jumpLastUnread"));

		widgets.getViewFor(id).findViewById(R.id.appIconLayout).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(TweetListActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("com.jv.falcon.pro.jumpLastUnread", false));
		widgets.getViewFor(id).findViewById(R.id.composeButton).performClick();
		assertEquals(TweetWriter.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quickActionsButtonsAndResize() {
		int id = widgets.createWidget(QuickActionsWidgetProvider.class, R.layout.widget_quickactions_large);
		widgets.getViewFor(id).findViewById(R.id.mentionsButtonLayout).performClick();
		// The quick-actions mentions button starts its activity directly, with filterMode 1.
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("com.jv.falcon.pro.filterMode", 0));

		Bundle narrow = new Bundle();
		narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);
		// A maximum width of 200 hides the mentions and count-tweet buttons, but the count and the
		// compose button stay in use.
		widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, narrow);
		View v = widgets.getViewFor(id);
		assertEquals(View.GONE, v.findViewById(R.id.mentionsButtonLayout).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.countTweetLayout).getVisibility());
		assertEquals("2", text(v, R.id.countText));
		v.findViewById(R.id.composeButton).performClick();
		assertEquals(TweetWriter.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutShowsTheLoginLayout() {
		// Without the access token, the placed widget shows the login layout.
		app.getSharedPreferences("prefs", 0).edit().remove("twitter_access_token").commit();
		int id = widgets.createWidget(NewScrollWidgetProvider.class, R.layout.new_scrollable_core);
		runService();
		assertNotNull(widgets.getViewFor(id).findViewById(R.id.loginWidgetbutton));
	}
}
