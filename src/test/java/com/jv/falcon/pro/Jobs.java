/*
 * Static helpers that tests combine in order. standIn comes first so the shared TwitterStandIn
 * starts empty. signIn then writes the four sign-in preferences, wifi is optional, refresh runs a
 * refresh, and idleUntil or drawUntil waits for asynchronous work. State lives in the Robolectric
 * application's "prefs" file and in the shared TwitterStandIn, which only standIn resets.
 */
package com.jv.falcon.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jv.falcon.pro.service.RefreshIntentService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TwitterStandIn;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * Steps the job tests share: the Twitter stand-in emptied, the app signed in as one of its users,
 * Wi-Fi, a refresh run through RefreshIntentService, and waiting on the main looper.
 */
public final class Jobs {
	private Jobs() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE, and "prefs" is the same file name the widget code reads
		// its flags from.
		return app().getSharedPreferences("prefs", 0);
	}

	/** The stand-in, emptied; call it before any twitter4j class loads. */
	public static TwitterStandIn standIn() {
		TwitterStandIn standIn = TwitterStandIn.shared();
		standIn.reset();
		return standIn;
	}

	/** Stores a sign-in of the stand-in's user as LoginActivity does; returns that user's own client. */
	public static Twitter signIn(String screenName) throws Exception {
		Twitter twitter = TwitterStandIn.shared().as(screenName);
		AccessToken token = twitter.getOAuthAccessToken();
		// commit rather than apply writes the values before signIn returns, so an activity built
		// next already reads a signed-in user.
		prefs().edit().putString("twitter_access_token", token.getToken())
				.putString("twitter_access_token_secret", token.getTokenSecret())
				.putString("user_name", screenName)
				.putString("real_user_name", twitter.verifyCredentials().getName()).commit();
		return twitter;
	}

	public static void wifi() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** A forced refresh, run to its end as the service runs it. */
	public static void refresh() {
		// handleIntent runs onHandleIntent on the calling thread, so the refresh's own work in it
		// is done when this returns.
		Robolectric.buildIntentService(RefreshIntentService.class,
				new Intent().putExtra("com.jv.falcon.pro.forceRefresh", true)).create().handleIntent();
	}

	/** Lets background threads and the main looper run until the condition holds (fails after 30 s). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 1500 rounds with a 20 ms sleep give the 30 s limit. The condition is checked right after
		// each drain, so one that already holds returns after the first idle without sleeping.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** As idleUntil, but the main looper's clock moves on too, so views lay out and lists report their scrolling. */
	public static void drawUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			// idleFor moves the looper's clock 20 ms each round. That releases delayed messages
			// that idle alone leaves queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
