package com.jv.falcon.pro.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.fragments.TweetListFragment;

/**
 * CursorLoader subclass for performing queries in the background to avoid blocking the UI
 */
public class DBLoader extends CursorLoader {

    private static final String TAG = "StatusLoader";
    private static final boolean DEBUG = true;

    public boolean mNewerItems;

    public static final String KEY_NEW_ITEMS = "keyNewItems";

    public static final String KEY_FILTER_MODE = "keyFilterMode";

    private SharedPreferences prefs;

    private int filterMode = TWEETS;

    public static final int TWEETS = 0;
    public static final int MENTIONS = 1;
    public static final int DM = 2;

    /**
     * filterMode selects the TWEETS, MENTIONS or DM content URI in loadInBackground. Any other
     * value falls back to all tweets.
     */
    public DBLoader(Context context, int filterMode) {
        super(context);
        this.filterMode = filterMode;
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private Cursor mData;

    private SampleObserver mObserver;

    @Override
    public Cursor loadInBackground() {

        SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Unread counts are added to the row limit. Rows sort newest first, so unread rows would
        // otherwise push already-seen rows out of the window.
        int unreadTweetCount = prefs.getInt("tweet_count", 0);
        int unreadMentionCount = prefs.getInt("mentions_count", 0);
        int unreadDMCount = prefs.getInt("dm_count", 0);

        Uri uri;
        switch (filterMode) {
            case MENTIONS:
                // limit = currentPage*20 + unread + 20. For example, page 2 with 5 unread mentions
                // gives 65 rows.
                uri = TweetProvider.CONTENT_URI_MENTIONS.buildUpon().appendQueryParameter("limit", String.valueOf((TweetListFragment.currentPage * 20) + unreadMentionCount + 20)).build();
                break;
            case DM:
                // limit = currentPage*20 + unread + 10. For example, page 1 with 3 unread messages
                // gives 33 rows.
                uri = TweetProvider.CONTENT_URI_DM.buildUpon().appendQueryParameter("limit", String.valueOf((TweetListFragment.currentPage * 20) + unreadDMCount + 10)).build();
                break;
            default:
                // limit = currentPage*50 + unread + 50. For example, page 1 with 10 unread tweets
                // gives 110 rows.
                uri = TweetProvider.CONTENT_URI_ALL.buildUpon().appendQueryParameter("limit", String.valueOf((TweetListFragment.currentPage * 50) + unreadTweetCount + 50)).build();
                break;
        }

        // Not mData: deliverResult sets that on the main thread and closes the cursor it held.
        Cursor data = getContext().getContentResolver().query(uri,
                null, null, null, "pubdate DESC");

        if (data != null) {
            if (DEBUG) Log.v("Falcon", "## QUERY -- count = " + data.getCount());
        }

        return data;

    }

    /**
     * Called when there is new data to deliver to the client. The super class will take care of
     * delivering it; the implementation here just adds a little more logic.
     */
    @Override
    public void deliverResult(Cursor data) {

        if (isReset()) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            onReleaseResources(data);
        } else {
            // The new cursor is stored before the old one is closed. The old one is closed only if
            // it is a different object, so the cursor just delivered stays open.
            Cursor oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the
                // client. The superclass method does this for us.
                super.deliverResult(data);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldData != null && oldData != data) {
                onReleaseResources(oldData);
            }
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {

        if (mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // Register the observer
        if (mObserver == null) {
            mObserver = new SampleObserver(this);

            ContentResolver cr = getContext().getContentResolver();
            // Passing true also reports changes to URIs beneath CONTENT_URI_ALL. Each change marks
            // the loader so the next start reloads.
            cr.registerContentObserver(TweetProvider.CONTENT_URI_ALL, true, mObserver);
        }

        if (takeContentChanged()) {
            // When the observer detects a change, it will call
            // onContentChanged() on the Loader, which will cause the next call to
            // takeContentChanged() to return true. If this is ever the case (or if
            // the current data is null), we force a new load.
            forceLoad();
        } else if (mData == null) {
            // If the current data is null... then we should make it non-null!
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Cursor data) {
        super.onCanceled(data);
        // Nobody receives a cancelled cursor, so it is closed here.
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mData'.
        if (mData != null) {
            onReleaseResources(mData);
            // Clearing the field makes the next onStartLoading force a fresh query.
            mData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            ContentResolver cr = getContext().getContentResolver();
            cr.unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    /**
     * Helper method to take care of releasing resources associated with an actively loaded data
     * set.
     */
    protected void onReleaseResources(Cursor data) {
        if (data != null) {
            data.close();
        }
    }

    /**
     * An observer class to watch for changes to the data. If a change is detected, the
     * {@link Loader#onContentChanged()} method is invoked letting the Loader know new data may be
     * available.
     */
    private class SampleObserver extends ContentObserver {

        private Loader mLoader;

        public SampleObserver(Loader loader) {
            // new Handler() binds to the Looper of the thread that creates the observer, so
            // onChange runs on that thread.
            super(new Handler());
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Notify the Loader that the content has changed.
            mLoader.onContentChanged();
            super.onChange(selfChange);
        }

    }
}
