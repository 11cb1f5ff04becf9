package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.widgets.services.ScrollableWidgetService;

/**
 * Started after "seementionsaction": fetches new mentions (refreshAll fetches them with the
 * timeline) and redraws the widget in mentions mode, without RefreshIntentService or
 * CUSTOM_UPDATE_NORMAL, which would start another fetch.
 */
public class MentionsFetchThread extends Thread {
	private ScrollableWidgetService service;

	public MentionsFetchThread(ScrollableWidgetService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (DataLoader.refreshAll(service.context) >= 0) {
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, service.appWidgetId);
			service.updateWidget(service.appWidgetId, true, intent, true, false, false);
		}
	}
}
