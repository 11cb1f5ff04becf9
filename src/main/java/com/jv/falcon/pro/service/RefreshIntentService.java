/*
 * Each intent runs one refresh pass on the service's worker thread. The pass checks connectivity,
 * refreshes tweets through DataLoader and tells observers and widgets the result. For background
 * runs it can post a new-tweets notification. It then replays the favourites queued in the "prefs"
 * file and loads extra account data.
 */
package com.jv.falcon.pro.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.Notifs;
import com.jv.falcon.pro.utils.Utils;

public class RefreshIntentService extends IntentService {

    private static final String TAG = "RefreshIntentService";
    
    private static final boolean DEBUG = true;

    public RefreshIntentService() {
        super("RefreshIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (DEBUG) Log.v(TAG, "RefreshIntentService :: onHandleIntent");
    	
    	// CHECK IF DATA CONNECTION IS AVAILABLE 
    	
    	boolean forceRefresh = intent.getBooleanExtra("com.jv.falcon.pro.forceRefresh", false);
    	
    	// A forced refresh ignores the Wi-Fi-only setting. With that setting on, a background run
    	// needs Wi-Fi, while a forced run accepts any internet connection.
    	boolean refreshOnWifiOnly = SettingsActivity.getRefreshOnWifiOnlyPref(RefreshIntentService.this);
    	boolean dataConnOK = false;
    	
    	if (refreshOnWifiOnly && !forceRefresh) {
    		dataConnOK = Utils.isConnectedOnWifi(RefreshIntentService.this);
    	}
    	else {
    		dataConnOK = Utils.isConnectedToInternet(RefreshIntentService.this);
    	}
    	
    	// With no usable connection nothing is loaded, and the queued favourites stay stored for a
    	// later pass.
    	if (!dataConnOK) {
    		return;
    	}
    	
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	
    	// LOAD TWEETS
    	int result = DataLoader.refreshAll(getApplicationContext());
    	
    	// The widgets and the DashClock extension redraw from the counts refreshAll keeps.
    	DataLoader.sendUpdateBroadcasts(getApplicationContext());
    	
    	// A negative or zero result only asks observers of CONTENT_URI_ALL to requery. A positive
    	// result skips this call and goes to the notification branch instead.
    	if (result < 0) {
    		getApplicationContext().getContentResolver().notifyChange(TweetProvider.CONTENT_URI_ALL, null);
    	}
    	else if (result == 0) {
    		getApplicationContext().getContentResolver().notifyChange(TweetProvider.CONTENT_URI_ALL, null);
    	}
    	else {
    		// SHOW NOTIFS ONLY FOR BACKGROUND REFRESHES
        	if (!forceRefresh) {
        		if (SettingsActivity.getTimelineNotificationsPref(getApplicationContext())) {
        			int count = prefs.getInt("tweet_count", 0);
        			
        			// The notification text uses tweet_count from preferences rather than result,
        			// and nothing is posted when that count is zero.
        			if (count > 0) {
	        			NotificationManager manager = 
	        	                (NotificationManager) getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	        			
	        			Notification myNotification = Notifs.showNotification(getApplicationContext(), count + " new Tweet(s)", "Tap to see them in Falcon Pro", "newtweetsaction", 0);
	        	        
	        	        manager.notify(23, myNotification);
        			}
        		}
        	}
    	}
    	
    	// CHECK IF WE HAVE QUEUED FAVOURITES AND TRY MANAGE THEM!
    	
    	String previousQueuedIds = prefs.getString("queuedFavIds", "");
    	
    	// Ids are stored joined by semicolons. For example, "12;34;" splits into "12" and "34",
    	// because String.split drops trailing empty strings. An empty stored value gives one empty
    	// entry, which the length check skips.
    	String[] idArray = previousQueuedIds.split(";");
    	
    	for (String id : idArray) {
    		
    		if (id != null && id.length() > 0) {
    			
    			try {
	    			// CREATE FAVOURITE
	    			IntentUtils.setTweetAsFavourite(getApplicationContext(), 
	    					Long.valueOf(id), true);
    			}
    			catch (Exception e) {
    				// A malformed id makes Long.valueOf throw NumberFormatException. It is caught
    				// here so the remaining ids are still tried.
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	// CLEAR QUEUED FAVOURITES!
    	prefs.edit().putString("queuedFavIds", "").commit();

    	// LOAD MISC DATA
    	
    	DataLoader.loadFollowCounts(getApplicationContext());
    	
    	if (Utils.isOn3GOrWiFI(getApplicationContext())) {
    		DataLoader.loadUserLists(getApplicationContext());
    		DataLoader.loadSavedSearches(getApplicationContext());
    		DataLoader.loadTrends(getApplicationContext());
    	}
    }
}
