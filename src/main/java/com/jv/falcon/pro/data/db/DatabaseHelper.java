/*
 * Opens tweets.db at version 1 through SQLiteOpenHelper, which calls onCreate on first open and
 * onUpgrade when the stored version is lower.
 */
package com.jv.falcon.pro.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jv.falcon.pro.data.beans.TweetCols;

/**
 * Creates the single tweets table behind TweetProvider, one column per TweetCols key.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "tweets.db";
	/**
	 * Raising this makes onUpgrade run on the next open, which throws away every stored tweet.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * _id is the row key; KEY_TWEETID holds Twitter's id, which is not unique here because a tweet
	 * can be stored once as a timeline row and once as a mention.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TweetCols.TABLE_NAME + " ("
			+ TweetCols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TweetCols.KEY_FROM + " TEXT, "
			+ TweetCols.KEY_FROM_REAL_NAME + " TEXT, "
			+ TweetCols.KEY_USER + " TEXT, "
			+ TweetCols.KEY_TWEET + " TEXT, "
			+ TweetCols.KEY_PUBDATE + " INTEGER, "
			+ TweetCols.KEY_SOURCE + " TEXT, "
			+ TweetCols.KEY_TWEETID + " INTEGER, "
			+ TweetCols.KEY_DM + " INTEGER DEFAULT 0, "
			+ TweetCols.KEY_IMG + " TEXT, "
			+ TweetCols.KEY_MENTION + " INTEGER DEFAULT 0, "
			+ TweetCols.KEY_RETWEET + " INTEGER DEFAULT 0);";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop and recreate, so every upgrade empties the table.
		db.execSQL("DROP TABLE IF EXISTS " + TweetCols.TABLE_NAME);
		onCreate(db);
	}
}
