/*
 * Shows the preference screen and offers static getters, each reading one key with a fixed
 * default, so callers never handle the keys themselves. Two click handlers pass work to other
 * screens. Muted keywords are read from the separate "prefs" store and split for IntentUtils's
 * dialog. Logout goes through TutorialActivity. Several getters only forward to another getter, so
 * one stored setting drives both behaviours.
 */
package com.jv.falcon.pro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.utils.IntentUtils;

/**
 * The settings screen (res/xml/preferences.xml, stored in the default preferences) and the static
 * getters every other part reads them through. List settings are stored as numeric strings.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// findPreference returns null for a key missing from preferences.xml, so these keys must
		// match the XML or onCreate throws.
		findPreference("manage_mutes").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
				// Muted keywords live in the "prefs" file, not in the default preferences that
				// every getter here reads.
				String muted = prefs.getString("muted_keywords", "");
				IntentUtils.createManageMuteDialog(SettingsActivity.this, prefs,
						muted.length() == 0 ? new String[0] : muted.split("%%"));
				return true;
			}
		});
		findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Logout is not done here; TutorialActivity handles it under the ShowLogout
				// action.
				startActivity(new Intent(SettingsActivity.this, TutorialActivity.class).setAction("ShowLogout"));
				return true;
			}
		});
	}

	/**
	 * Every getter reads the default preferences, where the preference screen stores its values.
	 */
	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static int getWidgetTextSize(Context ctx) {
		// List preferences store strings, so the size is parsed; a stored value that is not a
		// whole number makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(prefs(ctx).getString("text_size", "14"));
	}

	/** The widget reads the same text size as the app. */
	public static int getTextSize(Context ctx) {
		return getWidgetTextSize(ctx);
	}

	public static boolean getAbsoluteDateFormatPref(Context ctx) {
		return prefs(ctx).getBoolean("absolute_date", false);
	}

	public static boolean getShowInlinePreviewsPref(Context ctx) {
		return prefs(ctx).getBoolean("inline_previews", true);
	}

	public static boolean getInvertActionsPref(Context ctx) {
		return prefs(ctx).getBoolean("invert_actions", false);
	}

	public static boolean getTimelineNotificationsPref(Context ctx) {
		return prefs(ctx).getBoolean("timeline_notifications", true);
	}

	public static boolean getExtraNotifiactionEnabledPref(Context ctx) {
		return prefs(ctx).getBoolean("extra_notifications", true);
	}

	public static boolean getSilentNotificationsPref(Context ctx) {
		return prefs(ctx).getBoolean("silent_notifications", false);
	}

	public static String getNotificationSound(Context ctx) {
		// The default is the system default notification URI turned into a string, so a value is
		// returned even before the user picks a sound.
		return prefs(ctx).getString("notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public static boolean getRefreshOnWifiOnlyPref(Context ctx) {
		return prefs(ctx).getBoolean("refresh_wifi_only", false);
	}

	/** The widgets' automatic refresh follows the same Wi-Fi-only setting. */
	public static boolean isAutoRefreshRestricted(Context ctx) {
		return getRefreshOnWifiOnlyPref(ctx);
	}

	public static boolean hasAccess(Context ctx) {
		return prefs(ctx).getBoolean("widget_access", true);
	}

	public static boolean getRefreshAfterTweetPref(Context ctx) {
		return prefs(ctx).getBoolean("refresh_after_tweet", true);
	}

	public static boolean getShowContentModePref(Context ctx) {
		return prefs(ctx).getBoolean("content_wifi_only", false);
	}

	public static boolean getEnableInternalBrowserPrefPref(Context ctx) {
		return prefs(ctx).getBoolean("internal_browser", true);
	}

	public static boolean getFasterBrowserPref(Context ctx) {
		return prefs(ctx).getBoolean("faster_browser", true);
	}

	public static boolean getBrowserModePref(Context ctx) {
		return prefs(ctx).getBoolean("mobile_browser", false);
	}

	public static boolean getFullBrowserOnWifiPref(Context ctx) {
		return prefs(ctx).getBoolean("full_browser_wifi", true);
	}

	public static String getWidgetLayout(Context ctx) {
		// List values come back as the stored numeric strings, unparsed; "0" is the default here
		// and for the theme, style and background theme.
		return prefs(ctx).getString("widget_layout", "0");
	}

	/** The scroll widget's list or grid type is the widget layout setting. */
	public static String getScrollWidgetType(Context ctx) {
		return getWidgetLayout(ctx);
	}

	public static String getWidgetTheme(Context ctx) {
		return prefs(ctx).getString("widget_theme", "0");
	}

	public static String getWidgetStyle(Context ctx) {
		return prefs(ctx).getString("widget_style", "0");
	}

	public static String getWidgetBackground(Context ctx) {
		// Unlike the other widget lists, the background defaults to "1".
		return prefs(ctx).getString("widget_background", "1");
	}

	public static String getWidgetBgTheme(Context ctx) {
		return prefs(ctx).getString("widget_bg_theme", "0");
	}

	public static int getSeparatorColor(Context ctx) {
		// Color.parseColor takes #RRGGBB or #AARRGGBB; a stored value it cannot parse throws
		// IllegalArgumentException.
		return Color.parseColor(prefs(ctx).getString("separator_color", "#ff33b5e5"));
	}

	public static int getUserNameColor(Context ctx) {
		return Color.parseColor(prefs(ctx).getString("user_name_color", "#ff33b5e5"));
	}
}
