package com.jv.falcon.pro.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.fragments.TweetListFragment;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads the home timeline for the list fragment. It keeps the last result in mData and reloads
 * when the tweet provider URI reports a change.
 */
public class TimelineLoader extends AsyncTaskLoader<List<Status>> {

	private SharedPreferences prefs;

    private static final String TAG = "StatusLoader";

    private static final boolean DEBUG = true;

    // We hold a reference to the Loader's data here.
    private List<Status> mData;

    private SampleObserver mObserver;
    
    public static final String KEY_LAST_ID = "keyLastId";
    
    public boolean mNewerItems;

    public TimelineLoader(Context ctx, boolean newerItems) {
        // Loaders may be used across multiple Activitys (assuming they aren't
        // bound to the LoaderManager), so NEVER hold a reference to the context
        // directly. Doing so will cause you to leak an entire Activity's context.
        // The superclass constructor will store a reference to the Application
        // Context instead, and can be retrieved with a call to getContext().
    	super(ctx);
    	
    	mNewerItems = newerItems;
    	
    	// This is the same "prefs" file that the services read and write. Mode 0 makes it private
    	// to the app.
    	prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override 
    public List<Status> loadInBackground() {
    	
        if (DEBUG) Log.i(TAG, "+++ loadInBackground() called! +++");
       
        List<Status> data = new ArrayList<Status>();
        
    	ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
          .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
          .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
          .setOAuthAccessToken("YOUR_ACCESS_TOKEN")
          .setOAuthAccessTokenSecret("YOUR_ACCESS_TOKEN_SECRET");

        TwitterFactory tf = new TwitterFactory(cb.build());
        Twitter twitter = tf.getInstance();
        
        Paging paging = new Paging();
        
        // Newer mode asks for everything after the stored id, up to 200 in one page. Older mode
        // pages 30 at a time using the fragment's static page number, so page 3 covers items 61 to
        // 90.
        if (mNewerItems) {
        	paging.setSinceId(prefs.getLong("last_read_tweet", 0));
        	paging.setPage(1);
        	paging.setCount(200);
        }
        else {
        	paging.setPage(TweetListFragment.currentPage);
        	paging.setCount(30);
        }
     

        try {
            // If either call throws, the catch only logs, and the empty list created above is what
            // gets returned.
            User user = twitter.verifyCredentials();
            data = twitter.getHomeTimeline(paging);
            System.out.println("Showing @" + user.getScreenName() + "'s home timeline.");
            
            if (DEBUG) Log.v(TAG, "+++ TweetListFragment.currentPage " + TweetListFragment.currentPage);
            if (data != null && data.size() > 0) {
            	// The newest id is stored whenever the fragment's current page is 1, so the next
            	// newer-items load starts after it.
            	if (TweetListFragment.currentPage == 1) {
	            	if (DEBUG) Log.v(TAG, "+++ SETTING NEW ID " + data.get(0).getId());
	            	prefs.edit().putLong("last_read_tweet", data.get(0).getId()).commit();
            	}
            }
        } catch (TwitterException te) {
            te.printStackTrace();
            System.out.println("Failed to get timeline: " + te.getMessage());
        }
        
        return data;
    }

    @Override
    public void deliverResult(List<Status> data) {
        // After a reset the result is dropped and mData is left as it was.
        if (isReset()) {
            if (DEBUG) Log.w(TAG, "+++ Warning! An async query came in while the Loader was reset! +++");
            // The Loader has been reset; ignore the result and invalidate the data.
            onReleaseResources(data);
            return;
        }
        
        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List<Status> oldData = mData;
        // mData is replaced even when the loader is not started, so onStartLoading can hand it
        // over later.
        mData = data;
        
        if (isStarted()) {
            if (DEBUG) Log.i(TAG, "+++ Delivering results to the LoaderManager for the ListFragment to display! +++");

            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }
        
        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            if (DEBUG) Log.i(TAG, "+++ Releasing any old data associated with this Loader. +++");
            onReleaseResources(oldData);
        }
    }

    @Override 
    protected void onStartLoading() {
        if (DEBUG) Log.i(TAG, "+++ onStartLoading() called! +++");
        
        if (mData != null) {
            // If we currently have a result available, deliver it immediately.
        	if (DEBUG) Log.i(TAG, "+++ Delivering previously loaded data to the client...");
            deliverResult(mData);
        }

        // The observer is registered once, on the first start, and removed only in onReset.
        // Passing true means changes to descendant URIs also count.
        if (mObserver == null) {
            mObserver = new SampleObserver(this);

            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(TweetProvider.CONTENT_URI_ALL,
                    true, mObserver);
        }
        
        // takeContentChanged returns and clears the flag set by onContentChanged while the loader
        // was stopped.
        if (takeContentChanged()) {
            // A change has been detected. Force an asynchronous load.
        	if (DEBUG) Log.i(TAG, "+++ A content change has been detected... so force load! +++");
            forceLoad();
        } else if (mData == null) {
            // The current data is data is null... we should kick off a load right away.
        	if (DEBUG) Log.i(TAG, "+++ The current data is data is null... so force load! +++");
            forceLoad();
        }
    }

    @Override 
    protected void onStopLoading() {
    	if (DEBUG) Log.i(TAG, "+++ onStopLoading() called! +++");
        
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override 
    protected void onReset() {
    	if (DEBUG) Log.i(TAG, "+++ onReset() called! +++");
        
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mData'
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }

        if (mObserver != null) {
            ContentResolver cr = getContext().getContentResolver();
            cr.unregisterContentObserver(mObserver);
            mObserver = null;
        }        
    }

    @Override public void onCanceled(List<Status> data) {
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
     * Every path that drops a list comes through here, so a result type that needs closing only
     * has to be handled in one place.
     */
    protected void onReleaseResources(List<Status> data) {
        // For a simple List<> there is nothing to do.  For something 
        // like a Cursor, we would close it here.
    }

    private class SampleObserver extends ContentObserver {
        private Loader mLoader;

        public SampleObserver(Loader loader) {
            // The Handler binds onChange to the Looper of the thread that creates the observer.
            super(new Handler());
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.e(TAG, "SampleObserver :: onChange ");
            // This reloads right away if the loader is started; otherwise it only marks the change
            // for takeContentChanged.
            mLoader.onContentChanged();
            super.onChange(selfChange);
        }
    }

}
