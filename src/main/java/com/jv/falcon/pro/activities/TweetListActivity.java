/*
 * Routes every navigation choice into one content frame through show. Left-menu positions come
 * through onMenuSelected, right-menu lists and searches through onMenuRightSelected, and tweets,
 * profiles and searches from fragments through openTweet, openProfile and showSearch. On first
 * creation it adds both menu fragments, shows the list named by the launching intent and starts
 * the refresh alarm, the stream and the one-time dialogs. On recreation it only finds the restored
 * menus. A receiver registered for the activity's whole life reloads parts of the menus when the
 * services broadcast new data.
 */
package com.jv.falcon.pro.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.fragments.MenuFragment;
import com.jv.falcon.pro.fragments.MenuFragmentRight;
import com.jv.falcon.pro.fragments.TweetFavorites;
import com.jv.falcon.pro.fragments.TweetListFragment;
import com.jv.falcon.pro.fragments.TweetProfile;
import com.jv.falcon.pro.fragments.TweetReader;
import com.jv.falcon.pro.fragments.TweetRetweetsOfMe;
import com.jv.falcon.pro.fragments.TweetSearch;
import com.jv.falcon.pro.fragments.TweetUserList;
import com.jv.falcon.pro.fragments.UserList;
import com.jv.falcon.pro.loaders.DBLoader;
import com.jv.falcon.pro.service.RefreshIntentService;
import com.jv.falcon.pro.service.TwitterStreamingService;
import com.jv.falcon.pro.utils.Constants;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * The launcher. Signed out it hands over to LoginActivity. Signed in it shows a list in the content
 * frame, the section menu on the left and lists, saved searches and trends on the right; tweets,
 * profiles and searches open in place over the list.
 */
public class TweetListActivity extends SlidingFragmentActivity implements MenuFragment.OnMenuSelectedListener,
		MenuFragmentRight.OnMenuRightSelectedListener {

	/**
	 * Options-menu item ids; they must differ from android.R.id.home, which toggles the left menu.
	 */
	private static final int COMPOSE = 1, SIDE_MENU = 2;

	private MenuFragment menu;
	private MenuFragmentRight menuRight;

	/** What RefreshIntentService has stored is shown in the menus as it arrives. */
	private BroadcastReceiver updateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// No stored access token means signed out; the activity finishes before setting content or
		// registering the receiver, which is why onDestroy checks for null.
		if (prefs.getString("twitter_access_token", null) == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.content_frame);
		setBehindContentView(R.layout.menu_frame);
		// The secondary menu is the right-hand one, which holds MenuFragmentRight.
		setSecondaryMenu(R.layout.menu_frame_right);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			menu = new MenuFragment();
			menuRight = new MenuFragmentRight();
			getSupportFragmentManager().beginTransaction().add(R.id.menu_frame, menu)
					.add(R.id.menu_frame_right, menuRight).commit();
			// The filter modes 0, 1, 2 and 100 are also the menu's positions.
			onMenuSelected(getIntent().getIntExtra("com.jv.falcon.pro.filterMode", 0), null);
			// start runs only on first creation, so turning the screen neither refreshes again nor
			// counts another launch.
			start(prefs);
		} else {
			// After recreation the fragment manager has already re-added the menus, so they are
			// found by container id instead of being created again.
			menu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			menuRight = (MenuFragmentRight) getSupportFragmentManager().findFragmentById(R.id.menu_frame_right);
		}

		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A broadcast can arrive while the right menu has no view; then nothing is
				// reloaded, even the follow count, which only touches the left menu.
				if (menuRight.getView() == null)
					return;
				// Actions are matched in the order they are registered below; the final else
				// handles BROADCAST_UPDATE_LOCAL_TRENDS, the only other action in the filter.
				if (Constants.BROADCAST_UPDATE_FOLLOW_COUNT.equals(action))
					menu.reloadData();
				else if (Constants.BROADCAST_UPDATE_LISTS.equals(action))
					menuRight.initLists();
				else if (Constants.BROADCAST_UPDATE_SAVED_SEARCHES.equals(action))
					menuRight.initSearches();
				else if (Constants.BROADCAST_UPDATE_GLOBAL_TRENDS.equals(action))
					menuRight.initTrends();
				else
					menuRight.initTrendsLocal();
			}
		};
		IntentFilter filter = new IntentFilter(Constants.BROADCAST_UPDATE_FOLLOW_COUNT);
		filter.addAction(Constants.BROADCAST_UPDATE_LISTS);
		filter.addAction(Constants.BROADCAST_UPDATE_SAVED_SEARCHES);
		filter.addAction(Constants.BROADCAST_UPDATE_GLOBAL_TRENDS);
		filter.addAction(Constants.BROADCAST_UPDATE_LOCAL_TRENDS);
		// Registered in onCreate and removed in onDestroy, so the menus keep updating while the
		// activity exists, even in the background.
		registerReceiver(updateReceiver, filter);
	}

	/**
	 * A launch refreshes once (forced: the app is open, so it posts no new-tweets notification) and
	 * keeps a background refresh every half hour; it opens the stream (which stops itself off
	 * Wi-Fi), shows the quick start tip until it is confirmed and the donate dialog on the
	 * MAX_DONATE_POPUP_COUNT-th launch.
	 */
	private void start(SharedPreferences prefs) {
		Intent refresh = new Intent(this, RefreshIntentService.class);
		// Only a copy of refresh gets the force extra, so the alarm's PendingIntent is built from
		// the intent without it and its runs are not forced. The alarm uses ELAPSED_REALTIME, so
		// it does not wake the device, and its first run comes half an hour from now. An equal
		// PendingIntent replaces the earlier alarm, so relaunching never stacks a second one.
		startService(new Intent(refresh).putExtra("com.jv.falcon.pro.forceRefresh", true));
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
				PendingIntent.getService(this, 0, refresh, 0));
		startService(new Intent(this, TwitterStreamingService.class));

		// The tip opens on every launch until PREF_TUTORIAL_01_DONE is set, which this class never
		// writes.
		if (!prefs.getBoolean(Constants.PREF_TUTORIAL_01_DONE, false))
			startActivity(new Intent(this, TutorialActivity.class).setAction(Constants.ACTION_SHOW_TUTORIAL01));
		// The counter is stored before the check and keeps rising, and the check uses ==, so the
		// donate dialog appears on exactly one launch; with a maximum of 5, say, it shows on the
		// fifth launch and never again.
		int launches = prefs.getInt(Constants.PREF_DONATE_POPUP_COUNT, 0) + 1;
		prefs.edit().putInt(Constants.PREF_DONATE_POPUP_COUNT, launches).commit();
		if (launches == Constants.MAX_DONATE_POPUP_COUNT)
			startActivity(new Intent(this, TutorialActivity.class).setAction(Constants.ACTION_SHOW_DONATE));
	}

	@Override
	protected void onDestroy() {
		// updateReceiver is null when onCreate returned early for a signed-out user, and
		// unregistering a receiver that was never registered throws.
		if (updateReceiver != null)
			unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		// Compose always sits in the action bar; the side-menu item shows only if there is room.
		m.add(0, COMPOSE, 0, "Compose").setIcon(R.drawable.newtweet).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m.add(0, SIDE_MENU, 0, "Lists, searches and trends").setIcon(R.drawable.tweets)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(m);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home (up) button toggles the left menu, which is why display-home-as-up is
			// enabled in onCreate.
			toggle();
			return true;
		case SIDE_MENU:
			// With a menu open the button returns to the content; otherwise it opens the right
			// menu.
			if (isMenuShowing())
				showContent();
			else
				showSecondaryMenu();
			return true;
		case COMPOSE:
			startActivity(new Intent(this, TweetWriter.class).setAction(Constants.COMPOSE_ACTION));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 0 to 6 are the menu rows, 100 and 101 its followers and following buttons. */
	@Override
	public void onMenuSelected(int position, View v) {
		Bundle args = new Bundle();
		Fragment f;
		switch (position) {
		case 0:
		case 1:
		case 2:
			// DBLoader receives the menu position itself as its filter mode.
			args.putInt(DBLoader.KEY_FILTER_MODE, position);
			args.putBoolean(TweetListFragment.ARG_JUMP_LAST_UNREAD, getIntent().getBooleanExtra("com.jv.falcon.pro.jumpLastUnread", false));
			// The jump flag is removed after its first use, so later menu choices in this activity
			// open the list at the top.
			getIntent().removeExtra("com.jv.falcon.pro.jumpLastUnread");
			f = new TweetListFragment();
			break;
		case 3:
			f = new TweetRetweetsOfMe();
			break;
		case 4:
			f = new TweetFavorites();
			break;
		case 5:
			f = new TweetSearch();
			break;
		case 6:
			// Settings is a separate activity, so the content and the menu are left as they are.
			startActivity(new Intent(this, SettingsActivity.class));
			return;
		case Constants.MENU_SHOW_FOLLOWERS:
		case Constants.MENU_SHOW_FOLLOWING:
			args.putInt(UserList.USER_LIST_MODE, position);
			f = new UserList();
			break;
		// An unknown position changes nothing.
		default:
			return;
		}
		// Menu choices replace the content with no back-stack entry, so back leaves the activity
		// instead of returning to the previous section.
		show(f, args, false);
	}

	@Override
	public void onMenuRightSelected(int section, String list, int idlist) {
		Bundle args = new Bundle();
		if (section == MenuFragmentRight.SECTION_LIST) {
			args.putString(TweetUserList.ARG_USER_LIST_NAME, list);
			args.putInt(TweetUserList.ARG_USER_LIST_ID, idlist);
			show(new TweetUserList(), args, false);
		} else if (section == MenuFragmentRight.SECTION_TRENDS || section == MenuFragmentRight.SECTION_SEARCH) {
			args.putString(TweetSearch.ARG_SEARCH_QUERY, list);
			show(new TweetSearch(), args, false);
		}
	}

	public void openTweet(long tweetId) {
		Bundle args = new Bundle();
		args.putLong(TweetReader.ARG_ITEM_ID, tweetId);
		// Opened in place with a back-stack entry, so back returns to the list beneath it.
		show(new TweetReader(), args, true);
	}

	public void openProfile(String screenName) {
		Bundle args = new Bundle();
		args.putString(TweetProfile.ARG_PROFILE_ID, screenName);
		show(new TweetProfile(), args, true);
	}

	public void showSearch(String query) {
		Bundle args = new Bundle();
		args.putString(TweetSearch.ARG_SEARCH_QUERY, query);
		show(new TweetSearch(), args, true);
	}

	/** A menu choice replaces the content; what opens in place can be left with back. */
	private void show(Fragment f, Bundle args, boolean inPlace) {
		f.setArguments(args);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f);
		if (inPlace)
			t.addToBackStack(null);
		t.commit();
		// The left menu's picture opens the profile and closes the menu itself.
		if (!inPlace)
			showContent();
	}
}
