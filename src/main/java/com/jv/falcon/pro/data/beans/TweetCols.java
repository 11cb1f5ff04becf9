/*
 * Names the tweets table and its columns as shared constants, so the provider's SQL and the
 * callers' projections and ContentValues use the same strings.
 */
package com.jv.falcon.pro.data.beans;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns also brings in the _ID and _COUNT names.
 */
public final class TweetCols implements BaseColumns{
	public static final String TABLE_NAME = "tweets";
	
	public static final String KEY_FROM = "fromUser";
	public static final String KEY_FROM_REAL_NAME = "fromUserRealName";
	public static final String KEY_USER = "user";
	public static final String KEY_TWEET = "tweet";
	public static final String KEY_PUBDATE = "pubdate";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_TWEETID = "tweetid";
	public static final String KEY_DM = "dm";
	public static final String KEY_IMG = "img";
	public static final String KEY_MENTION = "mention";
	public static final String KEY_RETWEET = "retweet";
}
