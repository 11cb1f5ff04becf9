package com.jv.falcon.pro.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.jv.falcon.pro.data.TweetProvider;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * AsyncTaskLoader subclass for performing queries in the background to avoid blocking the UI
 */
public class SearchLoader extends AsyncTaskLoader<List<Status>> {

    private static final String TAG = "StatusLoader";
    private static final boolean DEBUG = true;

    public SearchLoader(Context context) {
        super(context);
    }

    private List<Status> mData;

    private SampleObserver mObserver;

    @Override
    public List<Status> loadInBackground() {
        if (DEBUG) Log.i(TAG, "+++ loadInBackground() called! +++");

        // If the search throws, this empty list is returned, so clients get an empty result
        // instead of null.
        List<Status> tweets = new ArrayList<Status>();

        // Uses TwitterFactory's default configuration, not an instance built by the app.
        Twitter twitter = new TwitterFactory().getInstance();
        Query query = new Query("keynote");
        // Asks for up to 100 tweets in a single request. No further pages are fetched.
        query.setCount(100);
        QueryResult result;
        try {
            result = twitter.search(query);
            tweets = result.getTweets();

        } catch (TwitterException e) {
            e.printStackTrace();
        }

        return tweets;

    }

    /**
     * Called when there is new data to deliver to the client. The super class will take care of
     * delivering it; the implementation here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<Status> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            Log.w(TAG, "+++ Warning! An async query came in while the Loader was reset! +++");

            // Releasing is a no-op for lists. The call keeps the lifecycle the same as a
            // cursor-based loader.
            onReleaseResources(data);
        } else {
            // The cached list is replaced even when the loader is stopped, so it can be
            // redelivered on the next start.
            List<Status> oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the
                // client. The superclass method does this for us.
                if (DEBUG)
                    Log.i(TAG, "+++ Delivering results to the LoaderManager for the ListFragment to display! +++");
                super.deliverResult(data);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldData != null && oldData != data) {
                if (DEBUG) Log.i(TAG, "+++ Releasing any old data associated with this Loader. +++");
                onReleaseResources(oldData);
            }
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (DEBUG) Log.i(TAG, "+++ onStartLoading() called! +++");

        if (mData != null) {
            // Deliver any previously loaded data immediately.
            if (DEBUG) Log.i(TAG, "+++ Delivering previously loaded data to the client...");
            // Cached results reach the client at once. A reload may follow if content changed
            // meanwhile.
            deliverResult(mData);
        }

        // Register the observer
        if (mObserver == null) {
            mObserver = new SampleObserver(this);

            ContentResolver cr = getContext().getContentResolver();
            // Although results come from the network, any change under the tweet provider's URI
            // marks this loader for a new search on its next start.
            cr.registerContentObserver(TweetProvider.CONTENT_URI_ALL, true, mObserver);
        }

        if (takeContentChanged()) {
            // When the observer detects a change, it will call
            // onContentChanged() on the Loader, which will cause the next call to
            // takeContentChanged() to return true. If this is ever the case (or if
            // the current data is null), we force a new load.
            if (DEBUG)
                Log.i(TAG, "+++ A content change has been detected... so force load! +++");
            forceLoad();
        } else if (mData == null) {
            if (DEBUG)
                Log.i(TAG, "+++ The current data is data is null... so force load! +++");
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        if (DEBUG) Log.i(TAG, "+++ onStopLoading() called! +++");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        if (DEBUG) Log.i(TAG, "+++ onReset() called! +++");

        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mData'.
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            ContentResolver cr = getContext().getContentResolver();
            cr.unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<Status> data) {
        if (DEBUG) Log.i(TAG, "+++ onCanceled() called! +++");

        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        onReleaseResources(data);
    }

    @Override
    public void forceLoad() {
        if (DEBUG) Log.i(TAG, "+++ forceLoad() called! +++");
        super.forceLoad();
    }

    /**
     * Helper method to take care of releasing resources associated with an actively loaded data
     * set.
     */
    protected void onReleaseResources(List<Status> data) {
        // For a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it here.
    }

    /**
     * An observer class to watch for changes to the data. If a change is detected, the
     * {@link Loader#onContentChanged()} method is invoked letting the Loader know new data may be
     * available.
     */
    private class SampleObserver extends ContentObserver {

        private Loader mLoader;

        public SampleObserver(Loader loader) {
            super(new Handler());
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.e(TAG, "SampleObserver :: onChange " + uri.toString());
            // Notify the Loader that the content has changed.
            mLoader.onContentChanged();
            super.onChange(selfChange, uri);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.e(TAG, "SampleObserver :: onChange ");
            // Notify the Loader that the content has changed.
            mLoader.onContentChanged();
            super.onChange(selfChange);
        }

    }
}
