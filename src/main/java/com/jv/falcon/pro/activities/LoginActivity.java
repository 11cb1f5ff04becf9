/*
 * Runs the sign-in as two background steps joined by the web view's result. onCreate gets a
 * request token off the UI thread and opens TwitterWebViewActivity with its authorization URL.
 * onActivityResult then trades the returned verifier for an access token and stores the account.
 * The twitter and requestToken fields carry state from the first step to the second, so the
 * exchange relies on onCreate having set them in the same instance. Every failure ends in fail,
 * which shows a toast and finishes; success ends in signedIn.
 */
package com.jv.falcon.pro.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.service.RefreshIntentService;

import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in with OAuth: a request token for the callback, the authorization page in
 * TwitterWebViewActivity, then the access token for the verifier it returns. The account is kept
 * in the "prefs" file. Opened from the login widget, it also redraws that widget.
 */
public class LoginActivity extends SherlockActivity {

	private TextView progress;
	private Twitter twitter;
	private RequestToken requestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progress = new TextView(this);
		progress.setGravity(Gravity.CENTER);
		progress.setText("Connecting to Twitter...");
		setContentView(progress);

		// Signed out, the instance carries the consumer key alone.
		twitter = DataLoader.initTwitterInstance(this, null, null);
		// Getting the request token is a network call, so it runs on a plain thread; only starting
		// the next activity goes back to the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					// The callback string from resources is sent with the request, so the
					// authorization page returns to it.
					requestToken = twitter.getOAuthRequestToken(getString(R.string.twitter_callback));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Request code 0 is the only one used, which is why onActivityResult
							// never checks requestCode.
							startActivityForResult(new Intent(LoginActivity.this, TwitterWebViewActivity.class)
									.putExtra("URL", requestToken.getAuthorizationURL()), 0);
						}
					});
				} catch (Exception e) {
					// Any exception, network or OAuth, ends the screen through fail, which moves
					// back to the UI thread itself.
					fail("Can't reach Twitter");
				}
			}
		}.start();
	}

	/** A refused authorization comes back without a verifier, a cancelled one as RESULT_CANCELED. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the web view finishes without setting a result, so the verifier lookup
		// guards against it.
		final String verifier = data == null ? null : data.getStringExtra("oauth_verifier");
		if (resultCode != RESULT_OK || verifier == null) {
			fail("Sign-in cancelled");
			return;
		}
		progress.setText("Signing in...");
		new Thread() {
			@Override
			public void run() {
				try {
					// Uses the requestToken kept from onCreate; the exchange and the profile
					// lookup both run off the UI thread.
					AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
					// verifyCredentials fetches the signed-in user's own profile, whose screen
					// name, name and bigger avatar URL are stored with the tokens.
					User me = twitter.verifyCredentials();
					// commit writes synchronously, so the token is stored before signedIn opens
					// TweetListActivity, which checks twitter_access_token to decide whether the
					// user is signed in.
					getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
							.putString("twitter_access_token", token.getToken())
							.putString("twitter_access_token_secret", token.getTokenSecret())
							.putString("user_name", me.getScreenName())
							.putString("real_user_name", me.getName())
							.putString("user_pic_url", me.getBiggerProfileImageURL())
							.commit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							signedIn();
						}
					});
				} catch (Exception e) {
					fail("Sign-in failed");
				}
			}
		}.start();
	}

	private void signedIn() {
		// The forced refresh fills the tweets table at once, without waiting for the background
		// alarm.
		startService(new Intent(this, RefreshIntentService.class).putExtra("com.jv.falcon.pro.forceRefresh", true));
		// Only an intent carrying a widget id causes the redraw broadcast; any other launch gives
		// INVALID_APPWIDGET_ID and skips it.
		int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
			sendBroadcast(new Intent("com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		startActivity(new Intent(this, TweetListActivity.class));
		// Finishing removes the login screen, so back from the list does not return to it.
		finish();
	}

	/** Nothing is stored, so the next start asks again. */
	private void fail(final String message) {
		// fail is called from worker threads, so the toast and finish are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
}
