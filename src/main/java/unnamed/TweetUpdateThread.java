/*
 * Runs DataLoader.refreshAll on its own thread. Only when the result is zero or more does it
 * redraw the service's widget. The redraw uses a fresh intent holding just the widget id, and
 * mentionMode is passed straight to updateWidget. Public callers get timeline mode; the
 * package-private constructor lets MentionsFetchThread set true.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.widgets.services.ScrollableWidgetService;

/**
 * Started after "updateaction": fetches new tweets and redraws the widget in timeline mode. It
 * redraws through updateWidget itself: starting RefreshIntentService or sending
 * CUSTOM_UPDATE_NORMAL would send "updateaction" again and start another fetch.
 */
public class TweetUpdateThread extends Thread {
	private ScrollableWidgetService service;
	private boolean mentionMode;

	public TweetUpdateThread(ScrollableWidgetService service) {
		this(service, false);
	}

	TweetUpdateThread(ScrollableWidgetService service, boolean mentionMode) {
		this.service = service;
		this.mentionMode = mentionMode;
	}

	@Override
	public void run() {
		// A negative result from refreshAll skips the redraw entirely, so the widget keeps showing
		// what it had.
		if (DataLoader.refreshAll(service.context) >= 0) {
			// The intent is built fresh rather than reused, so updateWidget sees no extras other
			// than the widget id.
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, service.appWidgetId);
			service.updateWidget(service.appWidgetId, mentionMode, intent, true, false, false);
		}
	}
}
