/*
 * A Thread whose run makes a single call, jumpToLastUnread, on the service it was given. That call
 * runs off the thread that started it.
 */
package unnamed;

import com.jv.falcon.pro.widgets.services.ScrollableWidgetService;

/**
 * Started after "resetcountaction", once the counts are zero and the widget redrawn: jumping to
 * the last unread now scrolls the list back to its top.
 */
public class ResetCountThread extends Thread {
	private ScrollableWidgetService service;

	public ResetCountThread(ScrollableWidgetService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.jumpToLastUnread();
	}
}
