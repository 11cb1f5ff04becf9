/*
 * A ContentObserver whose every onChange, whatever selfChange is, asks the AppWidgetManager to
 * reload R.id.weather_list in all placed instances of the given component. That makes the
 * RemoteViewsFactory behind that view run onDataSetChanged.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

import com.jv.falcon.pro.R;

/**
 * Makes every scroll widget's list reload when the tweets change.
 */
public class ScrollWidgetObserver extends ContentObserver {
	private AppWidgetManager mgr;
	private ComponentName cn;

	public ScrollWidgetObserver(AppWidgetManager mgr, ComponentName cn, Handler handler) {
		super(handler);
		this.mgr = mgr;
		this.cn = cn;
	}

	@Override
	public void onChange(boolean selfChange) {
		mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
	}
}
