/*
 * Exposes the tweets table through a content provider whose URIs each select one slice of it: the
 * base path for timeline rows, /mentions, /dm, and /id/<number> for a single tweet. Every method
 * that depends on the URI first matches it against sURIMatcher and throws IllegalArgumentException
 * for anything unmatched. On each call, query reads the muted list from the "prefs" shared
 * preferences and turns it into WHERE clauses that come ahead of the slice filter. All operations
 * share the DatabaseHelper created in onCreate. bulkInsert, delete and update notify the content
 * resolver so that cursors registered by query can reload.
 */
package com.jv.falcon.pro.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.jv.falcon.pro.data.beans.TweetCols;
import com.jv.falcon.pro.data.db.DatabaseHelper;

public class TweetProvider extends ContentProvider {
	/**
	 * Created in onCreate; each operation asks it for the writable database.
	 */
	private DatabaseHelper database;
	private static final String TAG = "TweetProvider";
	
	// used for the UriMatcher
	private static final int TWEETS = 10;
	private static final int DM = 12;
	private static final int MENTIONS = 11;
	private static final int TWEETS_ID = 20;
	
    public static final String AUTHORITY = "com.jv.falcon.pro.TweetProvider";
	private static final String BASE_PATH = "tweets";
	
	public static final Uri CONTENT_URI_ALL = Uri.parse("content://" + AUTHORITY
	    + "/" + BASE_PATH);
	
	public static final Uri CONTENT_URI_MENTIONS = Uri.parse("content://" + AUTHORITY
		    + "/" + BASE_PATH + "/mentions");
	
	public static final Uri CONTENT_URI_DM = Uri.parse("content://" + AUTHORITY
		    + "/" + BASE_PATH + "/dm");
	
	/**
	 * Callers append a numeric tweet id to this, e.g. .../tweets/id/42, to reach the TWEETS_ID
	 * case.
	 */
	public static final Uri CONTENT_URI_ITEM = Uri.parse("content://" + AUTHORITY
			    + "/" + BASE_PATH + "/id");
	
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, TWEETS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/mentions", MENTIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/dm", DM);
        // The # wildcard matches only numbers, so the last path segment that query, delete and
        // update concatenate for TWEETS_ID is numeric.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/id/#", TWEETS_ID);
    }
    
    /**
     * Optional query parameter, e.g. ?limit=50, passed to SQLiteQueryBuilder as the LIMIT clause;
     * when it is absent, getQueryParameter returns null and no limit applies.
     */
    public static final String QUERY_PARAMETER_LIMIT = "limit";
	
	@Override
	public boolean onCreate() {
		database= new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {		
		
		String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		SharedPreferences settings = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Muted entries are stored as one string joined by %%. An unset value splits into a single
		// empty string, which the check below treats as nothing muted.
		String[] splitKeywords = settings.getString("muted_keywords", "").split("%%");
		
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// muted entries: "@name" hides a user, anything else hides tweets containing the word
		if(splitKeywords != null && splitKeywords.length > 0 && splitKeywords[0].length() > 0){
			for (int i=0; i<splitKeywords.length; i++){
				if(splitKeywords[i].startsWith("@")){
					queryBuilder.appendWhere("fromUser != " + DatabaseUtils.sqlEscapeString(splitKeywords[i].trim().replace("@", "")) 
							+ " AND " + "source != " + DatabaseUtils.sqlEscapeString(splitKeywords[i].trim().replace("@", "")) + " AND ");
				}else{
					queryBuilder.appendWhere("tweet NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + splitKeywords[i].trim() + "%") + " AND ");
				}
			}
		}		
		
		queryBuilder.setTables(TweetCols.TABLE_NAME);

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		// Timeline rows have neither the mention flag nor the DM flag set, mentions also exclude
		// DMs, and the DM case ignores the mention flag.
		case TWEETS:
			queryBuilder.appendWhere(TweetCols.KEY_MENTION + "= 0 ");
			queryBuilder.appendWhere("AND " + TweetCols.KEY_DM + "= 0 ");
			break;
		case MENTIONS:
			queryBuilder.appendWhere(TweetCols.KEY_MENTION + "= 1 ");
			queryBuilder.appendWhere("AND " + TweetCols.KEY_DM + "= 0 ");
			break;
		case DM:
			queryBuilder.appendWhere(TweetCols.KEY_DM + "= 1");
			break;
		case TWEETS_ID:
			// adding the ID to the original query
			queryBuilder.appendWhere(TweetCols.KEY_TWEETID + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// A projection of only fromUser is grouped by that column, which gives one row per sender
		// instead of one row per tweet.
		String groupBy = null;
		if(projection != null && projection.length ==1){
			if(projection[0].equals(TweetCols.KEY_FROM)){
				groupBy = TweetCols.KEY_FROM;
			}
		}
		
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, groupBy, null, sortOrder, limit);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		long id = 0;
		switch (uriType) {
		case TWEETS:
			id = sqlDB.insert(TweetCols.TABLE_NAME, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// The returned path carries the row id from SQLiteDatabase.insert (-1 if the insert
		// failed), not the tweet id.
		return Uri.parse(BASE_PATH + "/" + id);
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// The base implementation calls insert once for each value, so only the TWEETS URI is
		// accepted here. A single change notification is sent after the whole batch.
		int result = super.bulkInsert(uri, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsDeleted = 0;
		switch (uriType) {
		case TWEETS:
			rowsDeleted = sqlDB.delete(TweetCols.TABLE_NAME, selection,
					selectionArgs);
			break;
		case TWEETS_ID:
			String id = uri.getLastPathSegment();
			// A caller's selection is ANDed with the id condition, so it can only narrow the
			// single-tweet match; selectionArgs are used only in that branch.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(TweetCols.TABLE_NAME,
						TweetCols.KEY_TWEETID + "=" + id, 
						null);
			} else {
				rowsDeleted = sqlDB.delete(TweetCols.TABLE_NAME,
						TweetCols.KEY_TWEETID + "=" + id 
						+ " and " 
						+ selection,
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// The base URI is notified whichever URI the rows were deleted through.
		getContext().getContentResolver().notifyChange(CONTENT_URI_ALL, null);
		
		return rowsDeleted;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = 0;
		switch (uriType) {
		case TWEETS:
			rowsUpdated = sqlDB.update(TweetCols.TABLE_NAME, 
					values, 
					selection,
					selectionArgs);
			break;
		case TWEETS_ID:
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				// As in query and delete, the id from the Uri is the tweet id.
				rowsUpdated = sqlDB.update(TweetCols.TABLE_NAME, 
						values,
						TweetCols.KEY_TWEETID + "=" + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update(TweetCols.TABLE_NAME, 
						values,
						TweetCols.KEY_TWEETID + "=" + id 
						+ " and " 
						+ selection,
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Unlike delete, update notifies the URI it was given.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return rowsUpdated;
	}
}
