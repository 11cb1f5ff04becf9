/*
 * Runs Twitter searches from a search box placed in the action bar and shows the results in a
 * pull-to-refresh list of tweets. onCreate builds the box and pre-fills it from the arguments.
 * onViewCreated wires the adapter, the search history dropdown and the input listeners, and starts
 * a search when a query was passed in. performSearch chooses between a fresh load and a load of
 * newer tweets, then starts a ContentTask, which runs the twitter4j query off the UI thread and
 * hands the tweets to the adapter in onPostExecute. EndlessScrollListener starts tasks that fetch
 * older pages. Long presses show a quick-action bar inside the pressed row.
 */
package com.jv.falcon.pro.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetDetailActivity;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetProfileActivity;
import com.jv.falcon.pro.activities.TweetSearchActivity;
import com.jv.falcon.pro.adapters.ConversationListAdapter;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.IntentUtils;
import com.jv.falcon.pro.utils.PullToRefreshListFragment;
import com.jv.falcon.pro.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TweetSearch extends PullToRefreshListFragment implements PullToRefreshBase.OnRefreshListener<ListView>, ConversationListAdapter.ConversationCallbacks
{
	private static final String TAG = "TweetSearch";

	private static final boolean DEBUG = true;

	/**
	 * The most recently started search task; performSearch and the scroll listener each assign a
	 * new one here.
	 */
	private ContentTask mTask;

	private ConversationListAdapter mAdapter;


	/**
	 * Task modes: LOAD_OLDER_TWEETS follows the current result's next page, and LOAD_NEWER_TWEETS
	 * asks for tweets with ids above lastID.
	 */
	private static final int LOAD_OLDER_TWEETS = 1;

	private static final int LOAD_NEWER_TWEETS = 2;

	private int mActivatedPosition = AdapterView.INVALID_POSITION;

	/**
	 * Incremented by the scroll listener each time the list grows past its threshold; it only
	 * appears in a log line and does not choose the page fetched.
	 */
	private int currentPage = 1;

	/**
	 * Argument key; when present and online, the search runs as soon as the view is created.
	 */
	public static final String ARG_SEARCH_QUERY = "searchQuery";

	private AutoCompleteTextView searchEditText;

	private LinearLayout searchIconLayout;

	private ProgressBar progressBar;

	/**
	 * Text of the last query sent. performSearch compares it to pick the load type, the scroll
	 * listener pages with it, and the Save menu item saves it.
	 */
	private String lastSearch = "";

	/**
	 * Menu item id for saving the current search.
	 */
	static final int SAVE_SEARCH=48;
	
	/**
	 * Id of the first tweet in the newest batch loaded for lastSearch. It is 0 while that search
	 * has found nothing, and it is written on the task's background thread.
	 */
	private long lastID;

	private long lastFavId;

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Query taken from the arguments, or "" when none was given.
	 */
	String previousSearch = "";

	/**
	 * Search history, stored in the "previousSearches" preference as one string with "%%" after
	 * each entry.
	 */
	private String[] previousSearches;
	
	/**
	 * cb and tf are passed to DataLoader.initTwitterInstance, whose result is stored in twitter.
	 */
	public ConfigurationBuilder cb;
	
	private SharedPreferences settings;
	
	
	public TwitterFactory tf;

	/**
	 * Stays null if there was no connection when the view was created, until onRefresh creates it.
	 */
	public Twitter twitter;

	/**
	 * The last QueryResult from a fresh search or an older page; its nextQuery leads to the next
	 * older page.
	 */
	QueryResult result;
	
	/**
	 * The quick-action bar last inflated, and the row it was added to, so it can be removed when
	 * another row is long-pressed.
	 */
	private View quickActionView;
	private RelativeLayout lastLongClickedView;
	
	/**
	 * Replaces the action bar title and logo with the custom_nav_search view and pre-fills its
	 * text box. The search itself waits for onViewCreated, where the Twitter instance is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// The "prefs" file holds the last query and the search history.
		settings = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		View view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.custom_nav_search, null);
		
		searchEditText = (AutoCompleteTextView) view.findViewById(R.id.searchEditText);

		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		searchIconLayout = (LinearLayout) view.findViewById(R.id.searchIconLayout);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

		searchEditText.setTypeface(Utils.Typefaces.get(getSherlockActivity(), "Roboto-Light.ttf"));

		getSherlockActivity().getSupportActionBar().setTitle("");
		
		getSherlockActivity().getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		getSherlockActivity().getSupportActionBar().setLogo(R.drawable.search);
		
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
		
		if (getArguments() != null && getArguments().containsKey(ARG_SEARCH_QUERY))
		{
			previousSearch = getArguments().getString(TweetSearch.ARG_SEARCH_QUERY);
			// getString can still return null when the key holds a null value, so the text falls
			// back to "".
			if (previousSearch == null) previousSearch = "";
			searchEditText.append(previousSearch);
		}
		// Rebuilds the menu so that the Save item is added.
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Returns the text in the box, or "" before onCreate has inflated it.
	 */
	public String getCurrentSearch(){
		if(searchEditText!=null)
			return searchEditText.getText().toString();
		return "";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.add(0, SAVE_SEARCH, 0, "Save this search").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setIcon(R.drawable.save);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Saves lastSearch, the last query actually sent, which is not necessarily the text
			// now in the box.
			case SAVE_SEARCH:
				IntentUtils.createSearch(getActivity(), lastSearch);
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Hides the keyboard before pausing; any exception is printed and swallowed so that
		// super.onPause still runs.
		try
		{
			searchEditText.setCursorVisible(false);
			InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// view shown while the list has no results
		getListView().setEmptyView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.empty_list_view, null));

		mAdapter = new ConversationListAdapter(getSherlockActivity(), null, this);
		setListAdapter(mAdapter);

		// With density 2.0, dividerHeight is 8 px and the side padding is 16 px.
		final float scale = getResources().getDisplayMetrics().density;

		int dividerHeight = (int) (4 * scale);
		int horizontalPadding = dividerHeight * 2;

		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setAddStatesFromChildren(true);
		getListView().setDivider(null);
		getListView().setDividerHeight(dividerHeight);
		getListView().setPadding(horizontalPadding, 0, horizontalPadding, 0);

		getListView().setDrawingCacheEnabled(true);
		getListView().setDrawingCacheQuality(AbsListView.DRAWING_CACHE_QUALITY_AUTO); // Change it to LOW to conserve memory
		getListView().setCacheColorHint(getResources().getColor(R.color.falcon_dark_grey));
		// This listener counts items for the first result list; onPostExecute installs a new one
		// after each fresh load.
		getListView().setOnScrollListener(new EndlessScrollListener());

		getPullToRefreshListView().setOnRefreshListener(this);

		// Splitting an empty preference gives a one-element array holding "", so this block also
		// runs when there is no history.
		previousSearches = settings.getString("previousSearches", "").split("%%");
		if (previousSearches != null && previousSearches.length > 0)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_dropdown_item_1line, previousSearches);
			searchEditText.setAdapter(adapter);
			searchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// By the time the listener runs, the dropdown has already put the chosen text
					// in the box, and performSearch reads it from there.
					String select = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
					if (select != null && select.length() > 0)
					{
						performSearch();
						searchEditText.setCursorVisible(false);
						InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			
		}
		// When offline, no Twitter instance is made and no search listeners are attached; only the
		// alert appears.
		if(Utils.isConnectedToInternet(getSherlockActivity())){//retrieve tweets
			twitter=DataLoader.initTwitterInstance(getSherlockActivity(),cb,tf);
			if (previousSearch != null && !previousSearch.equals("") && previousSearch.length() > 0)
			{
				progressBar.setVisibility(View.VISIBLE);
				performSearch();
			}
			else
			{
				// With no starting query, the box takes focus and the keyboard opens for typing.
				searchEditText.setCursorVisible(true);
				searchEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			}
	
			searchIconLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (searchEditText.getText() != null && searchEditText.getText().length() > 0)
					{
						performSearch();
						searchEditText.setCursorVisible(false);
						InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
	
			searchEditText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchEditText.setCursorVisible(true);
				}
			});
	
			searchEditText.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					boolean handled = false;
					// Acts on key-down only, and returns true only when it searched, so other keys
					// still reach the text field.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && searchEditText.getText() != null && searchEditText.getText().length() > 0)
					{
						performSearch();
						searchEditText.setCursorVisible(false);
						InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						handled = true;
					}
	
					return handled;
				}
			});
		}else{
			progressBar.setVisibility(View.GONE);
            Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
		}
	}

	/**
	 * Example: the first search for "cats" is fresh and sets lastID to the top tweet id, say 500.
	 * Searching "cats" again asks only for ids above 500. Typing "dogs" resets lastID and loads a
	 * fresh list.
	 */
	private void performSearch()
	{
		progressBar.setVisibility(View.VISIBLE);
		// Repeating the same text as the last search takes the incremental path, which fetches
		// only tweets newer than lastID, once that search has found some; otherwise a fresh
		// result list is loaded and lastID starts again from 0.
		boolean firstLoad = true;
		if (lastSearch.equals(searchEditText.getText().toString()) && lastID > 0)
		{
			firstLoad = false;
		}
		else
			lastID = 0;
		// The query is sent as typed; twitter4j encodes it for the request.
		String searchQuery= searchEditText.getText().toString();
		
		Log.e("Falcon", "SEARCH QUERY :: " + searchQuery+ " firstLoad : "+ firstLoad);
		mTask = new ContentTask(firstLoad, LOAD_NEWER_TWEETS);
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this search
		// run alongside a page load; earlier releases run execute in parallel anyway.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { searchQuery});
		else
			mTask.execute( new String[] { searchQuery});

		// Updated after the task starts; the task already received the query as its parameter.
		lastSearch = searchEditText.getText().toString();
		settings.edit().putString("last_search_query_pref", lastSearch).commit();

		boolean containsSearch = false;
		// A query is added to history only if no entry matches it ignoring case. Example: "cats%%"
		// plus a search for "dogs" stores "cats%%dogs%%", giving [cats, dogs].
		if (previousSearches != null && previousSearches.length > 0)
		{
			for (String s : previousSearches)
			{
				// The match ignores case; the array is loaded in onViewCreated and kept in step
				// with each search appended below.
				if (s.equalsIgnoreCase(lastSearch))
				{
					containsSearch = true;
					break;
				}
			}
			if (!containsSearch)
			{
				String pSearch = settings.getString("previousSearches", "");
				settings.edit().putString("previousSearches", pSearch + lastSearch + "%%").commit();
				// Re-splitting keeps the array in step, so the same query is not appended twice in
				// one session.
				previousSearches = (pSearch + lastSearch + "%%").split("%%");
			}
		}
	}

	/**
	 * Pull-to-refresh reuses performSearch, so unchanged text loads newer tweets. The refresh
	 * indicator ends in onPostExecute, or right away when offline.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		if (Utils.isConnectedToInternet(getSherlockActivity()))
		{
			// Creates the Twitter instance here if the view was built while offline.
			if (twitter == null)
				twitter = DataLoader.initTwitterInstance(getSherlockActivity(), cb, tf);
			performSearch();
		}else{
			Crouton.makeText(getSherlockActivity(), "No internet connection", Style.ALERT).show();
			getPullToRefreshListView().onRefreshComplete();
		}
	}

	/**
	 * A TweetListActivity host opens the tweet itself, and a TweetSearchActivity host starts
	 * TweetDetailActivity with "item_id". Other hosts do nothing, and mode is not used.
	 */
	@Override
	public void onItemSelected(long tweetId,int mode)
	{
		if (getSherlockActivity() instanceof TweetListActivity)
		{
			((TweetListActivity) getSherlockActivity()).openTweet(tweetId);
		}
		else if(getSherlockActivity() instanceof TweetSearchActivity)
		{
			Intent intent = new Intent(getSherlockActivity(), TweetDetailActivity.class);
			intent.putExtra("item_id", tweetId);
			startActivity(intent);
		}
	}

	/**
	 * Runs one search off the UI thread and applies the tweets on the UI thread. searchResults
	 * carries the tweets between the two steps, and failed tells a TwitterException apart from an
	 * empty result.
	 */
	private class ContentTask extends AsyncTask<String, Integer, Boolean>
	{
		private boolean firstLoad;

		private List<twitter4j.Status> searchResults;

		private int mMode;

		private boolean failed;

		public ContentTask(boolean first, int mode)
		{
			this.firstLoad = first;
			this.mMode = mode;
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// twitter is assigned in onViewCreated or onRefresh when a connection is present;
			// without it every search reports no results.
			if (twitter == null)
				return false;
			else
			{
				if (firstLoad)
				{
					try
					{
						// The retweet filter is appended to the query text, and a fresh search
						// asks for 30 tweets.
						Query query = new Query(params[0]+"+exclude:retweets");
						query.setCount(30);
						result = twitter.search(query);
						searchResults = result.getTweets();
						if (searchResults != null && searchResults.size() > 0)
						{
							Log.e("Falcon", "searchResults size :: " + searchResults.size());
							lastID = searchResults.get(0).getId(); //get the top id of the first tweet
							return true;
						}
						else
							return false;
					}
					catch (TwitterException e)
					{
						// A TwitterException falls through to the final return false, with failed
						// set so the user is told the search failed.
						e.printStackTrace();
						failed = true;
					}
				}
				else
				{
					switch (mMode)
					{
						// Needs a result from an earlier search. When nextQuery is null, this new
						// task's searchResults stays null and it reports no tweets.
						case LOAD_OLDER_TWEETS:
							try
							{
								Log.e("Falcon", "lastID :: " + lastID);
								if (lastID > 0 && result!=null )
								{
									if(result.nextQuery()!=null){
										Query query=result.nextQuery();
										result=twitter.search(query);
										searchResults = result.getTweets();
									}
									
									if (searchResults != null && searchResults.size() > 0)
									{
										Log.e("Falcon", " OLD searchResults :: " + searchResults.size());
										return true;
									}
									else
										return false;
								}else{
									return false;
								}	
							}
							catch (TwitterException e)
							{
								e.printStackTrace();
								failed = true;
							}
							break;
						case LOAD_NEWER_TWEETS:
							try
							{
								Log.e("Falcon", "lastID :: " + lastID);
								// lastID stays 0 until a search has returned tweets; until then
								// performSearch starts a fresh search instead of coming here.
								if (lastID > 0)
								{
									Query query = new Query(params[0]+"+exclude:retweets");
									// Only tweets with ids above lastID come back, and lastID then
									// moves to the newest of them.
									query.setSinceId(lastID);
									// Kept out of the shared result, whose nextQuery the older
									// pages follow.
									searchResults = twitter.search(query).getTweets();
									if (searchResults != null && searchResults.size() > 0)
									{
										Log.e("Falcon", " NEW searchResults :: " + searchResults.size());
										lastID = searchResults.get(0).getId();
										return true;
									}
									else
										return false;
								}
								else
									return false;
							}
							catch (TwitterException e)
							{
								e.printStackTrace();
								failed = true;
							}
							break;
						default:
							break;
					}
				}
				// Reached after a caught TwitterException or an unknown mode.
				return false;
			}
		}

		/**
		 * A fresh load replaces the adapter's data. A newer load goes through setNewItems and an
		 * older page through setOldItems. A false result shows an alert instead.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				if (firstLoad)
				{
					if (searchResults != null && searchResults.size() > 0)
					{
						mAdapter.setData(searchResults);
						mAdapter.notifyDataSetChanged();
						// The new list is counted afresh for older pages.
						getListView().setOnScrollListener(new EndlessScrollListener());
					}
				}
				else
				{
					if (searchResults != null && searchResults.size() > 0 && mAdapter != null)
					{
						switch (mMode)
						{
							case LOAD_NEWER_TWEETS:
								mAdapter.setNewItems(searchResults);
								final ListView lv = getListView();
								// Posted so that it runs after notifyDataSetChanged below.
								// Example: 3 new results with 1 header view select position 4.
								getListView().postDelayed(new Runnable() {
									@Override
									public void run() {
										lv.setSelection(searchResults.size()+getListView().getHeaderViewsCount());
										Crouton.makeText(getSherlockActivity(), searchResults.size()+" new Search result(s)", Style.INFO).show();
									}
								},10);
								break;
							case LOAD_OLDER_TWEETS:
								mAdapter.setOldItems(searchResults);
								break;

							default:
								break;
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			else
			{
				try
				{
					// An empty fresh search also gets the "No new tweets" message, because only
					// failed picks the other text.
					Crouton.makeText(getSherlockActivity(), failed ? "Search failed" : "No new tweets for this search", Style.ALERT).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Runs whatever the outcome, so the spinner and the pull-to-refresh indicator always
			// stop.
			progressBar.setVisibility(View.GONE);
			getPullToRefreshListView().onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads older pages when the user nears the end of the list. Example with 30 results and
	 * threshold 15: the first scroll sees 30 > 0 and 30 > 15, so loading becomes false and
	 * previousTotal 30. With 6 rows visible, a task starts once firstVisibleItem reaches 9, and
	 * loading blocks further tasks until the total grows past 30. A list of 15 items or fewer
	 * never pages.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener
	{

		// The minimum amount of items to have below your current scroll position before loading more.
		private int visibleThreshold = 15;

		private int previousTotal = 0;

		/**
		 * Starts true so that no page is requested before the first results arrive.
		 */
		private boolean loading = true;

		public EndlessScrollListener()
		{
		}

		public EndlessScrollListener(int visibleThreshold)
		{
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if (loading)
			{
				if (totalItemCount > previousTotal)
				{
					if (totalItemCount > visibleThreshold)
					{
						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}
			}

			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
			{
				Log.d("Falcon", "## LIST HIT BOTTOM");
				// End has been reached
				Log.d("Falcon", "## LIST HIT BOTTOM"+" currentPage = " + currentPage);

				mTask = new ContentTask(false, LOAD_OLDER_TWEETS);
				progressBar.setVisibility(View.VISIBLE);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { lastSearch });
				else
					mTask.execute(new String[] { lastSearch });
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Hides the quick-action bar as soon as the user starts scrolling.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)
			{
				hideQuickTweetView();
			}
		}
	}

	/**
	 * A second long press on the same row returns true and changes nothing. Otherwise the bar is
	 * removed from the last row, and a new one is inflated and added under that row's listElement.
	 * Any exception returns false.
	 */
	@Override
	public boolean onItemLongPressed(long tweetId, final View view, final int position,final int listMode)
	{
		boolean menuShowing = false;
		try
		{
			if(lastPositionLongClicked == position){
				return true;
			}
			
			// The old quick action view is detached from the row that last held it, and a new one
			// is inflated on each long press.
			if(lastLongClickedView != null){
				lastLongClickedView.removeView(quickActionView);
			}
			
			quickActionView = initQuickView(position);
			
			// initQuickView returns the view hidden, so this branch runs on each long press that
			// reaches it.
			if(quickActionView.getVisibility() == View.GONE){
				((RelativeLayout)view.findViewById(R.id.listElement)).addView(quickActionView);
				quickActionView.setVisibility(View.VISIBLE);
				lastLongClickedView = (RelativeLayout)view;
				lastPositionLongClicked = position;
			}
			menuShowing = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			menuShowing = false;
		}

		return menuShowing;
	}

	/**
	 * Inflates tweetquickaction below tweetMediaContent. Each button acts on the adapter item at
	 * the position given here, which is read when the button is clicked.
	 */
	public View initQuickView(final int position)
	{
		final View menuview = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.tweetquickaction, null);

		// ATTACH LISTENERS
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.tweetMediaContent);
		menuview.setLayoutParams(params);

		LinearLayout replyBtn = (LinearLayout) menuview.findViewById(R.id.replyButton);
		replyBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IntentUtils.replyTweet(getSherlockActivity(), mAdapter.getTweetText(position), mAdapter.getTweetId(position),mAdapter.getTweetUserName(position));
			}
		});

		LinearLayout reTweet = (LinearLayout) menuview.findViewById(R.id.retweetButton);
		reTweet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IntentUtils.reTweet(getSherlockActivity(), mAdapter.getTweetText(position),mAdapter.getTweetId(position),mAdapter.getTweetUserName(position));
			}
		});

		LinearLayout share = (LinearLayout) menuview.findViewById(R.id.shareButton);
		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IntentUtils.shareTweet(getSherlockActivity(), mAdapter.getTweetImageUrl(position), mAdapter.getTweetText(position));
			}
		});

		LinearLayout favourite = (LinearLayout) menuview.findViewById(R.id.favoriteButton);
		favourite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The star turns full before the favourite request is made.
				ImageView favImg = (ImageView) menuview.findViewById(R.id.favoriteImg);
				favImg.setImageResource(R.drawable.star_full);
				IntentUtils.setTweetAsFavourite(getSherlockActivity(), mAdapter.getTweetId(position),false);
			}
		});

		LinearLayout moreButton = (LinearLayout) menuview.findViewById(R.id.moreButton);
		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IntentUtils.createDialog(getSherlockActivity(), mAdapter.getTweetUserName(position),mAdapter.getTweetId(position),mAdapter.getTweetImageUrl(position),mAdapter.getTweetText(position));
			}
		});

		menuview.setVisibility(View.GONE);

		return menuview;
	}
	
	/**
	 * Hides the bar but leaves it in its row; resetting the position lets the same row be
	 * long-pressed again.
	 */
	private void hideQuickTweetView(){
		try
		{
			if (quickActionView != null){
				lastPositionLongClicked = -1;
				quickActionView.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * -1 means no row currently shows the quick-action bar.
	 */
	private int lastPositionLongClicked = -1;
	
	/**
	 * Uses the same host dispatch as onItemSelected; the "profile_id" extra carries the user name.
	 */
	@Override
	public void onProfilePictureSelected(String userName)
	{
		if (getSherlockActivity() instanceof TweetListActivity)
		{
			((TweetListActivity) getSherlockActivity()).openProfile(userName);
		}
		else if(getSherlockActivity() instanceof TweetSearchActivity)
		{
			Intent intent = new Intent(getSherlockActivity(), TweetProfileActivity.class);
			intent.putExtra("profile_id", userName);
			startActivity(intent);
		}
	}
}
