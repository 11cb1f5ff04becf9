/*
 * Keeps one Twitter stream open while the device is on Wi-Fi and turns its events into local
 * notifications and stored data. onStartCommand builds the stream once from the OAuth tokens in
 * the "prefs" file, attaches an anonymous listener, and opens either a user stream or a keyword
 * filter. onDestroy shuts the stream down and clears the field, so a later start rebuilds it. On
 * each event the listener reads user_name from the same preferences to tell the user's own actions
 * from other accounts'.
 */
package com.jv.falcon.pro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.utils.Notifs;
import com.jv.falcon.pro.utils.Utils;

import twitter4j.DirectMessage;
import twitter4j.FilterQuery;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterBase;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;
import twitter4j.UserStreamListener;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterStreamingService extends Service {
	
	/**
	 * Application context set in onStartCommand. The listener callbacks read it, so it is assigned
	 * before the stream is opened.
	 */
	private Context ctx;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		ctx = getApplicationContext();
		
		// Without Wi-Fi the service stops itself and asks not to be recreated, so streaming
		// resumes only on a new start request.
		if (!Utils.isConnectedOnWifi(ctx)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		
		// A repeat start while a stream exists keeps the current connection instead of opening a
		// second one with a second listener.
		if (twitterStream != null) {
			return START_REDELIVER_INTENT;
		}
	
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		// Both tokens default to null when absent and are passed to the builder as they are.
		String accessToken = settings.getString("twitter_access_token", null);
		String accessTokenSecret = settings.getString("twitter_access_token_secret", null);
		
		ConfigurationBuilder cb = new ConfigurationBuilder();
		
	    cb.setDebugEnabled(true);
	    cb.setMediaProviderAPIKey("YOUR_MEDIA_PROVIDER_API_KEY");
	    cb.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
	    cb.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
	    cb.setOAuthAccessToken(accessToken);
	    cb.setOAuthAccessTokenSecret(accessTokenSecret);
	    
	    TwitterStreamFactory tf = new TwitterStreamFactory(cb.build());
	    twitterStream = tf.getInstance(); 
	
	    UserStreamListener listener = new UserStreamListener() {
	    	
	    	private TwitterBase twitterBase;

			@Override
	        public void onStatus(Status status) {
	        	
				SharedPreferences settings = TwitterStreamingService.this.ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				
				int mentionsCount = settings.getInt("mentions_count", 0);
				int tweetCount = settings.getInt("tweet_count", 0);
				String userName = settings.getString("user_name", "");
				
				// A retweet of one of the user's own tweets
				if (status.isRetweet() && status.getText().startsWith("RT @" + userName)) {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        	String notifTickerText = "@" + status.getUser().getScreenName() + " retweeted";
		        	String notifTitleText = status.getRetweetedStatus().getText();
		        	
		        	Notification myNotification = Notifs.showNotification(ctx, notifTickerText, notifTitleText, "streamingretweetaction", status.getId());
		        	nm.notify(Notifs.STREAMING_RT_NOTIF_ID, myNotification);
				} else {
					// Only the first mention entity naming the user counts. The return after it
					// means a tweet that mentions the user twice adds one to mentions_count, and a
					// tweet with no matching entity changes nothing.
					for (UserMentionEntity userMention : status.getUserMentionEntities()) {
						if (userName.equals(userMention.getScreenName())) {
							SharedPreferences.Editor edit = settings.edit();
							edit.putInt("mentions_count", mentionsCount + 1);
							edit.putLong("last_read_mention", status.getId());
							edit.commit();	
							
							DataLoader.insertMentionInDB(ctx, status);
							DataLoader.sendUpdateBroadcasts(ctx);
							DataLoader.downloadSinglePP(ctx, status.getUser().getScreenName(), status.getUser().getBiggerProfileImageURL(), status.getUser().getProfileImageURL(), status.getUser().getOriginalProfileImageURL(), false);
							
							// mentionsCount is the value read before the increment. For a stored
							// count of 2, the notification gets 2 while preferences now hold 3.
							Notifs.showMentionNotification(ctx, mentionsCount, status.getText(), status.getId(), status.getUser().getScreenName());
							return;
						}
					}
				}				
	        }
	
	        @Override
	        public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
	            System.out.println("Got a status deletion notice id:" + statusDeletionNotice.getStatusId());
	        }
	
	        @Override
	        public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
	            System.out.println("Got track limitation notice:" + numberOfLimitedStatuses);
	        }
	
	        @Override
	        public void onScrubGeo(long userId, long upToStatusId) {
	            System.out.println("Got scrub_geo event userId:" + userId + " upToStatusId:" + upToStatusId);
	        }
	
	        @Override
	        public void onStallWarning(StallWarning warning) {
	        }
	
	        @Override
	        public void onException(Exception ex) {
	            ex.printStackTrace();
	            // Any stream error stops the service. That runs onDestroy, which closes the
	            // stream, and a new start request is needed to reconnect.
	            stopSelf();
	        }
			@Override
			public void onDeletionNotice(long directMessageId, long userId) {
			}
			@Override
			public void onFriendList(long[] friendIds) {
			}
			@Override
			public void onFavorite(User source, User target, twitter4j.Status favoritedStatus) {
				SharedPreferences settings = TwitterStreamingService.this.ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				
				String userName = settings.getString("user_name", "");
				
				// Favourites made by the signed-in account itself produce no notification.
				if (!userName.equals(source.getScreenName())) {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        	String notifTickerText = "@" + source.getScreenName() + " Favorited";
		        	String notifTitleText = favoritedStatus.getText();
		        	Notification myNotification = Notifs.showNotification(ctx, notifTickerText, notifTitleText, "streamingfavoriteaction", favoritedStatus.getId());
		        	nm.notify(Notifs.STREAMING_FAV_NOTIF_ID, myNotification);
				}						
			}
			
			@Override
			public void onUnfavorite(User source, User target,twitter4j.Status unfavoritedStatus) {
			}
			
			@Override
			public void onFollow(User source, User followedUser) {
				SharedPreferences settings = TwitterStreamingService.this.ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				
				String userName = settings.getString("user_name", "");
				
				if (!userName.equals(source.getScreenName())) {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        	String notifTickerText = "@" + source.getScreenName() + " Follows you";
		        	// The follower count comes from followedUser, the account that was followed,
		        	// as carried in the event.
		        	String notifTitleText = source.getName() + " is your " + followedUser.getFollowersCount() + " follower.";
		        	Notification myNotification = Notifs.showNotification(ctx, notifTickerText, notifTitleText, "streamingfollowaction", 0);
		        	nm.notify(Notifs.STREAMING_FOLLOW_NOTIF_ID, myNotification);
				}						
			}
			
			@Override
			public void onUnblock(User arg0, User arg1) {
			}
			
			@Override
			public void onBlock(User source, User blockedUser) {
			}
			
			@Override
			public void onUserProfileUpdate(User updatedUser) {
			}
			
			@Override
			public void onUserListSubscription(User arg0, User arg1, UserList arg2) {
			}
			
			@Override
			public void onUserListUpdate(User arg0, UserList arg1) {
			}
			
			@Override
			public void onUserListUnsubscription(User arg0, User arg1, UserList arg2) {
			}
			
			@Override
			public void onUserListMemberDeletion(User arg0, User arg1, UserList arg2) {
			}
			
			@Override
			public void onUserListMemberAddition(User arg0, User arg1, UserList arg2) {
			}
			
			@Override
			public void onUserListDeletion(User arg0, UserList arg1) {
			}
			
			@Override
			public void onUserListCreation(User arg0, UserList arg1) {
			}

			@Override
			public void onDirectMessage(DirectMessage directMessage) {
				SharedPreferences settings = TwitterStreamingService.this.ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				
				String userName = settings.getString("user_name", "");
				
				// Only messages whose sender differs from user_name produce a notification, and
				// the count passed along is 0.
				if (!userName.equals(directMessage.getSenderScreenName())) {
					Log.e("Falcon", "NEW DM :: " + directMessage.getText());
					Notifs.showDMNotification(ctx, 0, directMessage.getText(), directMessage.getId(), directMessage.getSenderScreenName());
				}
			}
			
	    };
	    
	    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    
	    // The single track term is the user's handle, for example "@sample" for a stored name of
	    // sample.
	    String[] keywords = new String[] {"@" + prefs.getString("user_name", "")};
    	
	    twitterStream.addListener(listener);
	    
	    // With the extra-notification setting on, a user stream is opened with the handle as its
	    // track term. Otherwise a filter stream tracks the handle, and matching tweets reach
	    // onStatus.
	    if (SettingsActivity.getExtraNotifiactionEnabledPref(ctx)) {
	    	twitterStream.user(keywords);
	    }
	    else {
		    FilterQuery fq = new FilterQuery();
		    fq.track(keywords);
		    twitterStream.filter(fq);
	    }

		// Redelivery lets the system restart the service with the last intent if the process is
		// killed, which reruns the Wi-Fi check and rebuilds the stream.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Set when a stream is built and cleared in onDestroy. onStartCommand treats a non-null value
	 * as already streaming.
	 */
	private TwitterStream twitterStream;
	
	@Override
    public void onDestroy() {
		// Errors while closing are caught, so super.onDestroy still runs.
		try {
			if (twitterStream != null) {
				twitterStream.cleanUp();
				twitterStream.shutdown();
				twitterStream = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        super.onDestroy();
    }
}
