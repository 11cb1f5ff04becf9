package com.jv.falcon.pro.widgets.providers;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.widgets.services.ScrollableWidgetService;

import unnamed.ScrollWidgetObserver;
import unnamed.WidgetHelper;

@SuppressLint("NewApi")
public class NewScrollWidgetProvider extends AppWidgetProvider {
	private static ScrollWidgetObserver observer;
	private static HandlerThread workerThread;
	private static Handler workerHandler;

	public NewScrollWidgetProvider() {
		// One worker thread serves every instance: a broadcast constructs a new provider each time.
		if (workerThread == null) {
			workerThread = new HandlerThread(
					"WeatherWidgetProvider-worker");
			workerThread.start();
			workerHandler = new Handler(workerThread.getLooper());
		}
	}

	@Override
	public void onEnabled(final Context context) {

		ContentResolver r = context.getContentResolver();
		if (observer == null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context,
					NewScrollWidgetProvider.class);
			observer = new ScrollWidgetObserver(mgr, cn, workerHandler);
			r.registerContentObserver(TweetProvider.CONTENT_URI_ALL, true, observer);
		}

	}

	@Override
	public void onDisabled(Context context) {
		// The last instance is gone: stop watching the tweets; onEnabled registers again.
		if (observer != null) {
			context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(intent.getAction(), "com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL")) {

			SharedPreferences p = context.getSharedPreferences(
					"prefs", Context.MODE_PRIVATE);
			Integer widgetType = Integer.valueOf(SettingsActivity
					.getScrollWidgetType(context));
			final String type = (widgetType == 0 ? "icsTypeList"
					: "icsTypeGrid"), action = ((p.getBoolean(
					"mentionView", false) == true) ? "seementionsaction"
					: "updateaction");

			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
				appWidgetId = WidgetHelper.findAppWidgetId(context);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Intent serviceIntent = new Intent(context.getApplicationContext(),
						ScrollableWidgetService.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

				serviceIntent.putExtra("com.jv.falcon.pro.type", type);

				serviceIntent.setAction(action);
				context.startService(serviceIntent);
			} else {
				return;
			}

		}

		super.onReceive(context, intent);

	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		SharedPreferences p = context.getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);
		Integer widgetType = Integer.valueOf(SettingsActivity.getScrollWidgetType(context));
		final String type = (widgetType == 0 ? "icsTypeList" : "icsTypeGrid"), action = ((p
				.getBoolean("mentionView", false) == true) ? "seementionsaction"
				: "updateaction");

		Intent serviceIntent = new Intent(context, ScrollableWidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		serviceIntent.putExtra("com.jv.falcon.pro.type", type);

		serviceIntent.setAction(action);
		context.startService(serviceIntent);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		if (appWidgetIds == null)
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							NewScrollWidgetProvider.class));
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			Intent serviceIntent = new Intent(context.getApplicationContext(),
					ScrollableWidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			serviceIntent.putExtra("com.jv.falcon.pro.type", Integer.valueOf(SettingsActivity.getScrollWidgetType(context)) == 0 ? "icsTypeList" : "icsTypeGrid");
			serviceIntent.setAction("updateaction");
			context.startService(serviceIntent);

		}

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		context.revokeUriPermission(TweetProvider.CONTENT_URI_ALL, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		super.onDeleted(context, appWidgetIds);
	}
}
