/*
 * Binds a list of twitter4j User objects to list rows showing real name, handle, profile
 * description with coloured hashtags, links and mentions, follower and following counts, and the
 * avatar. getView inflates or recycles a row through an ItemViewHolder, builds the description
 * markup the same way for every row and hides the parts of the shared layout users don't need.
 * Clicks on the row or the avatar report the user's screen name through
 * UserCallbacks.onProfilePictureSelected. showTweetContent works on the holder of the row bound
 * last, so it only makes sense right after a getView call.
 */
package com.jv.falcon.pro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.User;

public class UserListAdapter extends BaseAdapter {

	private List<User> mUsers;
	private LayoutInflater mInflater;
	private Context mContext;
	private UserCallbacks mListener;
	private ImageLoader imageLoader;
	private SharedPreferences prefs;
	private int theme;
	/**
	 * Reassigned in every getView call; showTweetContent reads it, so calling that method before
	 * any row is bound dereferences null.
	 */
	private ItemViewHolder holder;
	/**
	 * No-op callbacks substituted when the constructor receives null, so mListener is never null
	 * after construction.
	 */
	private static UserCallbacks sDummyCallbacks = new UserCallbacks() {
		@Override
		public void onItemSelected(long id, int index) {
		}

		@Override
		public void onProfilePictureSelected(String handle) {
		}
	};

	public UserListAdapter(Context context, List<User> usersList,
			UserCallbacks callbackListener) {

		mListener = callbackListener;
		if (mListener == null) {
			mListener = sDummyCallbacks;
		}

		this.mUsers = usersList;

		// A null list becomes an empty one so that getCount, getView, setNewItems and setOldItems
		// can use mUsers directly.
		if (mUsers == null) {
			mUsers = new ArrayList<User>();
		}

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		prefs = mContext.getApplicationContext().getSharedPreferences("prefs",
				Context.MODE_PRIVATE);

		theme = 0;
		imageLoader = ImageLoader.getInstance(context);
	}

	public void setData(List<User> data) {
		if (data != null) {
			this.mUsers = data;
		}
	}

	/**
	 * Prepends in place, so the backing list must be modifiable; the list is not refreshed here.
	 */
	public void setNewItems(List<User> newUsers) {
		this.mUsers.addAll(0, newUsers);
	}

	/**
	 * Appends older users at the end, under the same conditions as setNewItems.
	 */
	public void setOldItems(List<User> newUsers) {
		this.mUsers.addAll(newUsers);
	}

	@Override
	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mUsers != null ? mUsers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return mUsers != null ? mUsers.get(position).getId() : 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		View v = convertView;

		final User tmpUser = mUsers.get(pos);
		// The creation date feeds the date text, but that view is hidden later in this method.
		final long pubdate = tmpUser.getCreatedAt().getTime();

		String description = tmpUser.getDescription();

		// A missing description becomes empty so the escaping and markup steps below never see
		// null.
		if (description == null) {
			description = "";
		}

		if (v == null) {

			// The row layout also has tweet-type, picture and video views; getView hides them on
			// every call because this adapter has no such content.
			v = mInflater.inflate(R.layout.scrollable_list_element_small,
					parent, false);

			holder = new ItemViewHolder();

			holder.clickZone = (RelativeLayout) v
					.findViewById(R.id.listElement);
			holder.userName = (TextView) v
					.findViewById(R.id.widget_list_data_from);
			holder.realUserName = (TextView) v
					.findViewById(R.id.widget_list_data_from_real_name);
			holder.tweet = (TextView) v
					.findViewById(R.id.widget_list_data_text);
			holder.date = (TextView) v.findViewById(R.id.widget_list_data_date);
			holder.img = (ImageView) v.findViewById(R.id.widget_list_data_img);
			holder.tweetTypeImg = (ImageView) v
					.findViewById(R.id.tweet_type_img);
			holder.triangleImg = (ImageView) v.findViewById(R.id.triangleImg);
			holder.retweetedBy = (TextView) v
					.findViewById(R.id.widget_list_data_text_retweetedby);
			holder.tweetPic = (ImageView) v.findViewById(R.id.tweetPic);
			holder.videoLayout = (RelativeLayout) v
					.findViewById(R.id.videoLayout);
			holder.tweetVideoPreview = (ImageView) v
					.findViewById(R.id.tweetVideoPreview);
			v.setTag(holder);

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

			holder.tweet.setTypeface(Utils.Typefaces.get(mContext,
					"Roboto-Regular.ttf"));
			holder.realUserName.setTypeface(Utils.Typefaces.get(mContext,
					"Roboto-Light.ttf"));
			holder.userName.setTypeface(Utils.Typefaces.get(mContext,
					"Roboto-Light.ttf"));
			holder.date.setTypeface(Utils.Typefaces.get(mContext,
					"Roboto-Light.ttf"));

			// Body text is one below the setting and the secondary size two below that, clamped to
			// 11..13, for example 14 gives 13 and 11, and 18 gives 17 and 15, clamped to 13.
			int widgetTextSize = SettingsActivity.getWidgetTextSize(mContext) - 1;
			int min = 11;
			int max = 13;
			int tmpsmall = widgetTextSize - 2;

			if (tmpsmall > max) {
				tmpsmall = max;
			}

			if (tmpsmall < min) {
				tmpsmall = min;
			}

			holder.tweet.setTextSize(widgetTextSize);
			holder.userName.setTextSize(tmpsmall);
			holder.date.setTextSize(tmpsmall);
			holder.retweetedBy.setTextSize(tmpsmall);
		} else {
			holder = (ItemViewHolder) v.getTag();
		}

		// Colour strings lose their opaque alpha prefix, so #ff123456 becomes #123456 for use in
		// font tags.
		String holoWhiteStr = mContext.getResources()
				.getString(R.color.holo_white).replace("#ff", "#");
		mContext.getResources()
				.getString(R.color.icsblue).replace("#ff", "#");
		String secondaryColorStr = mContext.getResources()
				.getString(R.color.indicatorColor).replace("#ff", "#");

		String secondaryColor = secondaryColorStr;
		String primaryColor = holoWhiteStr;

		// Brackets are escaped before font tags are added so that text in a description is not
		// parsed as HTML.
		description = description.replaceAll(">", "&gt;");
		description = description.replaceAll("<", "&lt;");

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

		// Tokens are extracted from the escaped plain text before any markup is inserted.
		List<String> links = Utils.extractLinks(description);
		List<String> mentions = Utils.extractUsernames(description);
		List<String> hashtags = Utils.extractHashtags(description);

		// Each hashtag closes the primary font, opens a secondary one and reopens primary; the
		// outer wrapper added next closes and opens around the whole text.
		for (String hashTag : hashtags) {
			String replacement = "</font><font color=\"" + secondaryColor
					+ "\">" + hashTag + "</font><font color=\"" + primaryColor
					+ "\">";
			description = description.replace(hashTag, replacement);
		}

		description = "<font color=\"" + primaryColor + "\">" + description
				+ "</font>";

		for (String url : links) {

			String displayURL = url;
			// Links longer than 20 characters display only their first 17.
			if (url.length() > 20) {
				displayURL = url.substring(0, 17);
			}

			String replacement = "</font><font color=\"" + secondaryColor
					+ "\">" + displayURL + "</font>" + "<font color=\""
					+ primaryColor + "\">";
			description = description.replace(url, replacement);
		}

		for (String mention : mentions) {

			String replacement = "</font><font color=\"" + secondaryColor
					+ "\">" + mention + "</font><font color=\""
					+ primaryColor + "\">";
			description = description.replace(mention, replacement);
		}

		holder.realUserName.setText(tmpUser.getName());
		holder.userName.setText("@" + tmpUser.getScreenName());
		// The "%L%" marker is removed before rendering, as in the tweet adapters, and the text is
		// stored as spannable.
		holder.tweet.setText(Html.fromHtml(description.replaceAll("%L%", "")),
				TextView.BufferType.SPANNABLE);
		holder.date.setText(Utils.timeElaplsedText(pubdate));
		// Rebound on each call since the row may be recycled for another user; both the row and
		// the avatar report the screen name.
		holder.clickZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onProfilePictureSelected(tmpUser.getScreenName());
				}
			}
		});

		String filePath = ImageManager.getFilePath(mContext);
		File fImg = new File(filePath + "/thumb_" + tmpUser.getScreenName());

		// A file cached under the screen name is used if present, otherwise the larger profile
		// image is downloaded, with logo_rond as placeholder.
		if (fImg.exists()) {
			imageLoader.loadBitmapFromFileCache(holder.img,
					fImg.getAbsolutePath(), 0, 0, R.drawable.logo_rond, null);
		} else {
			String url = tmpUser.getBiggerProfileImageURL();
			imageLoader.loadBitmapFromURL(holder.img, url, 0, 0,
					R.drawable.logo_rond, null);
		}

		holder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onProfilePictureSelected(tmpUser.getScreenName());
				}
			}
		});

		// The retweeted-by line is reused for counts, for example 120 and 45 give "120 followers
		// // 45 following".
		holder.date.setVisibility(View.GONE);
		holder.retweetedBy.setVisibility(View.VISIBLE);
		holder.retweetedBy.setText(tmpUser.getFollowersCount() + " followers // "
				+ tmpUser.getFriendsCount() + " following");

		// Fixed at 0, so the type icon is always hidden.
		int tweetType = 0;

		if (tweetType > 0) {

			holder.tweetTypeImg.setVisibility(View.VISIBLE);

			holder.tweetTypeImg.setImageResource(tweetType);// sets
																// the
																// actual
																// tweet
																// type
																// image
		} else {
			holder.tweetTypeImg.setVisibility(View.GONE);
		}

		// Both media views are hidden on every call so a recycled row never keeps them visible.
		holder.tweetPic.setVisibility(View.GONE);
		holder.videoLayout.setVisibility(View.GONE);

		return v;
	}

	@SuppressLint("NewApi")
	public void showTweetContent(String url) {

		// Captures the video id after a short YouTube link, a watch, embed or v path on
		// youtube.com, or an ytimg thumbnail path; the lazy group stops at the first character
		// outside letters, digits, dash and underscore, or at the end.
		Pattern p = Pattern
				.compile(
						"(?:youtu\\.be\\/|youtube.com\\/(?:watch\\?.*\\bv=|embed\\/|v\\/)|ytimg\\.com\\/vi\\/)(.+?)(?:[^-a-zA-Z0-9_]|$)",
						Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(url);

		// For a match, the video thumbnail is loaded at full screen width and the picture view is
		// hidden.
		if (m.find()) {
			holder.videoLayout.setVisibility(View.VISIBLE);

			String id = m.group(1);
			String videoURL = "http://www.youtube.com/watch?v=" + id;
			String tweetVideoPreviewURL = "http://img.youtube.com/vi/" + id
					+ "/0.jpg";
			imageLoader.loadBitmapFromURL(holder.tweetVideoPreview,
					tweetVideoPreviewURL, mContext.getResources()
							.getDisplayMetrics().widthPixels, 0, 0, null);

			holder.tweetPic.setVisibility(View.GONE);
		} else if (url != null && !url.equals("") && !url.startsWith("%IMG%")
				&& url.startsWith("https://play.google.com/store")) {
			// Play Store links show only the text
			holder.videoLayout.setVisibility(View.GONE);
			holder.tweetPic.setVisibility(View.GONE);
		} else if (url.startsWith("%IMG%")) {
			// marked image links are shown as a picture
			holder.tweetPic.setVisibility(View.VISIBLE);
			// The "%IMG%" prefix is stripped to get the image address, which loads at screen width
			// with a picture placeholder.
			imageLoader.loadBitmapFromURL(holder.tweetPic,
					url.replace("%IMG%", ""), mContext.getResources()
							.getDisplayMetrics().widthPixels, 0,
					R.drawable.picture, null);
			holder.videoLayout.setVisibility(View.GONE);
		} else if (!"".equals(url)) {
			// other links show only the text
			holder.videoLayout.setVisibility(View.GONE);
			holder.tweetPic.setVisibility(View.GONE);
		} else
		// any other UNKNOWN content will be SKIPPED
		{
			holder.tweetPic.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns 0 for an out-of-range position or a null entry, printing the exception instead of
	 * throwing.
	 */
	public long getUserId(int pos) {
		try {
			if (mUsers != null && mUsers.get(pos) != null) {
				return mUsers.get(pos).getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns the raw description, without the markup getView adds, or "" for an out-of-range
	 * position.
	 */
	public String getUserText(int pos) {
		try {
			if (mUsers != null && mUsers.get(pos) != null) {
				return mUsers.get(pos).getDescription();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns the screen name without the "@" that getView shows, or "" for an out-of-range
	 * position.
	 */
	public String getUserName(int pos) {
		try {
			if (mUsers != null && mUsers.get(pos) != null) {
				return mUsers.get(pos).getScreenName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static class ItemViewHolder {
		public TextView userName;
		public ImageView tweetTypeImg;
		public TextView realUserName;
		public TextView tweet;
		public TextView date;
		public ImageView img;
		public ImageView triangleImg;
		public RelativeLayout clickZone;
		public TextView retweetedBy;
		public ImageView tweetPic;
		public RelativeLayout videoLayout;
		public ImageView tweetVideoPreview;
	}

	/**
	 * getView calls only onProfilePictureSelected; a listener implements both methods.
	 */
	public interface UserCallbacks {

		void onItemSelected(long id, int position);

		void onProfilePictureSelected(String handle);
	}
}
