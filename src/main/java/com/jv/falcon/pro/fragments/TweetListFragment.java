/*
 * Shows one filter mode of the stored tweets through a DBLoader whose size follows the static
 * currentPage. The scroll listener raises currentPage and restarts the loader, which reads it. A
 * pull starts RefreshIntentService, and the list changes when the loader reloads. Taps and long
 * presses come from DBListAdapter through ConversationCallbacks. Taps open tweets and profiles in
 * TweetListActivity, and a long press adds a quick-action row (reply, retweet, share, favorite,
 * more) to the pressed row.
 */
package com.jv.falcon.pro.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.adapters.ConversationListAdapter;
import com.jv.falcon.pro.adapters.DBListAdapter;
import com.jv.falcon.pro.loaders.DBLoader;
import com.jv.falcon.pro.service.RefreshIntentService;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.PullToRefreshListFragment;
import com.jv.falcon.pro.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * The stored timeline, mentions or direct messages (argument DBLoader.KEY_FILTER_MODE), newest
 * first. Pulling refreshes from Twitter; scrolling to the end shows one more page of stored rows.
 */
public class TweetListFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		PullToRefreshBase.OnRefreshListener<ListView>, ConversationListAdapter.ConversationCallbacks {

	/** Pages of stored rows shown; DBLoader sizes its query with it. */
	public static int currentPage = 1;

	/** Argument: once loaded, scroll to the last unread row. */
	public static final String ARG_JUMP_LAST_UNREAD = "com.jv.falcon.pro.jumpLastUnread";

	private DBListAdapter mAdapter;
	private View quickActionView;
	/**
	 * Position of the row now showing the quick-action view, or -1 for none.
	 */
	private int lastPositionLongClicked = -1;
	/**
	 * List length at which the end was last reached; the page grows only once the list is longer
	 * than this.
	 */
	private int lastTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// currentPage is static and shared by every instance, so each new fragment starts again
		// from one page.
		currentPage = 1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Back from a tweet opened in place the view is new: no quick-action row, the end not yet reached.
		lastPositionLongClicked = -1;
		lastTotal = 0;
		// The adapter starts without a cursor; onLoadFinished swaps one in.
		mAdapter = new DBListAdapter(getSherlockActivity(), null, this);
		setListAdapter(mAdapter);
		getListView().setDivider(null);
		getListView().setEmptyView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.empty_list_view, null));
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The end counts once per length of the list, so one page is added per arrival there.
				if (totalItemCount > lastTotal && firstVisibleItem + visibleItemCount >= totalItemCount) {
					lastTotal = totalItemCount;
					currentPage++;
					// restartLoader builds a new DBLoader through onCreateLoader, which sees the
					// raised page. For example, a 20-item list scrolled to its end sets lastTotal
					// to 20 and currentPage to 2. The end counts again only after the reloaded
					// list grows past 20, so a list with no older rows stays at page 2.
					getLoaderManager().restartLoader(0, getArguments(), TweetListFragment.this);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll hides the quick-action row, because ListView reuses row views while
				// scrolling.
				if (scrollState != SCROLL_STATE_IDLE)
					hideQuickTweetView();
			}
		});
		getPullToRefreshListView().setOnRefreshListener(this);
		// initLoader reuses an existing loader with id 0, for example on return from a tweet
		// opened in place, instead of querying again.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	/** The other screens put their own view and logo in the action bar; back here the title shows. */
	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayUseLogoEnabled(false);
		// The filter mode also indexes MenuFragment.menuItems, so every mode must stay within that
		// array.
		getSherlockActivity().getSupportActionBar().setTitle(MenuFragment.menuItems[getArguments().getInt(DBLoader.KEY_FILTER_MODE)]);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new DBLoader(getSherlockActivity(), args.getInt(DBLoader.KEY_FILTER_MODE));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Every load ends the pull animation here, including the one a refresh triggers.
		mAdapter.swapCursor(data);
		getPullToRefreshListView().onRefreshComplete();
		if (getArguments().getBoolean(ARG_JUMP_LAST_UNREAD)) {
			// The flag is removed from the arguments so that later reloads from paging or refresh
			// do not jump again; a tweet_count of 0 selects position 0, the header.
			getArguments().remove(ARG_JUMP_LAST_UNREAD);
			// Position 0 is the pull-to-refresh header, so row tweet_count-1, the oldest unread
			// one, sits at position tweet_count.
			getListView().setSelection(getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("tweet_count", 0));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is releasing.
		mAdapter.swapCursor(null);
	}

	/**
	 * The loader reloads when the refresh changes the provider, which ends the pull. Offline the
	 * service changes nothing, so the pull ends here.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (!Utils.isConnectedToInternet(getSherlockActivity())) {
			// Offline the pull must be ended by hand, or the header keeps spinning.
			refreshView.onRefreshComplete();
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
			return;
		}
		getSherlockActivity().startService(new Intent(getSherlockActivity(), RefreshIntentService.class)
				.putExtra("com.jv.falcon.pro.forceRefresh", true));
	}

	@Override
	public void onItemSelected(long itemId, int currentPage) {
		// The adapter reports taps whatever the host; only TweetListActivity opens tweets in
		// place, so in any other host the tap does nothing.
		if (getSherlockActivity() instanceof TweetListActivity)
			((TweetListActivity) getSherlockActivity()).openTweet(itemId);
	}

	@Override
	public void onProfilePictureSelected(String userName) {
		if (getSherlockActivity() instanceof TweetListActivity)
			((TweetListActivity) getSherlockActivity()).openProfile(userName);
	}

	/** Opens the quick-action row under the pressed row; pressing that row again keeps it. */
	@Override
	public boolean onItemLongPressed(long itemId, View v, int position, int currentPage) {
		if (lastPositionLongClicked == position)
			return true;
		// Only one quick-action row exists at a time: the old one is removed and the position
		// reset before the new one is built.
		hideQuickTweetView();
		quickActionView = initQuickView(position);
		((RelativeLayout) v.findViewById(R.id.listElement)).addView(quickActionView);
		lastPositionLongClicked = position;
		return true;
	}

	/**
	 * The listeners capture position, so each button reads the row at that position from the
	 * adapter's cursor at the moment of the click.
	 */
	private View initQuickView(final int position) {
		final View view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.tweetquickaction, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Placed below the row's media area inside its RelativeLayout, so the row grows to show
		// it.
		params.addRule(RelativeLayout.BELOW, R.id.tweetMediaContent);
		view.setLayoutParams(params);
		((LinearLayout) view.findViewById(R.id.replyButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.replyTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position), mAdapter.getTweetUserName(position));
			}
		});
		((LinearLayout) view.findViewById(R.id.retweetButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.reTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position), mAdapter.getTweetUserName(position));
			}
		});
		((LinearLayout) view.findViewById(R.id.shareButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.shareTweet(getSherlockActivity(), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});
		((LinearLayout) view.findViewById(R.id.favoriteButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ImageView) view.findViewById(R.id.favoriteImg)).setImageResource(R.drawable.star_full);
				// The star is filled right away, without waiting for the result of
				// setTweetAsFavourite.
				IntentUtils.setTweetAsFavourite(getSherlockActivity(), mAdapter.getTweetId(position), false);
			}
		});
		((LinearLayout) view.findViewById(R.id.moreButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.createDialog(getSherlockActivity(), mAdapter.getTweetUserName(position), mAdapter.getTweetId(position), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});
		return view;
	}

	private void hideQuickTweetView() {
		// Guards the first call, when no view exists yet, and a view that is already detached.
		if (quickActionView != null && quickActionView.getParent() != null)
			((RelativeLayout) quickActionView.getParent()).removeView(quickActionView);
		// Reset even when nothing was removed, so the next long press on any row, the same one
		// included, builds a new row.
		lastPositionLongClicked = -1;
	}
}
