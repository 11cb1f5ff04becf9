/*
 * Handles widget button actions on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the widget id, type and action from each intent, falls back to
 * WidgetHelper's id lookup, loads the "prefs" store and branches on the action string. Refreshes
 * go to RefreshIntentService. View switches and count resets redraw the header through
 * updateWidget and may start fetch threads. The jump action scrolls the collection. The fields
 * appWidgetId, type, prefs, notificationManager and views are set in onHandleIntent and read by
 * the helper methods, so those helpers depend on it having run first.
 */
package com.jv.falcon.pro.widgets.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.LoginActivity;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.service.RefreshIntentService;
import com.jv.falcon.pro.utils.Notifs;
import com.jv.falcon.pro.utils.Utils;
import com.jv.falcon.pro.widgets.providers.NewScrollWidgetProvider;

import unnamed.MentionsFetchThread;
import unnamed.PrefKeys;
import unnamed.ResetCountThread;
import unnamed.TweetUpdateThread;
import unnamed.WidgetHelper;

@SuppressLint("NewApi")
public class ScrollableWidgetService extends IntentService {

	/**
	 * Created while the service is constructed on the main thread, so it posts to the main looper;
	 * onHandleIntent uses it to show a toast from the worker thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Last built views, set by buildRemoteViews and updateWidget; jumpToLastUnread reuses them, so
	 * they carry over between intents handled by the same service instance.
	 */
	private RemoteViews views;
	public NotificationManager notificationManager;
	public Notification notification;
	public Context context = this;
	public String action = "";
	/**
	 * Overwritten at the start of each onHandleIntent call; if it is still INVALID_APPWIDGET_ID
	 * after the fallback lookup, the intent is dropped.
	 */
	public int appWidgetId = 0;
	public String type = "";
	/**
	 * Loaded in onHandleIntent only after a valid widget id is found; resetCounts, the dropdown
	 * methods and jumpToLastUnread dereference it, so they must run after that point.
	 */
	private SharedPreferences prefs;


	public final int mode = 1;
	public int cachedState = -1;
	

	public ScrollableWidgetService(String name) {
		super(name);
	}

	/**
	 * The platform creates the service through this no-argument constructor; the name labels the
	 * worker thread.
	 */
	public ScrollableWidgetService() {
		super("ScrollableWidgetService");
	}
	
	/**
	 * START_REDELIVER_INTENT: if the process is killed, the service restarts and the last
	 * intent is delivered again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The superclass call is kept because it queues the intent for onHandleIntent; only the
		// returned mode is replaced.
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;
	}
	
	//Service entry point 
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Assigned before any branch because resetCounts and showNotification use this field later
		// in the same call.
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);  
		// Clears id 1, the notification showNotification posts for a manual refresh, whenever this
		// service handles an intent.
		notificationManager.cancel(1);
		
		appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); //Fetch the widget ID details
		
		type = intent.getStringExtra("com.jv.falcon.pro.type");  //Fetch the type of widget (list/grid)
		action = intent.getAction();

		//The update and mentions fetch threads start only when set
		boolean hasNetworkAccess = SettingsActivity.hasAccess(getApplicationContext())
				&& Utils.isConnectedOnWifi(getApplicationContext());
		
		//If we have no widgetID, look it up again
		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Fallback when the intent carries no id; if the lookup also fails, the next check
			// returns before prefs is loaded or any widget is touched.
			appWidgetId = WidgetHelper.findAppWidgetId(context);
		}
		
		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return;
			
		this.prefs = context.getApplicationContext()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		//Refresh requests, manual or automatic
		if ("refreshaction".equals(action) 
				|| "refreshautoaction".equals(action) 
				|| "refreshautoactionaftertweet".equals(action)) {
			
			// For example, "refreshautoaction" with the restriction on needs Wi-Fi, while
			// "refreshaction" under the same setting accepts any connection.
			boolean restrictAutoRefresh = SettingsActivity.isAutoRefreshRestricted(context);
			boolean online;
			// Manual and after-tweet refreshes use isConnectedToInternet; automatic ones switch
			// to isConnectedOnWifi when auto-refresh is restricted.
			if ("refreshaction".equals(action) || "refreshautoactionaftertweet".equals(action))
				online = Utils.isConnectedToInternet(context);
			else
				if (restrictAutoRefresh) {
					online = Utils.isConnectedOnWifi(context);
				} else {
					online = Utils.isConnectedToInternet(context);
				}

			// All three actions start the same forced refresh, but only the manual one shows a
			// notification; offline automatic refreshes end without feedback.
			if (online) {
				if ("refreshaction".equals(action)) {
					showNotification();
				}

				Intent refreshIntent = new Intent(ScrollableWidgetService.this,
						RefreshIntentService.class);
				refreshIntent.putExtra("com.jv.falcon.pro.forceRefresh", true);
				
				startService(refreshIntent);
			} else if ("refreshaction".equals(action)) {
				//Toasts must be shown from the main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		//Switch back to the timeline, or show the login widget if not logged in
		else if ("updateaction".equals(action)) {
			// Both token parts are required; if either is missing, the widget is switched to the
			// login layout instead of the timeline.
			String token = prefs.getString("twitter_access_token", null);
			String tokenSecret = prefs.getString("twitter_access_token_secret", null);
			// mentionView is committed before the redraw so that later dropdown, reset and jump
			// actions read timeline mode.
			SharedPreferences.Editor d = prefs.edit();
			d.putBoolean("mentionView", false);
			d.commit();

			if (token != null && tokenSecret != null) {
				// Reattaches the collection adapter in timeline mode; the update thread starts
				// only when access and Wi-Fi are both available.
				updateWidget(appWidgetId, false, intent, true, false, false);
				if(hasNetworkAccess)
					new TweetUpdateThread(this).start();
			} else {
				showLoginWidget(appWidgetId);
			}
		}
		
		//When Mentions button is clicked
		else if ("seementionsaction".equals(action)) {
			// Stores mentions mode so later redraws that read mentionView keep the mentions button
			// state.
			SharedPreferences.Editor d = prefs.edit();
			d.putBoolean("mentionView", true);
			d.commit();

			updateWidget(appWidgetId, true,
					intent, true, false, false);
			if(hasNetworkAccess)
				new MentionsFetchThread(this).start();
		}
		
		//When tweet count is clicked
		else if ("resetcountaction".equals(action)) {
			// shouldScroll is committed before the counts are zeroed and the update broadcasts go
			// out.
			prefs.edit().putBoolean("shouldScroll", true).commit();
			resetCounts();
			DataLoader.sendUpdateBroadcasts(this);
			Intent widgetIdIntent = new Intent();
			widgetIdIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			boolean mentionMode = prefs.getBoolean("mentionView", false);
			// Redraws in the stored mode after the reset, so the count text is empty and the
			// mentions badge is hidden; ResetCountThread then runs on its own thread.
			updateWidget(appWidgetId, mentionMode, widgetIdIntent, true, false, false);
			new ResetCountThread(this).start();
		}
		
		//When the dropdown is clicked
		else if("opendropdown".equals(action)) {
			openDropdown();
		}
		
		//When the dropdown is closed
		else if("closedropdown".equals(action)) {
			closeDropdown();
		}
		else if("jumptolastunreadforced".equals(action)) {
			jumpToLastUnread();
		}
	}

	/**
	 * Replaces only the given widget with the login layout, whose button opens LoginActivity with
	 * the widget id and type; updateWidget instead pushes to every instance of the provider.
	 */
	public void showLoginWidget(int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.login_widget);
		Intent intentMainActivity = new Intent(context, LoginActivity.class);
		intentMainActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				appWidgetId);
		intentMainActivity.putExtra("com.jv.falcon.pro.type", type);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intentMainActivity, 0);
		remoteViews.setOnClickPendingIntent(R.id.loginWidgetbutton,
				pendingIntent);
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
				remoteViews);

	}

	/**
	 * Counts are stored per user: with USER_INDEX > 0 and user id "42" the keys are
	 * "tweet_count42" and "mentions_count42", otherwise "tweet_count" and "mentions_count".
	 */
	public void resetCounts() {
		String value = prefs.getString(PrefKeys.USER_ID, "");
		int userIndex = prefs.getInt(PrefKeys.USER_INDEX, 0);
		value = (userIndex > 0 ? value : "");
		
		// Both counters are zeroed in one commit, so a redraw that follows reads zero for both
		// badges.
		SharedPreferences.Editor d = prefs.edit();
		d.putInt("tweet_count" + value, 0);
		d.putInt("mentions_count" + value, 0);
		d.commit();
		// Also clears the mention notification.
		notificationManager.cancel(Notifs.MENTION_NOTIF_ID);
	}

	/**
	 * Picks the layout as updateWidget does: grid_scrollable_core only for "icsTypeGrid",
	 * new_scrollable_core for "icsTypeList", any other value or null. The views carry no buttons,
	 * colours or adapter.
	 */
	public void buildRemoteViews() {
		int layout = R.layout.new_scrollable_core;
		if("icsTypeList".equals(type))
			layout =  R.layout.new_scrollable_core;
		else
			if("icsTypeGrid".equals(type))
				layout = R.layout.grid_scrollable_core;
		
		views = new RemoteViews(context.getPackageName(),
				layout);
	}

	/**
	 * Redraws the header in the stored mode with shouldSetAdapter false, so the remote adapter is
	 * not reattached and the list data is not reloaded.
	 */
	public void openDropdown() {
		Intent widgetIdIntent = new Intent();
		widgetIdIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		boolean mentionMode = prefs.getBoolean("mentionView", false);
		updateWidget(appWidgetId, mentionMode, widgetIdIntent, false, false, true);
	}
	
	/**
	 * Same redraw as openDropdown but with the adapter reattached and the list data reloaded.
	 */
	public void closeDropdown() {
		Intent widgetIdIntent = new Intent();
		widgetIdIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		boolean mentionMode = prefs.getBoolean("mentionView", false);
		updateWidget(appWidgetId, mentionMode, widgetIdIntent, true, false, false);
	}

	//Rebuilds the widget views and pushes them to all widgets of this provider
	@SuppressLint("NewApi")
	public void updateWidget(int appWidgetId, boolean mentionMode, Intent intent, boolean shouldSetAdapter, boolean shouldRebuild, boolean shouldShowDropdown) {
		// Every call starts from fresh RemoteViews, so nothing set by an earlier call carries over
		// to the pushed views.
		int layout = R.layout.new_scrollable_core;
		if("icsTypeList".equals(type))
			layout = R.layout.new_scrollable_core;
		else
			if("icsTypeGrid".equals(type))
				layout = R.layout.grid_scrollable_core;
		views = new RemoteViews(context.getPackageName(),
				layout);
		
		// The stored theme string is parsed with Integer.valueOf, which throws
		// NumberFormatException for a non-numeric value.
		int theme = Integer.valueOf(SettingsActivity.getWidgetTheme(context));
		Integer.valueOf(SettingsActivity.getWidgetStyle(context)).intValue();
		int textSize = SettingsActivity.getTextSize(context);
		
		// Theme 0 clears the header background, 1 and 2 choose translucent drawables, and any
		// other value keeps the layout's own background.
		switch (theme) {  //The theme of widget
		case 0:
			views.setInt(R.id.header,
					"setBackgroundResource", 0);
			break;
			
		case 1:
			views.setInt(R.id.header,
					"setBackgroundResource", R.drawable.widget_quickactions_bg_translucent);
			break;
		case 2:
			views.setInt(R.id.header,
					"setBackgroundResource", R.drawable.widget_header_transluscent);
			break;
		default:
			break;
		}
		views.setInt(R.id.weather_list, "setBackgroundResource", 0);
		views.setInt(R.id.headerSeparator,"setBackgroundColor", SettingsActivity.getSeparatorColor(context));
		views.setImageViewResource(R.id.appIcon, R.drawable.icon_small);
		views.setImageViewResource(R.id.refreshImage, R.drawable.refresh);
		views.setImageViewResource(R.id.configImage, R.drawable.ic_action_overflow);
		views.setImageViewResource(R.id.settingsListImage, R.drawable.settings);
		views.setImageViewResource(R.id.favoriteListImage, R.drawable.star_full);
		views.setImageViewResource(R.id.searchListImage, R.drawable.search);
		views.setImageViewResource(R.id.dmListImage, R.drawable.dmsg);
		views.setImageViewResource(R.id.listListImage, R.drawable.tweets);
		views.setImageViewResource(R.id.trendsListImage, R.drawable.trends);
		views.setTextColor(R.id.countText, context.getResources().getColor(R.color.white_transp));
		views.setTextColor(R.id.settingsText, context.getResources().getColor(R.color.holo_white));
		views.setTextColor(R.id.favoriteListText, context.getResources().getColor(R.color.holo_white));
		views.setTextColor(R.id.searchListText, context.getResources().getColor(R.color.holo_white));
		views.setTextColor(R.id.dmListText, context.getResources().getColor(R.color.holo_white));
		views.setTextColor(R.id.listListText, context.getResources().getColor(R.color.white));
		views.setTextColor(R.id.trendsListText, context.getResources().getColor(R.color.white));

		//In mentions mode the button shows a menu icon and switches back to the timeline,
		//otherwise it switches to the mentions
		if (mentionMode) {
			views.setImageViewResource(R.id.mentionsImage, R.drawable.menu);
			views.setOnClickPendingIntent(R.id.mentionsButtonLayout,
					WidgetHelper.buildPendingIntent(context,
							"updateaction", appWidgetId, type));
		} else {
			views.setImageViewResource(R.id.mentionsImage, R.drawable.mentions);
			views.setOnClickPendingIntent(R.id.mentionsButtonLayout,
					WidgetHelper.buildPendingIntent(context,
							"seementionsaction", appWidgetId, type));
		}

		// The refresh button sends "refreshaction", the manual path that shows a notification, or
		// a toast when offline.
		views.setOnClickPendingIntent(R.id.refreshButton,
				WidgetHelper.buildPendingIntent(context,
						"refreshaction", appWidgetId, type));
		views.setOnClickPendingIntent(R.id.composeButton,
				WidgetHelper.buildComposePendingIntent(context, "", appWidgetId, type, 0L, "", ""));

		String username = prefs.getString("user_name", "");
		// With no stored user name, the header shows only " @".
		views.setTextViewText(R.id.userName, " @" + username);
		
		// Themes 2 and above take the user-name colour from settings; themes 0 and 1 use icsblue.
		if(theme > 1) {
			views.setTextColor(R.id.userName, SettingsActivity.getUserNameColor(context));
		}
		else {
			views.setTextColor(R.id.userName, context.getResources().getColor(
				R.color.icsblue));
		}
		
		views.setFloat(R.id.userName, "setTextSize", textSize);
		views.setFloat(R.id.dmListText, "setTextSize", textSize);
		views.setFloat(R.id.listListText, "setTextSize", textSize);
		views.setFloat(R.id.searchListText, "setTextSize", textSize);
		views.setFloat(R.id.searchListText, "setTextSize", textSize);
		views.setFloat(R.id.favoriteListText, "setTextSize", textSize);
		views.setFloat(R.id.settingsText, "setTextSize", textSize);
		views.setFloat(R.id.trendsListText, "setTextSize", textSize);

		SharedPreferences appPrefs = context.getApplicationContext()
				.getSharedPreferences("prefs",
						Context.MODE_PRIVATE);
		String value = appPrefs.getString(PrefKeys.USER_ID, "");
		int userIndex = appPrefs.getInt(PrefKeys.USER_INDEX, 0);
		// Same key suffix rule as resetCounts, so the badges read the counters that it zeroes.
		value = (userIndex > 0 ? value : "");
		int count = appPrefs.getInt("tweet_count" + value, 0);
		// A zero count shows empty text rather than "0"; for example, 5 unread tweets shows "5".
		views.setTextViewText(R.id.countText, ((count == 0) ? "" : String.valueOf(count)));

		count = appPrefs.getInt("mentions_count" + value, 0);
		// At zero the mentions badge is hidden rather than shown empty.
		if(count == 0) {
			views.setViewVisibility(R.id.mentionsCount, View.GONE);
			views.setTextViewText(R.id.mentionsCount, "");
		}
		else {
			views.setViewVisibility(R.id.mentionsCount, View.VISIBLE);
			views.setTextViewText(R.id.mentionsCount, String.valueOf(count));
		}

		// Tapping the count sends "resetcountaction", and tapping the jump area sends
		// "jumptolastunreadforced", both handled in onHandleIntent.
		views.setOnClickPendingIntent(R.id.countTextLayout,
				WidgetHelper.buildPendingIntent(context,
						"resetcountaction", appWidgetId, type));

		views.setOnClickPendingIntent(R.id.jumpLayout,
				WidgetHelper.buildPendingIntent(context,
						"jumptolastunreadforced", appWidgetId, type));

		// Opening the app from the icon asks TweetListActivity to jump to the last unread tweet.
		Intent appIconIntent = new Intent(context, TweetListActivity.class);
		appIconIntent.putExtra("com.jv.falcon.pro.jumpLastUnread", true);
		if (appIconIntent != null) {
			PendingIntent pending = PendingIntent.getActivity(context, 0,
					appIconIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.appIconLayout, pending);

		}

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName thisWidget = new ComponentName(context,
				NewScrollWidgetProvider.class);

		// The collection adapter is attached only when requested and the type is list or grid; for
		// other types only the header is updated.
		if (shouldSetAdapter && ("icsTypeList".equals(type) || "icsTypeGrid".equals(type))) {
			Intent iService = new Intent(context, NewScrollWidgetService.class);

			iService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			// Encoding the intent into its own data URI makes intents for different widget ids
			// unequal under Intent.filterEquals, which ignores extras, so the adapter intents of
			// different widgets are not treated as the same.
			iService.setData(Uri.parse(iService.toUri(Intent.URI_INTENT_SCHEME)));

			views.setRemoteAdapter(appWidgetId, R.id.weather_list, iService);

			Intent templateIntent = new Intent(context, TweetDetailActivity.class);
			templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
			templateIntent
			.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));

			PendingIntent clickPI = PendingIntent.getActivity(context, 0, templateIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Clicks on collection items launch TweetDetailActivity through this template,
			// combined with any fill-in intent an item sets.
			views.setPendingIntentTemplate(R.id.weather_list, clickPI);
			// Reloads the collection data of every instance of the provider, not only appWidgetId.
			appWidgetManager.notifyAppWidgetViewDataChanged(
					appWidgetManager.getAppWidgetIds(thisWidget),
					R.id.weather_list);
		}
		// Pushes these views to all instances of NewScrollWidgetProvider; the appWidgetId
		// parameter only goes into the pending intents and the adapter.
		appWidgetManager.updateAppWidget(thisWidget, views);
		
	}

	
	/**
	 * Scrolls the list to the stored unread count: tweets normally, mentions when mentionView is
	 * set. For example, a tweet_count of 12 scrolls to position 12. With no views yet in this
	 * instance, it builds bare views and calls itself again, and that second call takes the first
	 * branch because buildRemoteViews leaves views non-null.
	 */
	public void jumpToLastUnread() {
		boolean mentionMode = prefs.getBoolean("mentionView", false);
		if(views != null) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
		
			String value = prefs.getString(PrefKeys.USER_ID, "");
			int userIndex = prefs.getInt(PrefKeys.USER_INDEX, 0);
			value = (userIndex > 0 ? value : "");
			int count = prefs.getInt("tweet_count" + value, 0);
			if(mentionMode) {
				count = prefs.getInt("mentions_count" + value, 0);
			}
			
			views.setScrollPosition(R.id.weather_list, count);
			// A partial update sends only the scroll position, so the rest of each widget keeps
			// what was last pushed.
			appWidgetManager.partiallyUpdateAppWidget(
					appWidgetManager.getAppWidgetIds(new ComponentName(context,
							NewScrollWidgetProvider.class)), views);
		}
		else {
			this.buildRemoteViews();
			this.jumpToLastUnread();
		}
	
	}
		


	@Override
	public IBinder onBind(Intent intent) {
		
		// Binding is not supported; work arrives only through started intents.
		return null;
	}


	public void showNotification() {
		notification = Notifs.showNotification(context,
				getString(R.string.notifTitle), getString(R.string.notifDesc),
				"", 0L);
		// Posts with id 1, which onHandleIntent cancels on the next intent this service handles.
		notificationManager.notify(1, notification);
	}

}
