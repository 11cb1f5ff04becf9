/*
 * Binds a list of twitter4j Status objects to list rows, one row per status, showing its text with
 * coloured hashtags, links and mentions, a date, a retweet count and the author's avatar. getView
 * does the work in one pass: it rewrites short URLs into their display form, escapes angle
 * brackets, wraps hashtags, links and mentions in font tags and renders the result with
 * Html.fromHtml. Rows are recycled through an ItemViewHolder stored as the row's tag, so colours,
 * typefaces and sizes are set only when a row is first inflated. Callers change the backing list
 * through setData and setNewItems and must refresh the list themselves.
 */
package com.jv.falcon.pro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.utils.ImageLoader;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;

public class RetweetsAdapter extends BaseAdapter {

	private List<Status> mStatuses;
	private LayoutInflater mInflater;
	private Context mContext;
	private ConversationListAdapter.ConversationCallbacks mListener;
	private ImageLoader imageLoader;
	private SharedPreferences prefs;
	/**
	 * Set to 0 in the constructor and not changed anywhere in this class, so getView always takes
	 * the theme-0 branches: grey text and a white primary colour.
	 */
	private int theme;
	/**
	 * Reassigned on every getView call, so it holds the holder of whichever row was bound last.
	 */
	private ItemViewHolder holder;

	private static ConversationListAdapter.ConversationCallbacks sDummyCallbacks = new ConversationListAdapter.ConversationCallbacks() {
		@Override
		public void onItemSelected(long id, int index) {
		}

		@Override
		public void onProfilePictureSelected(String handle) {
		}

		@Override
		public boolean onItemLongPressed(long id, View v, int position,
				int selectionMode) {
			return true;
		}
	};

	private static class ItemViewHolder {
		TextView tweet;
		TextView date;
		ImageView img;
		RelativeLayout clickZone;
		LinearLayout retweetContainer;
		TextView retweetedByCountText;
	}

	public RetweetsAdapter(Context context, List<Status> StatusesList,
			ConversationListAdapter.ConversationCallbacks callbackListener) {

		this.mStatuses = StatusesList;

		mListener = callbackListener;

		// A null list becomes an empty one so that getCount, getView and setNewItems can use
		// mStatuses without a null check.
		if (mStatuses == null) {
			mStatuses = new ArrayList<Status>();
		}

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		prefs = mContext.getApplicationContext().getSharedPreferences("prefs",
				Context.MODE_PRIVATE);

		theme = 0;
		imageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * Replaces the list, and ignores null. Nothing here calls notifyDataSetChanged, so the caller
	 * refreshes the list.
	 */
	public void setData(List<Status> data) {
		if (data != null) {
			this.mStatuses = data;
		}
	}

	/**
	 * Prepends newer statuses in place, so the backing list must be modifiable, and a null
	 * argument throws.
	 */
	public void setNewItems(List<Status> newTweets) {
		this.mStatuses.addAll(0, newTweets);
	}

	@Override
	public int getCount() {
		return mStatuses != null ? mStatuses.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mStatuses != null ? mStatuses.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return mStatuses != null ? mStatuses.get(position).getId() : 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View v = convertView;

		final Status tmpStatus = mStatuses.get(pos);
		final long pubdate = tmpStatus.getCreatedAt().getTime();
		String tmpTweet = tmpStatus.getText();

		// Each short link becomes "%L%" followed by its display text; the marker lets the links
		// stay recognisable until it is stripped just before Html.fromHtml renders the text.
		if (tmpStatus.getURLEntities() != null) {
			for (URLEntity url : tmpStatus.getURLEntities()) {
				String mediaExpURL = "";
				if (url != null && url.getExpandedURL() != null) {
					mediaExpURL = url.getExpandedURL().toString();
				}
				Utils.detectAndMarkImageLinks(mediaExpURL);
				String shortURL = url.getURL().toString();
				String displayURL = url.getDisplayURL().toString();
				tmpTweet = tmpTweet.replace(shortURL, "%L%" + displayURL);
			}
		}

		if (tmpStatus.getMediaEntities() != null) {
			for (MediaEntity media : tmpStatus.getMediaEntities()) {
				tmpTweet = tmpTweet.replace(media.getURL().toString(), "%L%"
						+ media.getDisplayURL().replaceAll(
								"\\b((ht|f)tp(s?)\\:\\/\\/|www.)", ""));
			}
		}

		// Views are looked up and styled only when no recycled row is offered; recycled rows reuse
		// the holder kept in their tag.
		if (v == null) {
			v = mInflater.inflate(R.layout.scrollable_list_element_retweet,
					parent, false);
			holder = new ItemViewHolder();

			holder.clickZone = (RelativeLayout) v.findViewById(R.id.listElement);
			holder.retweetContainer = (LinearLayout) v.findViewById(R.id.tweetMediaContent);
			holder.tweet = (TextView) v.findViewById(R.id.widget_list_data_text);
			holder.date = (TextView) v.findViewById(R.id.widget_list_data_text_retweetedby);
			holder.img = (ImageView) v.findViewById(R.id.widget_list_data_img);
			holder.retweetedByCountText = (TextView) v.findViewById(R.id.retweetedByCountText);

			if (theme == 1) {
				holder.tweet.setTextColor(mContext.getResources().getColor(R.color.black));
				holder.date.setTextColor(mContext.getResources().getColor(R.color.holo_white));
			} else {
				holder.retweetedByCountText.setTextColor(mContext.getResources().getColor(R.color.holo_white));
				holder.tweet.setTextColor(mContext.getResources().getColor(R.color.grey));
				holder.date.setTextColor(mContext.getResources().getColor(R.color.grey));
			}

			holder.retweetedByCountText.setTypeface(Utils.Typefaces.get(mContext, "Roboto-Light.ttf"));
			holder.tweet.setTypeface(Utils.Typefaces.get(mContext, "Roboto-Regular.ttf"));
			holder.date.setTypeface(Utils.Typefaces.get(mContext, "Roboto-Light.ttf"));

			// The secondary size is two below the setting and clamped to 11..13, for example 14
			// gives 12, 18 gives 16 and then 13, and 10 gives 8 and then 11; the count text is the
			// setting plus 4.
			int widgetTextSize = SettingsActivity.getWidgetTextSize(mContext);
			int min = 11;
			int max = 13;
			int tmpsmall = widgetTextSize - 2;

			if (tmpsmall > max) {
				tmpsmall = max;
			}

			if (tmpsmall < min) {
				tmpsmall = min;
			}

			holder.retweetedByCountText.setTextSize(widgetTextSize + 4);
			holder.tweet.setTextSize(widgetTextSize);
			holder.date.setTextSize(tmpsmall);

			v.setTag(holder);
		} else {
			holder = (ItemViewHolder) v.getTag();
		}

		// Rebound on every call because a recycled row may now show a different status; a click is
		// forwarded as a long press with selection mode 0, and only for statuses retweeted at
		// least once.
		holder.clickZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null && tmpStatus.getRetweetCount() > 0) {
					mListener.onItemLongPressed(tmpStatus.getId(), v, pos, 0);
				}
			}

		});

		// Colour resources read as strings lose their opaque alpha prefix, so an ARGB value such
		// as #ff123456 becomes the RGB form #123456 that font tags accept.
		String holoWhiteStr = mContext.getResources()
				.getString(R.color.holo_white).replace("#ff", "#");
		mContext.getResources().getString(R.color.icsblue)
				.replace("#ff", "#");
		String secondaryColorStr = mContext.getResources()
				.getString(R.color.indicatorColor).replace("#ff", "#");

		String secondaryColor = secondaryColorStr;
		String primaryColor = holoWhiteStr;

		// Escaping comes before any font tags are added, so angle brackets typed in the tweet are
		// shown as text rather than parsed as HTML.
		tmpTweet = tmpTweet.replaceAll(">", "&gt;");
		tmpTweet = tmpTweet.replaceAll("<", "&lt;");

		switch (theme) {
		case 1:
			primaryColor = "#000000";
			break;
		case 0:
			primaryColor = "#FFFFFF";
			break;
		default:
			break;
		}

		// Tokens are extracted before any markup is inserted, so the lists hold plain text that
		// can be searched for in the string.
		List<String> links = Utils.extractLinks(tmpTweet);
		List<String> mentions = Utils.extractUsernames(tmpTweet);
		List<String> hashtags = Utils.extractHashtags(tmpTweet);

		// Each hashtag closes the current primary font, opens a secondary one and reopens primary;
		// the wrapper added on the next line supplies the outer font the first closing tag ends.
		for (String hashTag : hashtags) {
			String replacement = "</font><font color=\"" + secondaryColor
					+ "\">" + hashTag + "</font><font color=\"" + primaryColor
					+ "\">";
			tmpTweet = tmpTweet.replace(hashTag, replacement);
		}

		tmpTweet = "<font color=\"" + primaryColor + "\">" + tmpTweet + "</font>";

		for (String url : links) {

			String displayURL = url;
			// Links longer than 20 characters are cut to their first 17, so a 30-character link
			// shows 17.
			if (url.length() > 20) {
				displayURL = url.substring(0, 17);
			}

			String replacement = "</font><font color=\"" + secondaryColor
					+ "\">" + displayURL + "</font>" + "<font color=\""
					+ primaryColor + "\">";
			tmpTweet = tmpTweet.replace(url, replacement);
		}

		for (String mention : mentions) {

			String replacement = "</font><font color=\"" + secondaryColor
					+ "\">" + mention + "</font><font color=\""
					+ primaryColor + "\">";
			tmpTweet = tmpTweet.replace(mention, replacement);
		}

		boolean absTime = SettingsActivity.getAbsoluteDateFormatPref(mContext);
		String tmpdate = "";
		if (absTime) {
			tmpdate = Utils.dateToStringShortText(mContext, pubdate);
		} else {
			tmpdate = Utils.timeElaplsedText(pubdate);
		}

		holder.tweet.setLinkTextColor(mContext.getResources().getColor(R.color.indicatorColor));

		holder.date.setText(tmpdate);
		holder.retweetedByCountText.setText("Retweeted " + tmpStatus.getRetweetCount() + " time(s)");

		// The "%L%" markers are removed here, after colouring, and the string is rendered as
		// spannable HTML.
		holder.tweet.setText(Html.fromHtml(tmpTweet.replaceAll("%L%", "")),TextView.BufferType.SPANNABLE);
		
		String filePath = ImageManager.getFilePath(mContext);
		// Avatars are first looked up as a file named after the screen name; only when that file
		// is missing is the larger profile image downloaded, with logo_rond as the placeholder
		// either way.
		File fImg = new File(filePath + "/thumb_"+ tmpStatus.getUser().getScreenName());

		if (fImg.exists()) {
			imageLoader.loadBitmapFromFileCache(holder.img,
					fImg.getAbsolutePath(), 0, 0, R.drawable.logo_rond,
					null);
		} else {
			String url = tmpStatus.getUser().getBiggerProfileImageURL();
			imageLoader.loadBitmapFromURL(holder.img, url, 0, 0,
					R.drawable.logo_rond, null);
		}

		return v;
	}
	
	/**
	 * Returns 0 when the position is out of range or holds null, printing the exception instead of
	 * throwing.
	 */
	public long getTweetId(int pos) {
		try {
			if (mStatuses != null && mStatuses.get(pos) != null) {
				return mStatuses.get(pos).getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}
