/*
 * Stand-in for Jake Wharton's NotificationCompat2 (com.jakewharton.notificationcompat2), which Maven
 * Central does not serve. Written from the app's calls (Notifs): Builder and BigTextStyle hand
 * everything on to android.app.Notification.Builder and Notification.BigTextStyle.
 */
package com.jakewharton.notificationcompat2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat2 {

	public static class Builder {
		final Notification.Builder mBuilder;

		public Builder(Context context) {
			// Each call goes straight to the platform Notification.Builder, which needs API 11;
			// the library's own builder also ran on older Android versions.
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			mBuilder.addAction(icon, title, intent);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			mBuilder.setVibrate(pattern);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setLights(int argb, int onMs, int offMs) {
			mBuilder.setLights(argb, onMs, offMs);
			return this;
		}
	}

	public static class BigTextStyle {
		private final Notification.BigTextStyle mStyle;

		public BigTextStyle(Builder builder) {
			mStyle = new Notification.BigTextStyle(builder.mBuilder);
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public BigTextStyle bigText(CharSequence text) {
			mStyle.bigText(text);
			return this;
		}

		public Notification build() {
			return mStyle.build();
		}
	}
}
