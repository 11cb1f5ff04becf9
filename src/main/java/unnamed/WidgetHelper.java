/*
 * Static builders for the PendingIntents behind widget buttons, plus a lookup of the first
 * NewScrollWidgetProvider instance. All builders use FLAG_UPDATE_CURRENT, so a call matching an
 * earlier PendingIntent replaces that one's extras. The request code and the action are what keep
 * different widgets and buttons apart.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetWriter;
import com.jv.falcon.pro.widgets.providers.NewScrollWidgetProvider;
import com.jv.falcon.pro.widgets.services.ScrollableWidgetService;

/**
 * PendingIntents of the widgets' buttons.
 */
public class WidgetHelper {

	/** The first scroll widget placed, or 0 (INVALID_APPWIDGET_ID) when there is none. */
	public static int findAppWidgetId(Context ctx) {
		int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
				new ComponentName(ctx, NewScrollWidgetProvider.class));
		// Only the first id is returned, so with several scroll widgets placed the others are
		// never chosen here.
		return (ids != null && ids.length > 0) ? ids[0] : AppWidgetManager.INVALID_APPWIDGET_ID;
	}

	/** Sends action to ScrollableWidgetService; intents with other actions never share extras. */
	public static PendingIntent buildPendingIntent(Context ctx, String action, int appWidgetId, String type) {
		Intent i = new Intent(ctx, ScrollableWidgetService.class);
		i.setAction(action);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		i.putExtra("com.jv.falcon.pro.type", type);
		// The widget id as request code gives each widget its own PendingIntent.
		// FLAG_UPDATE_CURRENT therefore only rewrites extras for the same widget and action.
		return PendingIntent.getService(ctx, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens the tweet writer with the extras it reads, the widget id and type among them; an empty
	 * action is none, a new tweet that restores the draft.
	 */
	public static PendingIntent buildComposePendingIntent(Context ctx, String action, int appWidgetId, String type,
			long tweetId, String username, String text) {
		Intent i = new Intent(ctx, TweetWriter.class);
		// A null action leaves the intent without one, which is how TweetWriter is told to restore
		// the draft.
		i.setAction("".equals(action) ? null : action);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		i.putExtra("com.jv.falcon.pro.type", type);
		i.putExtra("com.jv.falcon.pro.tweetid", tweetId);
		i.putExtra("com.jv.falcon.pro.username", username);
		i.putExtra("com.jv.falcon.pro.status", text);
		// For one widget, compose intents match as PendingIntents whenever their actions match,
		// since extras don't count in that comparison. FLAG_UPDATE_CURRENT then leaves the match
		// holding the extras of the latest call.
		return PendingIntent.getActivity(ctx, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens TweetListActivity on a list: 0 timeline, 1 mentions (the filterMode extra). Request
	 * code 0 is the scroll widget's icon, whose extras differ.
	 */
	public static PendingIntent timelinePendingIntent(Context ctx, int mode) {
		Intent i = new Intent(ctx, TweetListActivity.class);
		i.putExtra("com.jv.falcon.pro.filterMode", mode);
		// mode + 1 keeps request codes off 0 for any mode of 0 or more: timeline gets 1, mentions
		// 2. A mode of 100 would get 101.
		return PendingIntent.getActivity(ctx, mode + 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
