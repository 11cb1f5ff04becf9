package com.jv.falcon.pro.widgets.providers;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;

import unnamed.PrefKeys;
import unnamed.WidgetHelper;

@SuppressLint("NewApi")
public class QuickActionsWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(final Context context) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (TextUtils.equals(intent.getAction(), "com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL")) {
			updateWidget(context, AppWidgetManager.getInstance(context));
		}

		super.onReceive(context, intent);

	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		int widgetWidth = newOptions.getInt(
				AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
		int maxWidth = newOptions.getInt(
				AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
		int widgetHeight = newOptions.getInt(
				AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
		int maxHeight = newOptions.getInt(
				AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_quickactions_large);

		if (maxWidth > 320) {
			updateViews.setViewVisibility(R.id.mentionsButtonLayout,
					View.VISIBLE);
			updateViews.setViewVisibility(R.id.countTweetLayout, View.VISIBLE);
		} else if (maxWidth > 250) {
			updateViews.setViewVisibility(R.id.mentionsButtonLayout,
					View.VISIBLE);
			updateViews.setViewVisibility(R.id.countTweetLayout, View.GONE);

		} else if (maxWidth > 150) {
			updateViews.setViewVisibility(R.id.mentionsButtonLayout, View.GONE);
			updateViews.setViewVisibility(R.id.countTweetLayout, View.GONE);

		} else if (maxWidth > 70) {
			updateViews.setViewVisibility(R.id.mentionsButtonLayout, View.GONE);
			updateViews.setViewVisibility(R.id.countTweetLayout, View.GONE);

		}
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, updateViews);

		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		updateWidget(context, appWidgetManager);
	}

	private void updateWidget(Context context,
			AppWidgetManager appWidgetManager) {
		SharedPreferences p = context.getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);
		String u = p.getString(PrefKeys.USER_ID, "");
		
		if (p.getInt(PrefKeys.USER_INDEX, 0) <= 0) {
			u = "";
		}
		Integer bgIndex = Integer.valueOf(SettingsActivity.getWidgetBackground(context));

		int count = p.getInt("tweet_count" + u, 0);

		int mentionsCount = p.getInt("mentions_count" + u, 0);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_quickactions_large);

		switch (bgIndex) {
		case 0:
			updateViews.setInt(R.id.widgetLayout, "setBackgroundResource", 0);
			break;
		case 1:
			updateViews.setInt(R.id.widgetLayout, "setBackgroundResource",
					R.drawable.widget_quickactions_bg_translucent);
			break;
		case 2:
			updateViews.setInt(R.id.widgetLayout, "setBackgroundResource",
					R.drawable.widget_scroll_bg_item_dark);
			break;

		default:
			break;
		}

		updateViews.setTextViewText(R.id.countText, count + "");
		updateViews.setTextViewText(R.id.mentionsCount, mentionsCount + "");
		updateViews.setOnClickPendingIntent(R.id.countTweetLayout,
				WidgetHelper.timelinePendingIntent(context, 0));
		updateViews.setOnClickPendingIntent(R.id.appIcon,
				WidgetHelper.timelinePendingIntent(context, 0));

		updateViews.setOnClickPendingIntent(R.id.mentionsButtonLayout,
				WidgetHelper.timelinePendingIntent(context, 1));
		updateViews.setOnClickPendingIntent(R.id.composeButton, WidgetHelper
				.buildComposePendingIntent(context, "", 99, "", 0l, "", ""));

		appWidgetManager.updateAppWidget(new ComponentName(context,
				QuickActionsWidgetProvider.class), updateViews);
	}

}
