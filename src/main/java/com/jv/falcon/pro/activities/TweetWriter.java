/*
 * Composes and sends a status update, reply, quote or native retweet, or direct message from one
 * editable field, choosing the mode from the launching Intent's action. A TextWatcher recomputes
 * the remaining character budget on every edit and sets isLongTweet and linksShortened, which
 * sendTweet later reads to route the text to direct message sending, TwitLonger posting, picture
 * upload or a plain twitter4j update on a background thread. An attached picture is tracked by a
 * marker string inside the text together with selectedImagePath, filled from a share intent, the
 * gallery or the camera. Success is reported by a runnable posted to the Handler after a delay and
 * failures by notifications from the worker thread, while onPause stores unsent text as a draft in
 * shared preferences unless hasSentTweet is set.
 */
package com.jv.falcon.pro.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.service.RefreshIntentService;
import com.jv.falcon.pro.utils.Constants;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.Notifs;
import com.jv.falcon.pro.utils.SpaceTokenizer;
import com.jv.falcon.pro.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;

/**
 * Tweet writing screen Handles Pict upload and Twit-Longer posts (provided by
 * Twitlonger.com)
 */
public class TweetWriter extends SherlockActivity {

	/**
	 * Alias of the activity so that anonymous listeners and threads, where this means the inner
	 * object, can still reach it as a Context.
	 */
	public Context ctx = this;

	public long tweetid = 0;
	public Twitter twitter;
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity
	 * (the main thread); worker threads post to it so that their runnables touch views and
	 * preferences on the UI thread.
	 */
	final Handler uiThreadCallback = new Handler();

	/**
	 * Mirror of the field's text, refreshed by the TextWatcher; sendTweet, onPause and the
	 * one-picture checks read this string rather than the view.
	 */
	public String status = "";
	public NotificationManager notificationManager;

	public ImageView tweetTypeImg;
	public TextView tweetInfoView, tweetExtraView;
	public MultiAutoCompleteTextView textView;

	/**
	 * Null means no coordinates are attached; it is set only by the locate button from the last
	 * known fix.
	 */
	public GeoLocation location = null;
	/**
	 * isLongTweet and linksShortened are reset and recomputed on every text change; hasSentTweet
	 * decides in onPause whether the draft is saved or cleared.
	 */
	public boolean isLongTweet = false;
	public boolean linksShortened = false, hasSentTweet = false;
	public ConfigurationBuilder cb;
	public TwitterFactory tf;

	/**
	 * action selects the mode: "reply", "retweet", "dm", "compose", ACTION_SEND or null; typeExtra
	 * is read from the Intent but then replaced according to the widget layout setting.
	 */
	public String action = "", typeExtra = "";
	private SharedPreferences prefs;
	public int widgetId;
	/**
	 * Each kind of notification reuses a single id, so a new success or failure notification
	 * replaces the previous one of the same kind.
	 */
	public static final int NOTIF_PIC_UPLOAD_ID = 27,
			NOTIF_TWEET_SUCCESS_ID = 23, NOTIF_TWEET_FAIL_ID = 25;
	/**
	 * File path of the attached picture; an empty string means none, and an upload happens only
	 * when the text also still contains the picture marker.
	 */
	private String selectedImagePath = "";
	public int reTweetInitalCharCount = 0;
	/**
	 * Set only for the "dm" action or from saved state; sendTweet requires both this flag and the
	 * "dm" action before taking the direct message path.
	 */
	private boolean isDirectMessage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any failure while hiding the action bar is ignored, so the screen still opens with the
		// bar visible.
		try {
			getSherlock().getActionBar().hide();
		} catch (Exception e1) {
		}

		hasSentTweet = false;
		prefs = ctx.getApplicationContext().getSharedPreferences("prefs",
				Context.MODE_PRIVATE);

		// Opening the writer dismisses the pending mention notification.
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(Notifs.MENTION_NOTIF_ID);

		Intent intent = getIntent();

		// Falls back to INVALID_APPWIDGET_ID when the screen is not launched from a widget.
		widgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		typeExtra = intent.getStringExtra("com.jv.falcon.pro.type");
		int layoutStyle = Integer.valueOf(SettingsActivity
				.getWidgetLayout(ctx));
		// Whatever type came with the Intent is overwritten: a layout setting of 0 gives the list
		// type and any other value the grid type.
		if (layoutStyle == 0) {
			typeExtra = "icsTypeList";
		} else {
			typeExtra = "icsTypeGrid";
		}

		/** AUTOCOMPLETE HERE **/
		String[] usernamesList = null;
		// Builds "@name" suggestions from the fromUser column of every cached row; duplicates are
		// not removed, and if anything throws, usernamesList stays null and no adapter is set.
		ArrayList<String> list = new ArrayList<String>();
		try {
			Cursor c = getContentResolver().query(TweetProvider.CONTENT_URI_ALL,
					new String[] { "fromUser" }, null, null,
					null);
			if (c != null) {
				// An empty cursor gives getCount() of 0, so the loop adds nothing and an empty
				// array results.
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					list.add("@"
							+ c.getString(c
									.getColumnIndex("fromUser")));
					c.moveToNext();
				}
				c.close();
			}
			usernamesList = list.toArray(new String[list.size()]);
		} catch (Exception e) {
			Log.e("Falcon", "fetchAllUsernames", e);
		}
		/** AUTOCOMPLETE END **/

		setContentView(R.layout.tweetwriter);

		tweetInfoView = (TextView) findViewById(R.id.tweetTypeInfo);
		tweetTypeImg = (ImageView) findViewById(R.id.tweetTypeImg);
		tweetExtraView = (TextView) findViewById(R.id.tweetExtraInfo);
		textView = (MultiAutoCompleteTextView) findViewById(R.id.textArea);
		textView.setRawInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The tokenizer tells the MultiAutoCompleteTextView which part of the text around the
		// cursor is matched against the @name suggestions.
		textView.setTokenizer(new SpaceTokenizer());

		tweetInfoView.setTypeface(Utils.Typefaces.get(ctx, "Roboto-Light.ttf"));
		tweetExtraView.setTypeface(Utils.Typefaces.get(ctx, "Roboto-Light.ttf"));
		textView.setTypeface(Utils.Typefaces.get(ctx, "Roboto-Light.ttf"));

		tweetExtraView.setLinkTextColor(getResources().getColor(
				R.color.indicatorColor));

		// Fill the adapter for autocomplete here
		if (usernamesList != null && usernamesList.length > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, usernamesList);
			textView.setAdapter(adapter);
		}
		// END autocomplete

		textView.setHint("What's happening @"
				+ prefs.getString("user_name", "") + " ?");

		LinearLayout sendButton = (LinearLayout) findViewById(R.id.sendButton);
		LinearLayout cameraButton = (LinearLayout) findViewById(R.id.cameraButton);
		LinearLayout imageButton = (LinearLayout) findViewById(R.id.imageButton);
		final LinearLayout locateButton = (LinearLayout) findViewById(R.id.locateButton);
		final TextView countView = (TextView) findViewById(R.id.charCount);
		countView.setTypeface(Utils.Typefaces.get(ctx, "Roboto-Light.ttf"));

		TextWatcher mTextEditorWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Both flags are reset first so that removing a long link or shortening the text
				// clears a previous TwitLonger or shortened-links state.
				linksShortened = false;
				isLongTweet = false;
				status = s.toString();
				int charCount = status.length();
				List<String> links = Utils.extractLinks(status);
				if (links != null) {
					for (String link : links) {
						// Example: 60 characters holding one 45-character link count as 60 - 25 =
						// 35, so 105 remain and "Links shortened" is shown.
						if (link.length() > 20) {
							// Links longer than 20 chars only count as 20
							charCount -= link.length() - 20;
							linksShortened = true;
						}
					}
				}

				// In retweet mode an unchanged length shows "-", since a native retweet ignores
				// the count; only the length is compared, so an edit that keeps the same length
				// still counts as unchanged.
				if ("retweet".equals(action)) {
					if (status.length() != reTweetInitalCharCount) {
						// Not a quick RT anymore
						if ((140 - charCount) < 0) {
							// Too long - Let's use twitlonger
							countView.setTextColor(getResources().getColor(
									R.color.falcon_red));
							countView.setText((140 - charCount) + "\n"
									+ "TwitLonger ON");
							isLongTweet = true;
						} else {
							countView.setTextColor(getResources().getColor(
									R.color.grey));
							String countText = (140 - charCount) + "";
							if (linksShortened)
								countText += "\n"
										+ "Links shortened";
							countView.setText(countText);
						}
					} else {
						// Keep RT original text, count = 0
						countView.setTextColor(getResources().getColor(
								R.color.grey));
						countView.setText("-");
					}
				} else {
					// Example: 150 characters with no long links give -10, shown in red with
					// "TwitLonger ON", and isLongTweet becomes true so sendTweet takes the
					// TwitLonger path.
					if ((140 - charCount) < 0) {
						// Too long - Let's use twitlonger
						countView.setTextColor(getResources().getColor(
								R.color.falcon_red));
						countView.setText((140 - charCount) + "\n"
								+ "TwitLonger ON");
						isLongTweet = true;
					} else {
						countView.setTextColor(getResources().getColor(
								R.color.grey));
						String countText = (140 - charCount) + "";
						if (linksShortened)
							countText += "\n"
									+ "Links shortened";
						countView.setText(countText);
					}
				}
			}

			// Keeps the header in step with the retweet state: a count of 0 or below, or the
			// original length, means native retweet, and anything else means a quote.
			public void afterTextChanged(Editable s) {
				status = s.toString();

				if ("retweet".equals(action)) {
					if (reTweetInitalCharCount <= 0
							|| status.length() == reTweetInitalCharCount) {
						// Reset
						tweetInfoView
								.setText("Native RT (modify text to edit/quote)");
						tweetTypeImg.setImageResource(R.drawable.retweet);
					} else {
						tweetInfoView.setText("Quote");
						tweetTypeImg.setImageResource(R.drawable.reply);
					}
				}
			}
		};
		textView.addTextChangedListener(mTextEditorWatcher);

		// Manage SEND intent here
		if (savedInstanceState != null) {
			// On recreation only these fields are restored and all prefill below is skipped, so
			// retweet, reply or draft text is not inserted again; location is not saved and is
			// lost.
			status = savedInstanceState.getString("status");
			selectedImagePath = savedInstanceState.getString("selectedImagePath");
			isDirectMessage = savedInstanceState.getBoolean("isDirectMessage");
			reTweetInitalCharCount = savedInstanceState.getInt("reTweetInitalCharCount");
			action = intent.getAction();
		} else {
			action = intent.getAction();
			String type = intent.getType();

			// Shared text goes through Html.fromHtml, which strips tags and decodes entities into
			// plain text.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if ("text/plain".equals(type)) {
					String sharedText = getIntent().getStringExtra(
							Intent.EXTRA_TEXT);
					if (sharedText != null) {
						sharedText = Html.fromHtml(sharedText).toString();
						textView.setText(sharedText, TextView.BufferType.SPANNABLE);
					}
				} else if (type.startsWith("image/")) {
					Uri selectedImageUri = intent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					if (selectedImageUri != null) {
						// getPath may return null, for example for a file inside the app's data
						// directory; the picture marker is still inserted, and sendTweet then
						// shows the lost-picture error instead of uploading.
						selectedImagePath = getPath(selectedImageUri);
						// Add the picture placeholder
						textView.setText(
								" pic.twitter.com/xxxx ", TextView.BufferType.SPANNABLE);
					}
				}
			}

			// Reply mode: an empty status extra means addressing a user rather than a tweet
			// ("To"); a null extra does not equal "" and gives "In reply to".
			if ("reply".equals(action)) {
				String username = getIntent().getStringExtra(
						"com.jv.falcon.pro.username");
				ArrayList<String> mentionList = getIntent()
						.getStringArrayListExtra(
								"com.jv.falcon.pro.mentions");
				String tweet = getIntent().getStringExtra(
						"com.jv.falcon.pro.status");

				String intro = "";
				if ("".equals(tweet))
					intro = "To ";
				else
					intro = "In reply to ";
				tweetTypeImg.setImageResource(R.drawable.reply);
				tweetInfoView.setLinkTextColor(ctx.getResources().getColor(
						R.color.indicatorColor));
				IntentUtils.linkifyText(ctx, tweetInfoView, intro + "@"
						+ username);

				tweetExtraView.setVisibility(View.VISIBLE);
				tweetExtraView.setLinkTextColor(ctx.getResources().getColor(
						R.color.indicatorColor));
				IntentUtils.linkifyText(ctx, tweetExtraView, tweet);
				textView.append("@" + username + " ");

				// Appends the other mentions of the original tweet, skipping the user's own handle
				// by a case-insensitive comparison with "@" plus the stored user_name.
				if (mentionList != null && mentionList.size() > 0) {
					String responseString = "";
					for (String mention : mentionList) {
						if (!("@" + prefs.getString("user_name", ""))
								.equalsIgnoreCase(mention)) {
							responseString += mention + " ";
						}
					}
					textView.append(responseString);
				}

			} else if ("retweet".equals(action)) {
				String username = getIntent().getStringExtra(
						"com.jv.falcon.pro.username");
				String tweet = getIntent().getStringExtra(
						"com.jv.falcon.pro.status");

				String retweetText = "RT @" + username + " " + tweet;
				// Recorded before setText so the watcher, fired by setText, already compares
				// against the right length and shows "-".
				reTweetInitalCharCount = retweetText.length();

				textView.setText(retweetText, TextView.BufferType.SPANNABLE);
				tweetTypeImg.setImageResource(R.drawable.retweet);
				// The retweet tutorial opens on top of this screen each time while the preference
				// is false.
				if (!prefs.getBoolean("tutoria03done", false)) {
					Intent tuto = new Intent(this, TutorialActivity.class);
					tuto.setAction("ShowTutorialRT");
					startActivity(tuto);
				}
			} else if ("dm".equals(action)) {
				String username = getIntent().getStringExtra(
						"com.jv.falcon.pro.username");
				String tweet = getIntent().getStringExtra(
						"com.jv.falcon.pro.status");

				String intro = "Direct Message to ";
				// The color resource string has its "#ff" alpha prefix removed for the HTML font
				// tag, e.g. "#ffaabbcc" becomes "#aabbcc".
				tweetInfoView.setText(Html.fromHtml(intro +
						"<font color=\"" + ctx.getResources().getString(R.color.indicatorColor).replace("#ff", "#") + "\">@"
						+ username + "</font>"));
				tweetExtraView.setVisibility(View.VISIBLE);
				IntentUtils.linkifyText(ctx, tweetExtraView, tweet);
				tweetTypeImg.setImageResource(R.drawable.dmsg);
				// The hint is cleared in direct message mode so that only the header names the
				// recipient.
				textView.setHint("");
				isDirectMessage = true;

			} else {
				tweetInfoView.setText("New Tweet");
				tweetTypeImg.setImageResource(R.drawable.newtweet);

				// Restore an already typed tweet
				String savedTweet = getIntent().getStringExtra(
						"com.jv.falcon.pro.status");
				if (savedTweet != null && savedTweet.length() > 0) {
					textView.setText(savedTweet, TextView.BufferType.SPANNABLE);
				}
			}

			// Restore saved tweet
			String savedTweet = getIntent()
					.getStringExtra(
							"com.jv.falcon.pro.savedTweet");
			if (savedTweet != null && savedTweet.length() > 0) {
				textView.setText(
						savedTweet.replace(
								"pic.twitter.com/xxxx", ""),
						TextView.BufferType.SPANNABLE);
			}
			// Restore a draft
			if (action == null || "compose".equals(action)
					|| Intent.ACTION_SEND.equals(action)) {
				String draft = prefs.getString("saved_tweet", "");
				// Shared or restored text already in the field is kept.
				if (draft != null && !draft.equals("") && textView.length() == 0) {
					textView.setText(draft, TextView.BufferType.SPANNABLE);
					tweetInfoView.setText("Saved Draft");
					tweetTypeImg.setImageResource(R.drawable.newtweet);
				}
			}
		}

		// Created after the UI is set up; the send threads use this instance.
		twitter = DataLoader.initTwitterInstance(ctx, cb, tf);

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When offline, hasSentTweet is cleared and the screen stays open, so onPause
				// keeps the text as a draft.
				if (Utils.isConnectedToInternet(ctx)) {
					// This is set before finish so that onPause clears the draft instead of saving
					// the sent text. The send itself runs on background threads after the screen
					// closes, and results appear as notifications. sendTweet clears it again when
					// it refuses the text, and the screen stays open.
					hasSentTweet = true;
					sendTweet();
					if (hasSentTweet)
						finish();
				} else {
					hasSentTweet = false;
					Toast.makeText(getApplicationContext(),
							"No Internet Connection", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only one pic per status
				if (status != null
						&& status
								.contains("pic.twitter.com/xxxx")) {
					Toast.makeText(ctx, "One image per tweet max (for now)",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Every capture is written to the same file name, so a new photo
						// overwrites the previous one; mkdirs creates the folder first, and
						// failures such as no camera app are only logged.
						File path = ImageManager.FULL_PATH;
						path.mkdirs();
						File photo = new File(path, "last_falcon_pic.jpg");
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photo));
						// The URI is kept because, with EXTRA_OUTPUT set, the result is read back
						// from this file rather than from the returned Intent. CAMERA_REQUEST
						// marks camera results and SELECT_PICTURE gallery results in onActivityResult.
						tmpImageUri = Uri.fromFile(photo);
						startActivityForResult(cameraIntent, Constants.CAMERA_REQUEST);

					} catch (Exception e) {
						Log.e("Falcon", "No Camera");
					}
				}
			}
		});

		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (status != null
						&& status
								.contains("pic.twitter.com/xxxx")) {
					Toast.makeText(ctx, "One image per tweet max (for now)",
							Toast.LENGTH_SHORT).show();
				} else {
					// The gallery choice returns through onActivityResult with SELECT_PICTURE.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"), Constants.SELECT_PICTURE);
				}
			}
		});

		locateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"Attaching your location to the tweet...",
						Toast.LENGTH_SHORT).show();
				// Uses the last known fix of the best enabled provider for fine accuracy, without
				// requesting a new fix; a missing provider or a null fix both report failure.
				LocationManager lm = (LocationManager) TweetWriter.this
						.getSystemService(Context.LOCATION_SERVICE);
				Criteria crit = new Criteria();
				crit.setAccuracy(Criteria.ACCURACY_FINE);

				String provider = lm.getBestProvider(crit, true);
				if (provider != null) {
					Location loc = lm.getLastKnownLocation(provider);

					if (loc != null) {
						location = new GeoLocation(loc.getLatitude(),
								loc.getLongitude());

						Toast.makeText(getApplicationContext(),
								"Location attached.", Toast.LENGTH_SHORT)
								.show();
						// Disabling the button after a successful fix means a location can be
						// attached only once per screen.
						locateButton.setEnabled(false);
					} else {
						Toast.makeText(getApplicationContext(),
								"Couldn't locate you.", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Couldn't locate you.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageView clearButton = (ImageView) findViewById(R.id.clearTweetImg);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// First tap empties the field (the watcher then sets status to ""); a tap on an
				// empty field hides the keyboard and closes the screen.
				if (textView != null && textView.getText() != null) {
					if (textView.getText().length() > 0) {
						textView.setText("");
					} else {
						try {
							InputMethodManager imm = (InputMethodManager) ctx
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									textView.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				}
			}
		});

		// For retweets the soft keyboard stays hidden on open and the window resizes when it does
		// appear.
		if ("retweet".equals(action)) {
			try {
				this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on a worker thread from sendTweet; returns false when the username extra is missing or
	 * twitter4j throws, and the caller then posts the failure notification.
	 */
	public boolean sendDm() {
		String username = getIntent().getStringExtra(
				"com.jv.falcon.pro.username");
		if (username != null) {
			try {
				twitter.sendDirectMessage(username, status);
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Stores exactly the fields that onCreate reads back from savedInstanceState; isLongTweet and
	 * linksShortened are not saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("status", status);
		outState.putString("selectedImagePath", selectedImagePath);
		outState.putBoolean("isDirectMessage", isDirectMessage);
		outState.putInt("reTweetInitalCharCount", reTweetInitalCharCount);
		super.onSaveInstanceState(outState);
	}

	/**
	 * This posts a status on twitlonger, and then uses twitter4j to post a
	 * tweet with the link to twitlonger as a status update
	 */
	public boolean sendTwitLongTweet() {

		// Sends the form fields as a POST; the reply is parsed as an HTML document whose first
		// content element holds the short status to tweet.
		Connection request = Jsoup
				.connect("http://www.twitlonger.com/api_post")
				.data("application", "falcon")
				.data("api_key", "YOUR_TWITLONGER_API_KEY")
				.data("username", prefs.getString("user_name", ""))
				.data("message", status);

		try {

			// Post request to twitlonger
			Document doc = request.post();
			Log.e("Falcon", " Twitlonger Response :: " + doc.text());

			// Get content link
			Element link = doc.select("content").first();
			// When no content element is found the method returns false without any notification,
			// so neither success nor failure is shown.
			if (link != null) {
				String tagText = link.text();
				if (tagText != null) {
					// Init a Status with the Twitlonger link as content and
					// tweet it
					Log.e("Falcon", " LONG TWEET CONTENT :: " + tagText);
					StatusUpdate tweetStatus = new StatusUpdate(tagText);
					if (location != null) {
						tweetStatus.setLocation(location);
					}
					if ("reply".equals(action)) {
						// This is required in order to be considered a reply
						// to another status,
						// also the username must be included in the tweet
						// message. That
						// is done in the calling method
						long inReplyToStatusId = getIntent().getLongExtra(
								"com.jv.falcon.pro.tweetid",
								0);
						// A missing tweet id extra defaults to 0, in which case the update is
						// posted as a plain status.
						if (inReplyToStatusId > 0) {
							tweetStatus.inReplyToStatusId(inReplyToStatusId);
						}
						twitter.updateStatus(tweetStatus);
					} else {
						twitter.updateStatus(tweetStatus);
					}
					return true;
				}
			}
		} catch (Exception ioe) {
			// Any exception, from the POST or from updateStatus, ends here: a failure notification
			// carries the text so it can be retried, and false is returned.
			Log.e("Falcon", "Connection error", ioe);

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = Notifs.showErrorNotification(ctx,
					getIntent().getStringExtra("com.jv.falcon.pro.username"), getIntent()
							.getStringExtra("com.jv.falcon.pro.status"), action, getIntent()
							.getLongExtra("com.jv.falcon.pro.tweetid", 0), status);
			notificationManager.notify(NOTIF_TWEET_FAIL_ID, notification);

		}

		return false;
	}

	/**
	 * The caller sets hasSentTweet first; this method starts the send and returns at once,
	 * clearing hasSentTweet only when a direct message is refused as too long.
	 */
	public void sendTweet() {

		// Posted when the text contains the picture marker but no image path is set, so nothing is
		// sent.
		final Runnable runInUIThreadError = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, "Error, attached picture was lost.",
						Toast.LENGTH_SHORT).show();
			}
		};

		// Posted 2000 ms after a successful send: it clears the stored draft, cancels every
		// notification including the upload progress one, shows the success notice and optionally
		// starts a forced refresh.
		final Runnable runInUIThreadSuccess = new Runnable() {
			@Override
			public void run() {
				if (prefs != null) {
					prefs.edit().putString("saved_tweet", "").commit();
				}
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				String notifTickerText;
				if ("reply".equals(action)) {
					notifTickerText = "Reply successful";
				} else if ("retweet".equals(action)) {
					notifTickerText = "Retweet successful";
				} else if ("dm".equals(action)) {
					notifTickerText = "DM Successful";
				} else {
					notifTickerText = "Tweet successful";
				}
				Notification notification = Notifs.showNotification(ctx,
						notifTickerText, status, "tweetsuccessaction", 0);
				notificationManager
						.notify(NOTIF_TWEET_SUCCESS_ID, notification);
				if (SettingsActivity.getRefreshAfterTweetPref(ctx)) {
					Intent active = new Intent(ctx, RefreshIntentService.class);
					active.putExtra("com.jv.falcon.pro.forceRefresh", true);
					startService(active);
				}
			}
		};

		// A too-long direct message is refused on the spot; hasSentTweet false keeps the screen
		// open and the text becomes a draft on pause.
		if ("dm".equals(action) && isDirectMessage) {
			if (isLongTweet) {
				hasSentTweet = false;
				Toast.makeText(ctx, "Message is too long !",
						Toast.LENGTH_SHORT).show();
			} else {
				Thread t = new Thread() {
					@Override
					public void run() {
						if (sendDm()) {
							uiThreadCallback.postDelayed(runInUIThreadSuccess, 2000);
						} else {
							notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification = Notifs.showErrorNotification(ctx,
									getIntent().getStringExtra("com.jv.falcon.pro.username"), getIntent()
											.getStringExtra("com.jv.falcon.pro.status"), action, getIntent()
											.getLongExtra("com.jv.falcon.pro.tweetid", 0), status);
							notificationManager.notify(NOTIF_TWEET_FAIL_ID, notification);
						}
					}
				};
				t.start();
			}
			return;

		}

		// Separate case to exit if RTing without quoting
		if ("retweet".equals(action)) {
			// Example: an unchanged "RT @bob hi" (length 10 against 10) is not modified, so even
			// if isLongTweet were set it falls through to the general thread and becomes a native
			// retweet.
			boolean reTweetModified = reTweetInitalCharCount != status.length();
			if (reTweetModified && isLongTweet) {
				Toast.makeText(
						ctx,
						"Sending with TwitLonger...",
						Toast.LENGTH_SHORT).show();
				Thread t = new Thread() {
					@Override
					public void run() {
						if (sendTwitLongTweet()) {
							uiThreadCallback.postDelayed(runInUIThreadSuccess, 2000);
						}
					}
				};
				t.start();
				return;
			}
		} else {

			if (isLongTweet) {
				Toast.makeText(
						ctx,
						"Sending with TwitLonger...",
						Toast.LENGTH_SHORT).show();
				Thread t = new Thread() {
					public void run() {
						if (sendTwitLongTweet()) {
							uiThreadCallback.postDelayed(runInUIThreadSuccess, 2000);
						}
					}
				};
				t.start();
				return;
			}
		}

		// General path: a picture with the marker is uploaded, text without the marker is posted,
		// and the marker without a path triggers the lost-picture toast.
		Thread t = new Thread() {

			public void run() {

				try {
					// If there's a pic attachment, upload the pic
					if (selectedImagePath != null
							&& !"".equals(selectedImagePath)
							&& status != null
							&& status
									.contains("pic.twitter.com/xxxx")) {
						// The picture upload carries the text with the marker removed as its
						// message; the progress notification is shown before the upload starts.
						ImageUpload upload = DataLoader.initImageUpload(ctx);

						try {
							notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification = Notifs
									.showNotification(ctx,
											"Uploading picture",
											"Hold on ...",
											"", 0);
							notificationManager.notify(
									NOTIF_PIC_UPLOAD_ID, notification);
							String statusWithImg = status.replace(
									"pic.twitter.com/xxxx",
									"");
							upload.upload(new File(selectedImagePath),
									statusWithImg);
							uiThreadCallback.postDelayed(runInUIThreadSuccess, 2000);
						} catch (Exception e) {
							e.printStackTrace();
							notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification = Notifs
									.showErrorNotification(
											ctx,
											getIntent().getStringExtra(
													"com.jv.falcon.pro.username"),
											getIntent().getStringExtra(
													"com.jv.falcon.pro.status"), action,
											getIntent().getLongExtra(
													"com.jv.falcon.pro.tweetid", 0), status);
							notificationManager.notify(NOTIF_TWEET_FAIL_ID,
									notification);

						}
					} else if (status != null
							&& !status
									.contains("pic.twitter.com/xxxx")) {
						// If no pic, update Status with twitter4j
						StatusUpdate tweetStatus = new StatusUpdate(status);
						if (location != null) {
							tweetStatus.setLocation(location);
						}
						if ("reply".equals(action)) {
							// This is required in order to be considered a
							// reply
							// to another status,
							// also the username must be included in the tweet
							// message. That
							// is done in the calling method
							long inReplyToStatusId = getIntent()
									.getLongExtra(
											"com.jv.falcon.pro.tweetid",
											0);
							if (inReplyToStatusId > 0) {
								tweetStatus.inReplyToStatusId(inReplyToStatusId);
							}
							twitter.updateStatus(tweetStatus);
						} else if ("retweet".equals(action)) {
							// A native retweet is sent only when the length is unchanged and a
							// tweet id above 0 was passed; otherwise the text, for example the "RT
							// @bob hi" prefill, is posted as a normal status.
							boolean reTweetModified = reTweetInitalCharCount != status
									.length();
							long inReplyToStatusId = getIntent()
									.getLongExtra(
											"com.jv.falcon.pro.tweetid",
											0);
							if (inReplyToStatusId > 0 && !reTweetModified) {
								twitter.retweetStatus(inReplyToStatusId);
							} else {
								twitter.updateStatus(tweetStatus);
							}
						} else {
							twitter.updateStatus(tweetStatus);
						}

						uiThreadCallback.postDelayed(runInUIThreadSuccess, 2000);
					} else {
						uiThreadCallback.post(runInUIThreadError);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = Notifs
							.showErrorNotification(ctx, getIntent()
									.getStringExtra("com.jv.falcon.pro.username"), getIntent()
									.getStringExtra("com.jv.falcon.pro.status"), action, getIntent()
									.getLongExtra("com.jv.falcon.pro.tweetid", 0), status);
					notificationManager.notify(NOTIF_TWEET_FAIL_ID,
							notification);
				}

			}
		};
		t.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picker and camera results are ignored; the one-picture check is
		// repeated because the text may have changed while the picker was open.
		if (resultCode == RESULT_OK) {

			if (requestCode == Constants.SELECT_PICTURE) {
				// Only one pic per status
				if (status != null
						&& status
								.contains("pic.twitter.com/xxxx")) {
					Toast.makeText(ctx, "One image per tweet max (for now)",
							Toast.LENGTH_SHORT).show();
				} else {
					if (data != null) {
						Uri selectedImageUri = data.getData();

						// MEDIA GALLERY
						selectedImagePath = getPath(selectedImageUri);

						Runnable runInUIThread_setText = new Runnable() {
							public void run() {
								// An empty field gets the marker without a trailing space;
								// otherwise it is appended with spaces on both sides to separate
								// it from existing words.
								if ("".equals(status)) {
									textView.setText(" pic.twitter.com/xxxx");
								} else {
									textView.append(" pic.twitter.com/xxxx ");
								}
								Toast.makeText(ctx,
										"Image attached",
										Toast.LENGTH_SHORT).show();
							};
						};
						uiThreadCallback.postDelayed(runInUIThread_setText, 500);

					} else {
						Toast.makeText(ctx,
								"Couldn't retrieve the image",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (requestCode == Constants.CAMERA_REQUEST) {
				// Only one pic per status
				if (status != null
						&& status
								.contains("pic.twitter.com/xxxx")) {
					Toast.makeText(ctx, "One image per tweet max (for now)",
							Toast.LENGTH_SHORT).show();
				} else {
					// Try loading last captured picture
					if (tmpImageUri == null) {
						File fileImage = new File(ImageManager.FULL_PATH,
								"last_falcon_pic.jpg");
						tmpImageUri = Uri.fromFile(fileImage);
					}

					if (tmpImageUri != null) {

						selectedImagePath = tmpImageUri.getPath();

						Runnable runInUIThread_setText = new Runnable() {
							public void run() {
								if ("".equals(status)) {
									textView.setText(" pic.twitter.com/xxxx");
								} else {
									textView.append(" pic.twitter.com/xxxx ");
								}
								Toast.makeText(ctx,
										"Image attached",
										Toast.LENGTH_SHORT).show();
							};
						};
						uiThreadCallback.postDelayed(runInUIThread_setText, 500);

					} else {
						Toast.makeText(ctx,
								"Error retrieving photo",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}

	}

	/**
	 * Reads the DATA column of the first row through managedQuery, whose cursor is handled by the
	 * activity. Returns null when the path lies inside the app's own data directory or when
	 * anything throws, such as a null cursor or a missing column.
	 */
	public String getPath(Uri uri) {
		String selectedImagePath = null;

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		try {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			cursor.moveToFirst();
			selectedImagePath = cursor.getString(column_index);
			if (selectedImagePath != null
					&& isInsideAppDataDir(selectedImagePath)) {
				selectedImagePath = null;
			}
		} catch (Exception e) {
			// Retrieving image failed :'(
		}
		return selectedImagePath;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator suffix stops
	 * a sibling from matching: with base "/data/app.x", "/data/app.xyz/f" is outside. An
	 * IOException counts as inside, so the path is rejected.
	 */
	private boolean isInsideAppDataDir(String path) {
		try {
			String base = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base)
					|| target.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Set by the camera button before launching the capture and read in onActivityResult for
	 * CAMERA_REQUEST.
	 */
	private Uri tmpImageUri;

	/**
	 * Expects a non-null cursor with at least one row; returns the DATA column of the first row.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getContentResolver().query(contentURI, null, null,
				null, null);
		cursor.moveToFirst();
		int idx = cursor
				.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		return cursor.getString(idx);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop so the tracker sees this
		// screen's visible period.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onPause() {
		// Unsent text is stored with the marker stripped, since the image path is not part of the
		// draft; the toast appears only when something remains. After a send, hasSentTweet is true
		// and the draft is cleared instead.
		if (status != null && !hasSentTweet) {
			if (prefs != null) {
				prefs.edit()
						.putString("saved_tweet",
								status.replace("pic.twitter.com/xxxx", ""))
						.commit();
				if (status.replace("pic.twitter.com/xxxx", "").length() > 0) {
					try {
						Toast.makeText(ctx, "Draft Saved", Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (prefs != null) {
			prefs.edit().putString("saved_tweet", "").commit();
		}
		super.onPause();
	}
}
