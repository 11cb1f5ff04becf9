/*
 * Supplies the scroll widget's RemoteViews rows from one cursor over TweetProvider, sorted by
 * KEY_PUBDATE descending. The cursor is reopened on every onDataSetChanged, and the "mentionView"
 * flag of the "prefs" file picks the URI each time. getCount, getViewAt and getItemId all read
 * that one field. getViewAt and getItemId don't check it for null, so onDataSetChanged must have
 * run before the host asks for rows. The cursor is closed on each reload and in onDestroy.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jv.falcon.pro.R;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.data.beans.TweetCols;
import com.jv.falcon.pro.utils.ImageManager;
import com.jv.falcon.pro.utils.Utils;

/**
 * The scroll widget's rows: the timeline, or the mentions while the widget shows them, newest
 * first. A tap opens the tweet through the TweetDetailActivity template with "item_id".
 */
public class ScrollWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	private Cursor cursor;

	public ScrollWidgetFactory(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// The previous cursor is closed before the field is replaced, so each reload leaves only
		// the newest cursor open.
		if (cursor != null)
			cursor.close();
		// The flag is read again on every reload, so a change to "mentionView" takes effect at the
		// next onDataSetChanged and not before.
		boolean mentionMode = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("mentionView", false);
		cursor = context.getContentResolver().query(
				mentionMode ? TweetProvider.CONTENT_URI_MENTIONS : TweetProvider.CONTENT_URI_ALL,
				null, null, null, TweetCols.KEY_PUBDATE + " DESC");
	}

	@Override
	public void onDestroy() {
		if (cursor != null)
			cursor.close();
	}

	@Override
	public int getCount() {
		return (cursor == null) ? 0 : cursor.getCount();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.scrollable_list_element_small);
		// A position the cursor can't reach yields the bare layout, with no texts, avatar or click
		// fill-in, instead of an exception.
		if (!cursor.moveToPosition(position))
			return row;
		String user = cursor.getString(cursor.getColumnIndex(TweetCols.KEY_FROM));
		row.setTextViewText(R.id.widget_list_data_from_real_name,
				cursor.getString(cursor.getColumnIndex(TweetCols.KEY_FROM_REAL_NAME)));
		row.setTextViewText(R.id.widget_list_data_from, "@" + user);
		row.setTextViewText(R.id.widget_list_data_date,
				Utils.timeElaplsedText(cursor.getLong(cursor.getColumnIndex(TweetCols.KEY_PUBDATE))));
		// Every match of Utils.linkMarkerPattern is removed from the tweet text before it is
		// shown.
		row.setTextViewText(R.id.widget_list_data_text, cursor.getString(cursor.getColumnIndex(TweetCols.KEY_TWEET))
				.replaceAll(Utils.linkMarkerPattern.pattern(), ""));
		// The cached avatar, else the layout's default logo.
		Bitmap avatar = BitmapFactory.decodeFile(ImageManager.getFilePath(context) + "/thumb_" + user);
		if (avatar != null)
			row.setImageViewBitmap(R.id.widget_list_data_img, avatar);
		Intent fillIn = new Intent();
		// The fill-in carries getItemId's value. That is the KEY_TWEETID column, or the bare
		// position if the cursor can't move there.
		fillIn.putExtra("item_id", getItemId(position));
		row.setOnClickFillInIntent(R.id.listElement, fillIn);
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host show its default loading view while rows are built.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The cursor is moved again here because the host may ask for ids apart from getViewAt.
		// hasStableIds true tells it these ids stay the same for the same tweet across reloads.
		return cursor.moveToPosition(position) ? cursor.getLong(cursor.getColumnIndex(TweetCols.KEY_TWEETID)) : position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
