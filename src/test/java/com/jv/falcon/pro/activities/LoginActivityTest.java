/*
 * Drives LoginActivity through its authorization page with TwitterStandIn answering as the server.
 * It then checks what sign-in and sign-out leave behind: preferences, the started
 * RefreshIntentService, TweetProvider rows, the stopped streaming service and the widget redraw
 * broadcast. authorize is shared by all three tests. It stores the LoginActivity in the login
 * field, which each test then waits on until it finishes.
 */
package com.jv.falcon.pro.activities;

import static com.jv.falcon.pro.Jobs.app;
import static com.jv.falcon.pro.Jobs.idleUntil;
import static com.jv.falcon.pro.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.webkit.WebView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.service.RefreshIntentService;
import com.jv.falcon.pro.service.TwitterStreamingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity login;

	@Test
	public void signInThroughTheAuthorizationPageThenSignOut() throws Exception {
		// bob posts and dora follows him, so dora's home timeline holds exactly one tweet to check
		// after sign-in.
		TwitterStandIn standIn = Jobs.standIn();
		standIn.as("bob").updateStatus("Herons at dawn");
		standIn.as("dora").createFriendship("bob");

		// Signed out, the launcher starts LoginActivity. That queued intent is what authorize
		// opens.
		Robolectric.buildActivity(TweetListActivity.class).setup();
		authorize(standIn, shadowOf(app()).getNextStartedActivity(), "dora");
		idleUntil(() -> login.isFinishing());
		assertEquals("dora", prefs().getString("user_name", null));
		// A client built through DataLoader.initTwitterInstance from what was stored reads bob's
		// tweet. That shows the saved token belongs to dora.
		assertEquals("Herons at dawn", DataLoader.initTwitterInstance(app(), null, null).getHomeTimeline().get(0).getText());
		Intent refresh = shadowOf(app()).getNextStartedService();
		assertEquals(RefreshIntentService.class.getName(), refresh.getComponent().getClassName());
		// The sign-in asks for a forced refresh. Robolectric only records the start, so the
		// service has not run yet.
		assertTrue(refresh.getBooleanExtra("com.jv.falcon.pro.forceRefresh", false));
		assertEquals(TweetListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// The refresh is run by hand here; the single row matches bob's one tweet.
		Jobs.refresh();
		assertEquals(1, rows());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference logout = settings.findPreference("logout");
		// The logout preference's listener is called directly and starts TutorialActivity with
		// action "ShowLogout", which shows the confirmation dialog.
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		Intent ask = shadowOf(settings).getNextStartedActivity();
		assertEquals("ShowLogout", ask.getAction());
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, ask).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming starts the sign-out. The checks below wait until TutorialActivity finishes
		// before reading its effects on preferences, rows, services and activities.
		idleUntil(() -> tutorial.isFinishing());
		assertNull(prefs().getString("twitter_access_token", null));
		assertNull(prefs().getString("user_name", null));
		assertEquals(0, rows());
		assertEquals(TwitterStreamingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedAuthorizationStoresNothing() throws Exception {
		// A bare LoginActivity intent; the null screen name makes authorize deny the page.
		authorize(Jobs.standIn(), new Intent(app(), LoginActivity.class), null);
		idleUntil(() -> login.isFinishing());
		assertEquals("Sign-in cancelled", ShadowToast.getTextOfLatestToast());
		// On refusal the preference file must stay entirely empty and no service may be started.
		assertTrue(prefs().getAll().isEmpty());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void signInFromTheLoginWidgetRedrawsIt() throws Exception {
		// Widget id 7 and type "icsTypeList" make LoginActivity, once signed in, send
		// CUSTOM_UPDATE_NORMAL carrying that id. It is checked as the first broadcast sent.
		authorize(Jobs.standIn(), new Intent(app(), LoginActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
				.putExtra("com.jv.falcon.pro.type", "icsTypeList"), "dora");
		idleUntil(() -> login.isFinishing());
		Intent redraw = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals("com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL", redraw.getAction());
		assertEquals(7, redraw.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/** Opens LoginActivity and its authorization page, where screenName approves (null: refuses). */
	private void authorize(TwitterStandIn standIn, Intent start, String screenName) throws Exception {
		// start must target LoginActivity. In the first test this also checks that the launcher
		// redirected there.
		assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
		login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		ShadowActivity shadow = shadowOf(login);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// A one-element array lets the lambda hand back the entry it polls for. Waiting is needed
		// because the page is started asynchronously.
		idleUntil(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
		String url = started[0].intent.getStringExtra("URL");
		TwitterWebViewActivity page = Robolectric.buildActivity(TwitterWebViewActivity.class, started[0].intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The page must load exactly the URL LoginActivity passed in its "URL" extra.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String redirect = screenName == null ? standIn.deny(url) : standIn.approve(url, screenName);
		// True means the page handles the redirect itself and sets its result instead of loading
		// the URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		// Feeding the page's result back into LoginActivity is what completes or cancels the
		// sign-in that each test then waits on.
		shadow.receiveResult(started[0].intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	private static int rows() {
		// Counts every row of CONTENT_URI_ALL with no selection and closes the cursor before
		// returning.
		Cursor c = app().getContentResolver().query(TweetProvider.CONTENT_URI_ALL, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
