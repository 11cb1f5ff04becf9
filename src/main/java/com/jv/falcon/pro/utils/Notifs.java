/*
 * Builds the app's Android notifications for general events, failed tweet sends, mentions and
 * direct messages, each with a tap target made by Utils and, for most, sound and vibration unless
 * the user's silent preference is set. showNotification and showErrorNotification only return the
 * built Notification, leaving posting to the caller, while showMentionNotification and
 * showDMNotification post their own through NotificationManager under fixed ids. Because notify
 * replaces any notification already shown under the same id, a new mention replaces the previous
 * mention notification and a new DM replaces the previous DM notification. All four methods wrap
 * their builder in BigTextStyle so the full text shows when expanded.
 */
package com.jv.falcon.pro.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.jakewharton.notificationcompat2.NotificationCompat2;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.activities.TweetListActivity;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class Notifs {
	
	/**
	 * showNotification compares its action argument against the three streaming actions and
	 * SHOW_NEW_TWEETS_ACTION; any other value, including null, falls to the tweet-reader branch.
	 */
	public static final String SHOW_TWEET_ACTION = "showtweetaction";
	public static final String SHOW_ERROR_ACTION = "showerroraction";
	public static final String SHOW_DM_ACTION = "showdmaction";
	public static final String SHOW_NEW_TWEETS_ACTION = "newtweetsaction";
	public static final String TWEET_SUCCESS_ACTION = "tweetsuccessaction";
	public static final String STREAMING_FOLLOW_ACTION = "streamingfollowaction";
	public static final String STREAMING_FAVORITE_ACTION = "streamingfavoriteaction";
	public static final String STREAMING_RETWEET_ACTION = "streamingretweetaction";

	/**
	 * Ids passed to NotificationManager.notify; posting again with the same id updates that
	 * notification instead of adding another.
	 */
	public static final int MENTION_NOTIF_ID = 2;
	public static final int DM_NOTIF_ID = 3;
	public static final int STREAMING_FAV_NOTIF_ID = 4;
	public static final int STREAMING_RT_NOTIF_ID = 5;
	public static final int STREAMING_FOLLOW_NOTIF_ID = 6;
	
	/**
	 * The notification is built but not posted. data is read only in the final fallback branch,
	 * where it goes to the tweet-reader intent.
	 */
	public static Notification showNotification(Context context, String title, String message, String action, long data) {
		int icon = R.drawable.icon_notif;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = title;
		CharSequence contentText = message;

		NotificationCompat2.Builder v11Builder =
		        new NotificationCompat2.Builder(context)
		        	.setContentTitle(contentTitle)
		        	.setTicker(tickerText)
		        	.setContentText(contentText)
		        	.setSmallIcon(icon)
		        	.setWhen(when).setAutoCancel(true);
		PendingIntent contentIntent;
		if(Notifs.STREAMING_FOLLOW_ACTION.equals(action) ||
				Notifs.STREAMING_FAVORITE_ACTION.equals(action) ||
				Notifs.STREAMING_RETWEET_ACTION.equals(action)){
			// Open the profile of the first user mentioned in the title
			Intent streamIntent = new Intent(Intent.ACTION_VIEW);
			if (Utils.extractUsernames(title).size() > 0) {
				streamIntent.setData(Uri.parse("user.falcon://" + Utils.extractUsernames(title).get(0).substring(1)));
		        	contentIntent = PendingIntent.getActivity(context, 0, streamIntent, 0);
			} else {
				// With no username in the title, a bare Intent is still set so the notification
				// has a content intent.
				contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
			}
	        	v11Builder.setContentIntent(contentIntent);
        		// Silent mode skips both vibration and sound. The pattern waits 120 ms, then
        		// vibrates for 120 ms.
        		if(!SettingsActivity.getSilentNotificationsPref(context)) {
		    		v11Builder.setVibrate(new long[]{120, 120});
		    		String notificationSound = SettingsActivity.getNotificationSound(context);
       				// If parsing or applying the stored sound URI throws, the error is logged and
       				// the system default sound is used instead.
       				try {
		    			v11Builder.setSound(Uri.parse(notificationSound));
		    		}
					catch(Exception e) {
		    			Log.e("Falcon", "ERROR SETTING NOTIFICATION SOUND WITH URI : " + notificationSound);
		    			v11Builder.setDefaults(Notification.DEFAULT_SOUND);
		    		}
		    	}
		} else if (Notifs.SHOW_NEW_TWEETS_ACTION.equals(action)) {
			Intent intent = new Intent(context, TweetListActivity.class);
	        		contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
	        		v11Builder.setContentIntent(contentIntent);
	        		if(!SettingsActivity.getSilentNotificationsPref(context)) {
	        			v11Builder.setVibrate(new long[]{120, 120});
	        			String notificationSound = SettingsActivity.getNotificationSound(context);
	        			try {
	        				v11Builder.setSound(Uri.parse(notificationSound));
	        			}
	        			catch(Exception e) {
	        				Log.e("Falcon", "ERROR SETTING NOTIFICATION SOUND WITH URI : " + notificationSound);
	        				v11Builder.setDefaults(Notification.DEFAULT_SOUND);
	        			}
	        		}
		} else {
			// The third argument is 0 here, 1 for mentions and 2 for DMs. This branch sets no
			// sound or vibration, whatever the silent preference.
			contentIntent = Utils.makeTweetReaderPendingIntent(context, data, 0);
	        	v11Builder.setContentIntent(contentIntent);
		}
        	// The expanded BigTextStyle view repeats the same title and message as the collapsed
        	// view.
        	Notification notification = new NotificationCompat2.BigTextStyle(v11Builder).setBigContentTitle(contentTitle).bigText(contentText).build();
		// FLAG_AUTO_CANCEL is set on the built notification in addition to setAutoCancel on the
		// builder.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}


	/**
	 * Title and text are fixed strings. Tapping opens the tweet writer with the original action,
	 * data, username, extractedData and failedTweetText so the tweet can be retried. No sound,
	 * vibration or lights are set.
	 */
	public static Notification showErrorNotification(Context context, String username, String extractedData, String action, long data, String failedTweetText) {
		int icon = R.drawable.icon_notif;
		CharSequence tickerText = "Couldn't send your Tweet";
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "Couldn't send your Tweet";
		CharSequence contentText = "There was a network error. Tap to retry.";

		NotificationCompat2.Builder v11Builder =
		        new NotificationCompat2.Builder(context)
		        	.setContentTitle(contentTitle)
		        	.setTicker(tickerText)
		        	.setContentText(contentText)
		        	.setSmallIcon(icon)
		        	.setWhen(when).setAutoCancel(true);
	        v11Builder.setContentIntent(Utils.makeTweetWriterPendingIntent(context, action, "", data, username, extractedData, failedTweetText));
	        Notification notification = new NotificationCompat2.BigTextStyle(v11Builder).setBigContentTitle(contentTitle).bigText(contentText).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	public static void showMentionNotification(Context context, int num, String message, long data, String username) {
		int icon = R.drawable.icon_notif;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		Bitmap bp = null;

		// The avatar thumbnail is read from "thumb_" + username. Any failure, such as a missing
		// file, leaves bp null, and the notification is shown without a large icon.
		try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(ImageManager.getFilePath(context) + "/thumb_" + username))) {
			// If the thumbnail cannot be decoded, decodeStream returns null. On Jelly Bean and
			// later, createScaledBitmap then throws and the catch leaves bp null. On earlier
			// versions the null bitmap is used as is.
			Bitmap smallBP = BitmapFactory.decodeStream(buf);
			// On Jelly Bean and later the avatar is scaled to 125 by 125 pixels. Older versions
			// use the decoded size unchanged.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				bp = Bitmap.createScaledBitmap(smallBP, 125, 125, true);
			} else {
				bp = smallBP;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The reply and retweet actions open the tweet writer with the mention text as extracted
		// data. A tap on the body opens the reader with mode 1.
		PendingIntent contentIntent = Utils.makeTweetReaderPendingIntent(context, data, 1);
		PendingIntent replyIntent = Utils.makeTweetWriterPendingIntent(context, "reply", "", data, username, message, null);
		PendingIntent retweetIntent = Utils.makeTweetWriterPendingIntent(context, "retweet", "", data, username, message, null);
		
		NotificationCompat2.Builder v16Builder =
		        new NotificationCompat2.Builder(context)
		        	.setContentTitle("Mentioned by @" + username)
		        	.setTicker(tickerText)
		        	.setContentText(message)
		        	.setLargeIcon(bp)
		        	.setSmallIcon(icon)
		        	.setWhen(when)
		        	.addAction(R.drawable.retweet, "Retweet", retweetIntent)
		        	.addAction(R.drawable.reply, "Reply", replyIntent)
		        	.setContentIntent(contentIntent).setAutoCancel(true);
		// Applies the same silent check, vibration pattern and default-sound fallback as
		// showNotification.
		if(!SettingsActivity.getSilentNotificationsPref(context)) {
			v16Builder.setVibrate(new long[]{120, 120});
			String notificationSound = SettingsActivity.getNotificationSound(context);
			try {
				v16Builder.setSound(Uri.parse(notificationSound));
			}
			catch(Exception e) {
				Log.e("Falcon", "ERROR SETTING NOTIFICATION SOUND WITH URI : " + notificationSound);
				v16Builder.setDefaults(Notification.DEFAULT_SOUND);
			}
		}
		// The LED blinks in the icsblue color, on for 500 ms and off for 5000 ms.
		v16Builder.setLights(context.getResources().getColor(R.color.icsblue), 500, 5000);
		
		Notification notification = new NotificationCompat2.BigTextStyle(v16Builder).setBigContentTitle("Mentioned by @" + username).bigText(message).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Send the notification to the system.
		manager.notify(MENTION_NOTIF_ID, notification );

		return;
	}

	public static void showDMNotification(Context context, int num, String message, long data, String username) {
		int icon = R.drawable.icon_notif;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		Bitmap bp = null;

		// Loads the avatar the same way as showMentionNotification, so any failure again leaves bp
		// null.
		try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(ImageManager.getFilePath(context) + "/thumb_" + username))) {
			Bitmap smallBP = BitmapFactory.decodeStream(buf);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				bp = Bitmap.createScaledBitmap(smallBP, 125, 125, true);
			} else {
				bp = smallBP;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		PendingIntent contentIntent = Utils.makeTweetReaderPendingIntent(context, data, 2);
		// DMs get a single Reply action, which opens the writer with the "dm" action.
		PendingIntent replyIntent = Utils.makeTweetWriterPendingIntent(context, "dm", "", data, username, message, null);
		
		NotificationCompat2.Builder v16Builder =
		        new NotificationCompat2.Builder(context)
		        	.setContentTitle("New DM from @" + username)
		        	.setTicker(tickerText)
		        	.setContentText(message)
		        	.setLargeIcon(bp)
		        	.setSmallIcon(icon)
		        	.setWhen(when)
		        	.addAction(R.drawable.reply, "Reply", replyIntent)
		        	.setContentIntent(contentIntent).setAutoCancel(true);
		if(!SettingsActivity.getSilentNotificationsPref(context)) {
			v16Builder.setVibrate(new long[]{120, 120});
			String notificationSound = SettingsActivity.getNotificationSound(context);
			try {
				v16Builder.setSound(Uri.parse(notificationSound));
			}
			catch(Exception e) {
				Log.e("Falcon", "ERROR SETTING NOTIFICATION SOUND WITH URI : " + notificationSound);
			}
		}
		// DMs blink the LED in falcon_red instead of the mention color, with the same 500 ms on
		// and 5000 ms off timing.
		v16Builder.setLights(context.getResources().getColor(R.color.falcon_red), 500, 5000);
		Notification notification = new NotificationCompat2.BigTextStyle(v16Builder).setBigContentTitle("New DM from @" + username).bigText(message).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Send the notification to the system.
		manager.notify(DM_NOTIF_ID, notification );

		return;
	}
}
