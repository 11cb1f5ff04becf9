/*
 * Turns a list of twitter4j statuses into conversation rows. For each row, getView picks the
 * original status when the item is a retweet and swaps entity URLs for "%L%"-marked display text.
 * It then builds HTML with highlight colors for hashtags, links and mentions, and fills in name,
 * date, avatar, retweet label, type icon and an optional picture or video preview. Clicks go to
 * ConversationCallbacks, with a do-nothing default when none is given. The shared holder field is
 * set by getView and read by showTweetContent, so that method acts on whichever row was bound
 * last.
 */
package com.jv.falcon.pro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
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
import com.jv.falcon.pro.utils.Utils.Typefaces;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;

public class ConversationListAdapter extends BaseAdapter {
	
	/**
	 * Not copied: setNewItems and setOldItems add into the very list passed to the constructor or
	 * to setData.
	 */
	private List<Status> mStatuses;
	private LayoutInflater mInflater;
    private Context mContext;
	/**
	 * Set to 0 in the constructor. A value of 1 selects the light palette, 0 the dark palette with
	 * white text, and any other value uses the white color resource as text color.
	 */
	private int theme;
    private ConversationCallbacks mListener;
    private SharedPreferences prefs;
    /**
     * Id of the last tapped tweet; with inverted actions it decides whether a tap opens the tweet
     * or acts as a long press.
     */
    private long lastIdSelected;
    /**
     * Holder of the row most recently bound in getView; showTweetContent reads it.
     */
    private ItemViewHolder holder;
    private ImageLoader imageLoader;
    
    // Callbacks for clicks on the list items.
    public interface ConversationCallbacks {
        void onItemSelected(long itemId, int currentPage);
        boolean onItemLongPressed(long itemId, View v, int position, int currentPage);
        void onProfilePictureSelected(String userName);
    }
    
	/** A dummy implementation of the {@link ConversationCallbacks} interface that does
     * nothing. Used when no listener is given. */
    private static ConversationCallbacks sDummyCallbacks = new ConversationCallbacks() {
        @Override
        public void onItemSelected(long id, int currentPage) {
        }

		@Override
		public boolean onItemLongPressed(long itemId, View v, int position, int currentPage) {

			return true;
		}

		@Override
		public void onProfilePictureSelected(String userName) {			
		}
    };
	
    /**
     * A null listener becomes the dummy callbacks and a null list becomes an empty one, so later
     * code can call both without null checks.
     */
    public ConversationListAdapter(Context c, List<Status> statuses, ConversationCallbacks listener) {
		super();
		
	    mListener = listener;
	    
	    if(mListener == null) {
	    	mListener = sDummyCallbacks;
	    }
	    
		mStatuses = statuses;
		
		// Just in case...
		if(mStatuses == null) {
			mStatuses = new ArrayList<Status>();
		}
		
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mContext = c;
		prefs = mContext.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		theme = 0;
		imageLoader = ImageLoader.getInstance(c);
	}
	
	/**
	 * A null argument is ignored and the current list kept; a non-null list is used as is.
	 */
	public void setData(List<Status> statuses) {
		
		if(statuses != null) {
			mStatuses = statuses;
		}
	}
	
	/**
	 * Prepends in order: existing [C, D] plus [A, B] gives [A, B, C, D].
	 */
	public void setNewItems(List<Status> statuses) {
		
		mStatuses.addAll(0, statuses);
	}
	
	public void setOldItems(List<Status> statuses) {
		
		mStatuses.addAll(statuses);
	}
	
	@Override
	public int getCount() {

		return (mStatuses!=null ? mStatuses.size() : 0);
	}

	@Override
	public Object getItem(int arg0) {

		return (mStatuses!=null ? mStatuses.get(arg0) : null);
	}

	@Override
	public long getItemId(int arg0) {

		return (mStatuses!=null ? mStatuses.get(arg0).getId() : 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		Status mCurrentTweet = mStatuses.get(position);
		Status mCurrentTweetRetweeted = null;
		  
		boolean isRetweet = false;
		long pubdate = 0;
		String retweetedBy = "";
		final Status mTweet;
		String imgUrl = "";
		  
		// The date comes from the outer status, so a retweet shows when it was retweeted, not when
		// the original was posted.
		pubdate = mCurrentTweet.getCreatedAt().getTime();
		   
		// For a retweet, the retweeter's screen name goes to the label. All text, names, avatar
		// and click ids below come from the original status.
		if (mCurrentTweet.isRetweet()) {
			retweetedBy = mCurrentTweet.getUser().getScreenName();
			mCurrentTweetRetweeted = mCurrentTweet.getRetweetedStatus();
			mTweet = mCurrentTweetRetweeted;
			isRetweet = true;
		}
		else {
			mTweet = mCurrentTweet;
		}
		  
		String tmpTweet = mTweet.getText();
		  
		// Each short URL in the text is replaced by "%L%" plus its display URL. imgUrl is
		// reassigned for every entity, so the last entity decides the preview.
		if (mTweet.getURLEntities() != null) {
			for (URLEntity url : mTweet.getURLEntities()) {	
				
				// Most probably a picture or a youtube video
				// or an App Store/Play Store entry
				String urlString = "";
				if (url != null && url.getExpandedURL()!=null) {
					urlString = url.getExpandedURL().toString();				
				}

				imgUrl = Utils.detectAndMarkImageLinks(urlString);
				
				String shortUrl = url.getURL().toString();
				String displayUrl = url.getDisplayURL().toString();
				
				tmpTweet = tmpTweet.replace(shortUrl, "%L%"+displayUrl);
			}
		}
		  
		if (mTweet.getMediaEntities() != null) {
			for (MediaEntity media : mTweet.getMediaEntities()) {
				// Media entities run after URL entities, so a media URL with the "%IMG%" prefix
				// overrides any link-based preview.
				imgUrl = "%IMG%" + media.getMediaURL();
				tmpTweet = tmpTweet.replace(media.getURL().toString(), "%L%"+media.getDisplayURL().replaceAll("\\b((ht|f)tp(s?)\\:\\/\\/|www.)", ""));
			}
		}
	    
		View v = convertView;
	    
		// Colors, typefaces and text sizes are set only when a row is inflated; recycled rows keep
		// whatever they were given then.
		if(v == null) {		
			v = mInflater.inflate(R.layout.scrollable_list_element_small, parent, false);
			holder = new ItemViewHolder();
											
			holder.clickZone = (RelativeLayout) v.findViewById(R.id.listElement);
			holder.userName = (TextView) v.findViewById(R.id.widget_list_data_from);
			holder.realUserName = (TextView) v.findViewById(R.id.widget_list_data_from_real_name);
			holder.tweet = (TextView) v.findViewById(R.id.widget_list_data_text);
			holder.date = (TextView) v.findViewById(R.id.widget_list_data_date);
			holder.img = (ImageView) v.findViewById(R.id.widget_list_data_img);
			holder.tweetTypeImg = (ImageView) v.findViewById(R.id.tweet_type_img);
			holder.triangleImg = (ImageView) v.findViewById(R.id.triangleImg);
			holder.retweetedBy = (TextView) v.findViewById(R.id.widget_list_data_text_retweetedby);
			holder.tweetPic = (ImageView) v.findViewById(R.id.tweetPic);
			holder.videoLayout = (RelativeLayout) v.findViewById(R.id.videoLayout);
			holder.tweetVideoPreview = (ImageView) v.findViewById(R.id.tweetVideoPreview);
			
			if(theme == 1) { // Light
				holder.tweet.setTextColor(mContext.getResources().getColor(R.color.black));
				holder.date.setTextColor(mContext.getResources().getColor(R.color.holo_white));
				holder.triangleImg.setBackgroundResource(R.drawable.grid_triangle_transp_light);
			}
			else { // Dark
				holder.tweet.setTextColor(mContext.getResources().getColor(R.color.holo_white));
				holder.date.setTextColor(mContext.getResources().getColor(R.color.grey));
				holder.triangleImg.setBackgroundResource(R.drawable.grid_triangle_transp_dark);
			}

			holder.tweet.setTypeface(Typefaces.get(mContext, "Roboto-Regular.ttf"));
			holder.realUserName.setTypeface(Typefaces.get(mContext, "Roboto-Light.ttf"));
			holder.userName.setTypeface(Typefaces.get(mContext, "Roboto-Light.ttf"));
			holder.date.setTypeface(Typefaces.get(mContext, "Roboto-Light.ttf"));
			
			int textSize = SettingsActivity.getWidgetTextSize(mContext);
			textSize--;
			// The tweet size is the preference minus one, and the small size is one less again,
			// clamped to 11..18. A preference of 14 gives 13 and 12; 25 gives 24 and 18; 10 gives
			// 9 and 11.
			int textSizeSmall = (textSize-1 > 18) ? 18 : ((textSize-1<11)?11:(textSize-1));
			holder.tweet.setTextSize(textSize);
			holder.realUserName.setTextSize(textSize);
			holder.userName.setTextSize(textSizeSmall);
			holder.date.setTextSize(textSizeSmall);
			holder.retweetedBy.setTextSize(textSizeSmall);
			
			v.setTag(holder);
		} else {
			holder = (ItemViewHolder) v.getTag();
		}
		  
		// Color resources read as "#ffrrggbb" lose the opaque "ff" alpha, leaving "#rrggbb" for
		// the HTML font tag.
		String hexColorWhite = mContext.getResources().getString(R.color.holo_white).replace("#ff", "#");
		String hexColorBlue = mContext.getResources().getString(R.color.icsblue).replace("#ff", "#");
		String hexColorGrey = mContext.getResources().getString(R.color.indicatorColor).replace("#ff", "#"); // colorMentionsHashtags
		
		String colorHashtagMention = hexColorGrey;
		String colorForeground = hexColorWhite;
		
		// Escape > and < before building the HTML
		tmpTweet = tmpTweet.replaceAll(">", "&gt;").replaceAll("<", "&lt;");
		
		String htmlColorText = "";
		
		if(theme ==1) {
			htmlColorText = "#000000"; // Black
		}
		else if(theme == 0) {
			htmlColorText = "#FFFFFF"; // White
		}
		else {
			htmlColorText = colorForeground;
		}
		
		// Links, mentions and hashtags are pulled from the escaped text before any font tags are
		// added, so tag text is never matched.
		List<String> links = Utils.extractLinks(tmpTweet);
		List<String> users = Utils.extractUsernames(tmpTweet);
		List<String> hashtags = Utils.extractHashtags(tmpTweet);
		
		for(String hashTag : hashtags) {
	        // Each match closes the current base-color font, opens a highlight font, then reopens
	        // the base color. The wrap added below supplies the outer open and close, so the tags
	        // stay balanced. String.replace changes every occurrence of the matched text.
	        tmpTweet = tmpTweet.replace(hashTag, "</font><font color=\"" + colorHashtagMention + "\">" + hashTag + "</font><font color=\"" + htmlColorText + "\">");
	    }
		
		// Wrap the whole text in the base color
		tmpTweet = "<font color=\"" + htmlColorText + "\">" + tmpTweet + "</font>";
		
		for(String link : links) {
			
			String linkToDisplay = link;
			// Links over 20 characters are cut to 17 plus an ellipsis entity; a 25-character link
			// shows as 17 characters and "…".
			if(linkToDisplay.length() > 20) {
				linkToDisplay = linkToDisplay.substring(0, 17) + "&hellip;";
			}
			
	        tmpTweet = tmpTweet.replace(link, "</font><font color=\"" + colorHashtagMention + "\">" + linkToDisplay + "</font><font color=\"" + htmlColorText + "\">");
	    }
	    
		for(String user : users) {
	        tmpTweet = tmpTweet.replace(user, "</font><font color=\"" + colorHashtagMention + "\">" + user + "</font><font color=\"" + htmlColorText + "\">");
	    }
		
		holder.realUserName.setText(mTweet.getUser().getName());
		holder.userName.setText("@"+mTweet.getUser().getScreenName());
		
		String date = "";
		if (SettingsActivity.getAbsoluteDateFormatPref(mContext)) {
			date = Utils.dateToStringShortText(mContext, pubdate);
		}
		else {
			date = Utils.timeElaplsedText(pubdate);
		}
		
		holder.date.setText(date);
		
		// The "%L%" markers are stripped only for display; the marked HTML still goes to
		// getTweetTypeImage further down.
		holder.tweet.setText(Html.fromHtml(tmpTweet.replaceAll("%L%", "")), TextView.BufferType.SPANNABLE);
				
		final int pos = position;
		
		// Listeners are reset on every bind because rows are recycled; they capture this row's
		// original status and position.
		holder.clickZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					
				if (mListener != null) {
					// With inverted actions, a tap on a different tweet than last time acts as a
					// long press, and a second tap on the same tweet selects it. Tapping A, A,
					// then B calls long-press, select, long-press.
					if(SettingsActivity.getInvertActionsPref(mContext)) {
						if(lastIdSelected != mTweet.getId()) {
							mListener.onItemLongPressed(mTweet.getId(), v, pos, 0);
						}
						else {
							mListener.onItemSelected(mTweet.getId(), 0);
						}
					}
					else {
						mListener.onItemSelected(mTweet.getId(), 0);
					}
				}
				
				lastIdSelected = mTweet.getId();
			}
		});
		
		holder.clickZone.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				boolean ret = true;
				
				if(mListener != null) {	
					// Under inversion a long press selects the tweet and always consumes the
					// event; otherwise the listener's return value decides.
					if(SettingsActivity.getInvertActionsPref(mContext)) {
						mListener.onItemSelected(mTweet.getId(), 0);
					}
					else {
						ret = mListener.onItemLongPressed(mTweet.getId(), v, pos, 0);
					}
				}				
				
				return ret;
			}		
		});
		
		// The cached thumbnail is a "thumb_" plus screen-name file; if it is absent, the larger
		// profile image URL is loaded instead. Clearing the drawable first removes a recycled
		// row's old avatar.
		File imgFile = new File(ImageManager.getFilePath(mContext) + "/thumb_"+ mTweet.getUser().getScreenName());
		holder.img.setImageDrawable(null);
		
		if(imgFile.exists()) {				
			imageLoader.loadBitmapFromFileCache(holder.img, imgFile.getAbsolutePath(), 0, 0, R.drawable.logo_rond, null);
		}
		else {		
			String profilePicUrl = mTweet.getUser().getBiggerProfileImageURL();
			imageLoader.loadBitmapFromURL(holder.img, profilePicUrl, 0, 0, R.drawable.logo_rond, null);
		}
		
		holder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					
				if(mListener != null) {
					mListener.onProfilePictureSelected(mTweet.getUser().getScreenName());
				}
			}		
		});

		if (isRetweet) {
			holder.retweetedBy.setVisibility(View.VISIBLE);
			holder.retweetedBy.setText("retweeted by @"+retweetedBy);
		}
		else {
			holder.retweetedBy.setVisibility(View.GONE);
		}
		
		//preview pictures and video
		
		int pictureDrawer = Utils.getTweetTypeImage(mContext, prefs, tmpTweet, imgUrl, isRetweet);						
		// A positive drawable id shows the type icon; zero or below hides it.
		if(pictureDrawer > 0) {
			holder.tweetTypeImg.setVisibility(View.VISIBLE);
			holder.tweetTypeImg.setImageResource(pictureDrawer);
		}
		else {
			holder.tweetTypeImg.setVisibility(View.GONE);
		}
		
		if(SettingsActivity.getShowInlinePreviewsPref(mContext)) {
			showTweetContent(imgUrl);
		}
		else {
			// Both preview views are hidden so a recycled row does not keep the previous row's
			// preview.
			holder.tweetPic.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@SuppressLint("NewApi")
	public void showTweetContent(String imgUrl) {
		
		// Branch order matters. A YouTube match shows the video thumbnail, and a Play Store link
		// hides both previews. A "%IMG%" value loads the picture at screen width with a
		// placeholder, and anything else hides both.
		Matcher matcher = Utils.youtubePattern.matcher(imgUrl);
		if(matcher.find()) {
			holder.videoLayout.setVisibility(View.VISIBLE);
			String videoId = matcher.group(1);
			final String androidURI = "http://www.youtube.com/watch?v="+videoId;
			String previewURL = "http://img.youtube.com/vi/"+videoId+"/0.jpg";
			
			holder.tweetVideoPreview.setImageDrawable(null);
			imageLoader.loadBitmapFromURL(holder.tweetVideoPreview, previewURL, mContext.getResources().getDisplayMetrics().widthPixels, 0, 0, null);
			holder.tweetPic.setVisibility(View.GONE);
		}
		else if(imgUrl != null && !imgUrl.equals("") && !imgUrl.startsWith("%IMG%") && imgUrl.startsWith("https://play.google.com/store")) {
			holder.videoLayout.setVisibility(View.GONE);
			holder.tweetPic.setVisibility(View.GONE);
		}
		else if(imgUrl.startsWith("%IMG%")) {
			holder.tweetPic.setVisibility(View.VISIBLE);
			imageLoader.loadBitmapFromURL(holder.tweetPic, imgUrl.replace("%IMG%", ""), mContext.getResources().getDisplayMetrics().widthPixels, 0, R.drawable.picture, null);
			holder.videoLayout.setVisibility(View.GONE);
		}
		else if(!"".equals(imgUrl)) {
			holder.videoLayout.setVisibility(View.GONE);
			holder.tweetPic.setVisibility(View.GONE);
		}
		else {
			holder.tweetPic.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
		}
		
	}
    
    /**
     * This returns the outer status id, while clicks report the retweeted original's id. Any
     * exception, such as an out-of-range position, yields 0.
     */
    public long getTweetId(int position) {
    	
    	try {
    		return mStatuses!=null&&mStatuses.get(position)!=null?mStatuses.get(position).getId():0;
    	} catch (Exception e) {
    		e.printStackTrace();
			return 0;
		}
    }
    
    public String getTweetText(int position) {
    	
    	try {
    		return mStatuses!=null&&mStatuses.get(position)!=null?mStatuses.get(position).getText():"";
    	} catch (Exception e) {
    		e.printStackTrace();
			return "";
		}
    }
    
    public String getTweetUserName(int position) {
    	
    	try {
    		return mStatuses!=null&&mStatuses.get(position)!=null?mStatuses.get(position).getUser().getScreenName():"";
    	} catch (Exception e) {
    		e.printStackTrace();
			return "";
		}
    }
       
    /**
     * Returns the short URL of the outer status's first URL entity. It gives null when there is no
     * usable entity, and an empty string when the list is null or a lookup throws.
     */
    public String getTweetImageUrl(int position) {
        
    	try {
	        if(mStatuses!=null&&mStatuses.get(position)!=null) {
	        	URLEntity urlEntity[] = mStatuses.get(position).getURLEntities();
	        	
	        	if(urlEntity!=null&&urlEntity.length>0&&urlEntity[0]!=null) {
	        		return urlEntity[0].getURL();
	        	}
	        	
	        	return null;
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	return "";
    }

	/**
	 * Parses HTML on a background thread with the link markers removed. The result is applied only
	 * if the TextView's tag still equals the id, so a recycled view is not given another row's
	 * text.
	 */
	private class HtmlAsyncTask extends AsyncTask<String, Integer, Spanned> {

		private TextView mTextView;
		private long mId;
		
		public HtmlAsyncTask(TextView tv, long id) {
			
			mTextView = tv;
			mId = id;
		}
		
		@Override
		protected Spanned doInBackground(String... params) {

			return Html.fromHtml(params[0].replaceAll(Utils.linkMarkerPattern.pattern(), ""));
		}

		@Override
		protected void onPostExecute(Spanned result) {
			
			try {
				if(result != null) {
					long currentId = (Long) mTextView.getTag();
					if(currentId == mId){
						mTextView.setText(result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Caches each row's child views, stored as the row's tag so recycled rows skip findViewById.
	 */
	public static class ItemViewHolder {

		public RelativeLayout clickZone;
		public TextView userName;
		public TextView realUserName;
		public TextView tweet;
		public TextView date;
		public ImageView img;
		public ImageView tweetTypeImg;
		public ImageView triangleImg;
		public TextView retweetedBy;
		public ImageView tweetPic;
		public RelativeLayout videoLayout;
		public ImageView tweetVideoPreview;
	}
}
