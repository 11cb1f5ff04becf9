/*
 * Reuses all of TweetUpdateThread's run, only passing true for its mentionMode flag, so the same
 * refreshAll result decides whether updateWidget is told to redraw mentions.
 */
package unnamed;

import com.jv.falcon.pro.widgets.services.ScrollableWidgetService;

/**
 * Started after "seementionsaction": fetches new mentions (refreshAll fetches them with the
 * timeline) and redraws the widget in mentions mode, as TweetUpdateThread does for the timeline.
 */
public class MentionsFetchThread extends TweetUpdateThread {
	public MentionsFetchThread(ScrollableWidgetService service) {
		super(service, true);
	}
}
