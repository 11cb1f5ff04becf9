/*
 * Drives the whole start in one Robolectric run on a 360 by 760 dp screen, printing each step
 * instead of asserting. Control passes from the launcher to LoginActivity, then to
 * TwitterWebViewActivity, back to LoginActivity with the page's result, and on to the signed-in
 * launcher. That launcher's started services are drained, and RefreshIntentService alone is run by
 * hand. idle lets other threads post between main-looper drains. print and collect turn the final
 * view tree into lines of text.
 */
package com.jv.falcon.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jv.falcon.pro.activities.LoginActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TwitterWebViewActivity;
import com.jv.falcon.pro.service.RefreshIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import standin.TwitterStandIn;

/**
 * The start command (see README), not a test: the Twitter stand-in with its seed, the launcher
 * signed out, sign-in as alice through LoginActivity and the authorization page, the launcher
 * again, its refresh, then what the screen and the two menus show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		TwitterStandIn standIn = TwitterStandIn.shared();
		TwitterStandIn.loadSeed("stubs/twitter/seed.txt");
		Application app = RuntimeEnvironment.getApplication();
		// On Wi-Fi the refresh also loads lists, saved searches and trends.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

		// Signed out, the launcher's setup starts LoginActivity. Its intent is taken from the
		// application's queue of started activities.
		Robolectric.buildActivity(TweetListActivity.class).setup();
		Intent login = shadowOf(app).getNextStartedActivity();
		System.out.println("Signed out, the launcher opens " + login.getComponent().getShortClassName());
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		ShadowActivity loginActivity = shadowOf(loginScreen);
		ShadowActivity.IntentForResult page;
		// Polls until LoginActivity has started the authorization page for a result. Entries with
		// a negative request code come from plain startActivity calls and are passed over.
		while ((page = loginActivity.getNextStartedActivityForResult()) == null || page.requestCode < 0)
			idle();
		String url = page.intent.getStringExtra("URL");
		TwitterWebViewActivity web = Robolectric.buildActivity(TwitterWebViewActivity.class, page.intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webview);
		// approve gives back the callback URL the page is redirected to. Handing it to the page's
		// WebViewClient lets TwitterWebViewActivity set its result.
		String callback = standIn.approve(url, "alice");
		System.out.println("Authorization page " + url + " approved as alice: " + callback);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
		// Without a real activity stack nothing returns the page's result, so its code and intent
		// are fed back to LoginActivity by hand.
		loginActivity.receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		// The only exit is LoginActivity finishing, so the run keeps idling for as long as the
		// sign-in has not completed.
		while (!loginScreen.isFinishing())
			idle();
		System.out.println("Stored: " + app.getSharedPreferences("prefs", 0).getAll().keySet());

		Intent started;
		// Pops queued activity starts until the one for TweetListActivity, dropping those before
		// it.
		while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(TweetListActivity.class.getName()))
			;
		// Clearing the queue makes the loop below list only what the signed-in launcher starts.
		shadowOf(app).clearNextStartedActivities();
		System.out.println("Signed in, LoginActivity opens " + started.getComponent().getShortClassName());
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class, started).setup().get();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			System.out.println("The launcher opens " + i.getComponent().getShortClassName() + " " + i.getAction());
		// Every started service is printed, but only RefreshIntentService is executed,
		// synchronously through handleIntent, before the screen is read.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			boolean refresh = i.getComponent().getClassName().equals(RefreshIntentService.class.getName());
			System.out.println((refresh ? "Runs " : "Started (not run here): ") + i.getComponent().getShortClassName() + " " + i.getExtras());
			if (refresh)
				Robolectric.buildIntentService(RefreshIntentService.class, i).create().handleIntent();
		}
		// Twenty rounds of a 50 ms sleep plus a drain, about one second, let loaders and threads
		// kicked off by the refresh deliver before printing.
		for (int n = 0; n < 20; n++)
			idle();

		System.out.println("\n== Screen");
		print(list.getWindow().getDecorView());
		// Each menu is opened and the looper drained before printing, since print skips any view
		// that isn't shown.
		list.showMenu();
		idle();
		System.out.println("\n== Left menu");
		print(list.findViewById(R.id.menu_frame));
		list.showSecondaryMenu();
		idle();
		System.out.println("\n== Right menu");
		print(list.findViewById(R.id.menu_frame_right));
	}

	/**
	 * The 50 ms sleep gives other threads time to post to the main looper; idle then runs
	 * everything queued there.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shown texts in tree order; each row of a list on one line. */
	private static void print(View v) {
		// A hidden view ends the walk for its whole subtree.
		if (!v.isShown())
			return;
		// Adapter views print one line per child row, with that row's texts joined by " | ". Rows
		// with no text print nothing.
		if (v instanceof AdapterView) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				List<String> texts = new ArrayList<String>();
				collect(g.getChildAt(i), texts);
				if (!texts.isEmpty())
					System.out.println("| " + String.join(" | ", texts));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
	}

	/**
	 * Gathers non-empty TextView texts depth-first into texts, skipping hidden branches. It prints
	 * nothing itself.
	 */
	private static void collect(View v, List<String> texts) {
		if (!v.isShown())
			return;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
	}
}
