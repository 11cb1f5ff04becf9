/*
 * Binds rows of a tweet cursor (columns such as tweetid, pubdate, fromUser, tweet, img, retweet,
 * dm) into list item views and routes taps to conversation callbacks. newView inflates a row,
 * builds an ItemViewHolder and applies theme colours, fonts and text sizes; bindView reads the
 * current cursor row, turns the tweet into coloured HTML, loads the avatar and sets click
 * handlers, then calls showTweetContent for the inline preview. The holder field is shared:
 * bindView assigns it from the view's tag before showTweetContent reads it, so showTweetContent
 * relies on being called after a bind. The getTweet* helpers read single columns at a given
 * position.
 */
package com.jv.falcon.pro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

@SuppressWarnings("deprecation")
public class DBListAdapter extends CursorAdapter {

	/**
	 * Caches the child views of one row so bindView avoids repeated findViewById lookups; stored
	 * as the row view's tag.
	 */
	public static class ItemViewHolder {
		public RelativeLayout clickZone;
		public TextView userName;
		public TextView realUserName;
		public TextView tweet;
		public TextView date;
		public ImageView img;
		public ImageView tweetTypeImg;
		public ImageView tweetPic;
		public ImageView triangleImg;
		public TextView retweetedBy;
		public RelativeLayout videoLayout;
		public ImageView tweetVideoPreview;
	}

	/**
	 * Converts tweet HTML to a Spanned off the UI thread and writes it back only if the target
	 * view still belongs to the same tweet.
	 */
	@SuppressLint("NewApi")
	private class HtmlAsyncTask extends AsyncTask<String, Integer, Spanned> {

		private TextView mTextView;
		private long mId;

		public HtmlAsyncTask(TextView tv, long id) {
			mTextView = tv;
			mId = id;
		}

		@Override
		protected Spanned doInBackground(String... textToConvert) {
			// Strips link markers before parsing, matching what bindView does for the synchronous
			// path.
			return Html.fromHtml(textToConvert[0].replaceAll(
					Utils.linkMarkerPattern.pattern(), ""));
		}

		@Override
		protected void onPostExecute(Spanned result) {
			try {
				// The id check compares the TextView's tag, read as a Long, with the id captured
				// at construction, so a view rebound to another row is not overwritten; any
				// exception, such as a failed cast, is only printed.
				if (result != null)
					if (((Long) mTextView.getTag()).longValue() == mId)
						// set this on the text view
						mTextView.setText(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Callbacks notified when a profile picture is selected. */
	public interface DBListCallbacks {

		public void onProfilePictureSelected(String userName);
	}

	/**
	 * No-op callbacks object whose method does nothing.
	 */
	private static DBListCallbacks sDummyCallbacks = new DBListCallbacks() {

		@Override
		public void onProfilePictureSelected(String userName) {
		}
	};

	private LayoutInflater mInflater;
	private ConversationListAdapter.ConversationCallbacks mListener;
	private int theme;
	private SharedPreferences prefs;
	private ImageLoader imageLoader;
	/**
	 * Last holder created in newView or read in bindView; showTweetContent works on whichever
	 * holder was set most recently.
	 */
	private ItemViewHolder holder;
	/**
	 * Id of the last clicked row, compared on the next click when inverted actions are enabled.
	 */
	private long lastIdSelected = 0;

	public DBListAdapter(Context context, Cursor cursor,
			ConversationListAdapter.ConversationCallbacks lcallbacks) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor for content changes.
		super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);

		mListener = lcallbacks;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prefs = context.getApplicationContext().getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		// Set to 0 here; newView and bindView pick text and triangle colours from this value.
		theme = 0;
		imageLoader = ImageLoader.getInstance(context);
	}

	@Override
	public void bindView(View view, Context mContext, Cursor mCursor) {

		// Reuses the holder built in newView; it is stored in the shared field for
		// showTweetContent.
		holder = (ItemViewHolder) view.getTag();
		String highlightColor, secondaryTextColor, linkColor;
		final long id = mCursor.getLong(mCursor.getColumnIndex("tweetid"));
		long pubdate = mCursor.getLong(mCursor
				.getColumnIndex("pubdate"));
		final String username = mCursor.getString(mCursor
				.getColumnIndex("fromUser"));
		String realUsername = mCursor.getString(mCursor
				.getColumnIndex("fromUserRealName"));
		String sourceRT = mCursor.getString(mCursor
				.getColumnIndex("source"));
		String imgUrl = mCursor.getString(mCursor
				.getColumnIndex("img"));

		String tmpTweet = mCursor.getString(mCursor
				.getColumnIndex("tweet"));

		boolean isRetweet = false;
		boolean isDM = false;

		if (mCursor.getInt(mCursor.getColumnIndex("retweet")) == 0)
			isRetweet = false;
		else
			isRetweet = true;
		if (mCursor.getInt(mCursor.getColumnIndex("dm")) == 0)
			isDM = false;
		else
			isDM = true;
		if (mCursor.getInt(mCursor.getColumnIndex("mention")) == 0)
			;

		// Colour resources come back as strings with an alpha prefix; replacing "#ff" with "#"
		// turns e.g. "#ffaabbcc" into "#aabbcc" for use in font color attributes.
		secondaryTextColor = mContext.getResources()
				.getString(R.color.holo_white).replace("#ff", "#");
		linkColor = mContext.getResources().getString(R.color.icsblue)
				.replace("#ff", "#");
		highlightColor = mContext.getResources()
				.getString(R.color.indicatorColor).replace("#ff", "#");

		// Angle brackets in the tweet are escaped before any font tags are added, so tweet text
		// cannot be parsed as markup and only the tags inserted below take effect.
		tmpTweet = tmpTweet.replaceAll(Utils.htmlOpenTagPattern.pattern(),
				"&lt;");
		tmpTweet = tmpTweet.replaceAll(Utils.htmlCloseTagPattern.pattern(),
				"&gt;");

		String color = "";
		if (theme == 1)
			color = "#000000";
		else if (theme == 0)
			color = "#FFFFFF";
		else
			color = secondaryTextColor;

		// Links, mentions and hashtags are extracted from the escaped text before any markup is
		// inserted.
		List<String> linkList = Utils.extractLinks(tmpTweet);
		List<String> mentionList = Utils.extractUsernames(tmpTweet);
		List<String> hashtagList = Utils.extractHashtags(tmpTweet);

		// Each hashtag closes the current font, opens a highlight font, then reopens the base
		// colour; the outer font wrapper added next balances the leading close and the trailing
		// open.
		for (String hashtag : hashtagList) {
			tmpTweet = tmpTweet.replace(hashtag, "</font><font color=\""
					+ highlightColor + "\">" + hashtag + "</font><font color=\""
					+ color + "\">");
		}

		tmpTweet = "<font color=\"" + color + "\">" + tmpTweet + "</font>";

		for (String url : linkList) {
			String urlToUse = url;
			// Only the displayed text is shortened: a 30-character URL is shown as its first 17
			// characters plus an ellipsis, while urls up to 20 characters are shown whole.
			if (url.length() > 20) {
				urlToUse = url.substring(0, 17) + "&hellip;";
			}
			tmpTweet = tmpTweet.replace(url, "</font><font color=\""
					+ highlightColor + "\">" + urlToUse + "</font><font color=\""
					+ color + "\">");
		}

		for (String mention : mentionList) {
			tmpTweet = tmpTweet.replace(mention, "</font><font color=\""
					+ highlightColor + "\">" + mention + "</font><font color=\""
					+ color + "\">");
		}

		holder.userName.setText("@" + username);
		holder.realUserName.setText(realUsername);

		String date = "";

		// The user preference chooses between an absolute short date and elapsed time since
		// pubdate.
		if (SettingsActivity.getAbsoluteDateFormatPref(mContext))
			date = Utils.dateToStringShortText(mContext, pubdate);
		else
			date = Utils.timeElaplsedText(pubdate);

		holder.date.setText(date);

		holder.tweet.setText(Html.fromHtml(tmpTweet.replaceAll(
				Utils.linkMarkerPattern.pattern(), "")), TextView.BufferType.SPANNABLE);

		// Avatars are cached as "thumb_" plus the username under the image manager's directory.
		File imgFile = new File(ImageManager.getFilePath(mContext)
				+ "/thumb_" + username);

		// Clearing first avoids a recycled row briefly showing another user's avatar.
		holder.img.setImageDrawable(null);

		if (imgFile.exists()) {
			imageLoader.loadBitmapFromFileCache(holder.img,
					imgFile.getAbsolutePath(), 0, 0, R.drawable.logo_rond, null);
		} else {
			// When the thumbnail is missing, the placeholder is shown and a background download is
			// started; a later bind picks up the file once it exists.
			holder.img.setImageResource(R.drawable.logo_rond);
			DataLoader.downloadSinglePPThreaded(mContext, username, false);
		}

		holder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mListener != null)
					mListener.onProfilePictureSelected(username);
			}
		});

		// Position is captured at bind time for the callbacks.
		final int pos = mCursor.getPosition();

		final boolean invertActions = SettingsActivity
				.getInvertActionsPref(mContext);

		holder.clickZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mListener != null) {
					// With inverted actions, the first tap on a row triggers the long-press action
					// and a second tap on the same row opens it: tapping A gives
					// onItemLongPressed, tapping A again gives onItemSelected.
					if (invertActions) {
						if (lastIdSelected != id) {
							mListener.onItemLongPressed(id, view, pos, 0);
						} else
							mListener.onItemSelected(id, 0);

					} else
						mListener.onItemSelected(id, 0);
				}
				// Updated on every click, even without a listener.
				lastIdSelected = id;
			}
		});
		holder.clickZone.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean returnValue = true;
				if (mListener != null) {
					// Inverted long press opens the item and always consumes the event; otherwise
					// the listener's return value decides.
					if (invertActions) {
						mListener.onItemSelected(id, 0);
						returnValue = true;
					} else
						returnValue = mListener.onItemLongPressed(id, view,
								pos, 0);
				}
				return returnValue;
			}
		});

		if (isRetweet) {
			holder.retweetedBy.setVisibility(View.VISIBLE);
			holder.retweetedBy.setText("retweeted by @" + sourceRT);
		} else if (isDM) {
			holder.retweetedBy.setVisibility(View.VISIBLE);
			// If the stored user_name equals the sender, the DM is labelled as sent to @source;
			// otherwise it is labelled as sent to You.
			holder.retweetedBy.setText("DM to "
					+ (prefs.getString("user_name", "").equals(username) ? "@"
							+ sourceRT : "You"));
		} else {
			holder.retweetedBy.setVisibility(View.GONE);
		}

		// Receives the marked-up text, not the raw tweet; a positive result is a drawable id,
		// anything else hides the icon.
		int tweetType = Utils.getTweetTypeImage(mContext, prefs, tmpTweet,
				imgUrl, isRetweet);

		if (tweetType > 0) {
			holder.tweetTypeImg.setVisibility(View.VISIBLE);
			holder.tweetTypeImg.setImageResource(tweetType);
		} else {
			holder.tweetTypeImg.setVisibility(View.GONE);
		}

		if (SettingsActivity.getShowInlinePreviewsPref(mContext)) {
			showTweetContent(imgUrl);
		} else {
			holder.tweetPic.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	public void showTweetContent(String imgUrl) {
		// A null imgUrl is matched as an empty string so the pattern never sees null.
		Matcher matcher = Utils.youtubePattern.matcher(imgUrl != null ? imgUrl : "");
		if (matcher.find()) {
			holder.videoLayout.setVisibility(View.VISIBLE);
			// The first capture group is used as the video id for both the watch link and the
			// preview image URL.
			String videoId = matcher.group(1);
			String videoUrl = "http://www.youtube.com/watch?v=" + videoId;
			String previewURL = "http://img.youtube.com/vi/" + videoId
					+ "/0.jpg";
			holder.tweetVideoPreview.setImageDrawable(null);
			imageLoader.loadBitmapFromURL(holder.tweetVideoPreview, previewURL,
					mContext.getResources().getDisplayMetrics().widthPixels, 0,
					0, null);
			holder.tweetPic.setVisibility(View.GONE);
		} else if (imgUrl != null && !imgUrl.equals("")
				&& !imgUrl.startsWith("%IMG%")
				&& imgUrl.startsWith("https://play.google.com/store")) {
			holder.videoLayout.setVisibility(View.GONE);
			holder.tweetPic.setVisibility(View.GONE);
		} else if (imgUrl != null && imgUrl.startsWith("%IMG%")) {
			if (Utils.isOn3GOrWiFI(mContext)) {
				holder.tweetPic.setVisibility(View.VISIBLE);
				imageLoader.loadBitmapFromURL(holder.tweetPic,
						imgUrl.replace("%IMG%", ""), mContext
								.getResources().getDisplayMetrics().widthPixels, 0,
								R.drawable.picture, null);
			} else {
				holder.tweetPic.setVisibility(View.GONE);
			}
			holder.videoLayout.setVisibility(View.GONE);
		} else if (!"".equals(imgUrl)) {
			holder.videoLayout.setVisibility(View.GONE);
			holder.tweetPic.setVisibility(View.GONE);
		} else {
			holder.tweetPic.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The row is inflated without a parent; layout params are applied when the list attaches
		// it.
		View view = mInflater.inflate(R.layout.scrollable_list_element_small, null,
				false);

		holder = new ItemViewHolder();

		holder.clickZone = (RelativeLayout) view
				.findViewById(R.id.listElement);

		holder.userName = (TextView) view
				.findViewById(R.id.widget_list_data_from);
		holder.realUserName = (TextView) view
				.findViewById(R.id.widget_list_data_from_real_name);

		holder.tweet = (TextView) view
				.findViewById(R.id.widget_list_data_text);

		holder.date = (TextView) view
				.findViewById(R.id.widget_list_data_date);

		holder.img = (ImageView) view
				.findViewById(R.id.widget_list_data_img);

		holder.tweetTypeImg = (ImageView) view
				.findViewById(R.id.tweet_type_img);
		holder.triangleImg = (ImageView) view.findViewById(R.id.triangleImg);
		holder.retweetedBy = (TextView) view
				.findViewById(R.id.widget_list_data_text_retweetedby);

		holder.tweetPic = (ImageView) view.findViewById(R.id.tweetPic);
		holder.videoLayout = (RelativeLayout) view
				.findViewById(R.id.videoLayout);
		holder.tweetVideoPreview = (ImageView) view
				.findViewById(R.id.tweetVideoPreview);
		// Theme 1 uses dark tweet text; any other value uses light text with a grey date.
		if (theme == 1) {
			holder.tweet.setTextColor(mContext.getResources().getColor(
					R.color.black));
			holder.date.setTextColor(mContext.getResources().getColor(
					R.color.holo_white));
			holder.triangleImg
			.setBackgroundResource(R.drawable.grid_triangle_transp_light);
		} else {
			holder.tweet.setTextColor(mContext.getResources().getColor(
					R.color.holo_white));
			holder.date.setTextColor(mContext.getResources().getColor(
					R.color.grey));
			holder.triangleImg
			.setBackgroundResource(R.drawable.grid_triangle_transp_dark);
		}

		holder.tweet.setTypeface(Utils.Typefaces.get(mContext, "Roboto-Regular.ttf"));
		holder.realUserName.setTypeface(Utils.Typefaces.get(mContext,
				"Roboto-Light.ttf"));
		holder.userName.setTypeface(Utils.Typefaces
				.get(mContext, "Roboto-Light.ttf"));
		holder.date.setTypeface(Utils.Typefaces.get(mContext, "Roboto-Light.ttf"));
		// Sizes derive from the widget text size: a setting of 14 gives tweet and real name 13 and
		// user name and date 12. Only the name size is clamped to 11..18, so a setting of 10 gives
		// 9 for the tweet but 11 for the name.
		int dataTextSize = SettingsActivity.getWidgetTextSize(mContext) - 1;
		int realNameTextSize = dataTextSize;
		int minTextSize = 11;
		int maxTextSize = 18;
		int nameTextSize = realNameTextSize - 1;
		if (nameTextSize > maxTextSize)
			nameTextSize = maxTextSize;
		else if (nameTextSize < minTextSize)
			nameTextSize = minTextSize;
		holder.tweet.setTextSize(dataTextSize);
		holder.realUserName.setTextSize(realNameTextSize);
		holder.userName.setTextSize(nameTextSize);
		holder.date.setTextSize(nameTextSize);

		view.setTag(holder);

		return view;
	}

	/**
	 * Moves the adapter's cursor to the position and reads tweetid; returns 0 if there is no
	 * cursor, the move fails or an exception occurs. The cursor stays at the new position.
	 */
	public long getTweetId(int position) {
		long id = 0;
		try {
			if (getCursor() != null) {
				if (getCursor().moveToPosition(position))
					id = getCursor().getLong(
							getCursor().getColumnIndex("tweetid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Same lookup as getTweetId for the tweet column, returning an empty string on any failure.
	 */
	public String getTweetText(int position) {
		String tweetText = "";
		try {
			if (getCursor() != null) {
				if (getCursor().moveToPosition(position))
					tweetText = getCursor().getString(
							getCursor().getColumnIndex("tweet"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tweetText;
	}

	/**
	 * Same lookup for the fromUser column, empty string on failure.
	 */
	public String getTweetUserName(int position) {
		String tweetUserName = "";
		try {
			if (getCursor() != null) {
				if (getCursor().moveToPosition(position))
					tweetUserName = getCursor().getString(
							getCursor()
							.getColumnIndex("fromUser"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tweetUserName;
	}

	/**
	 * Same lookup for the img column, empty string on failure.
	 */
	public String getTweetImageUrl(int position) {
		String tweetImageUrl = "";
		try {
			if (getCursor() != null) {
				if (getCursor().moveToPosition(position))
					tweetImageUrl = getCursor().getString(
							getCursor().getColumnIndex("img"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tweetImageUrl;
	}
}
