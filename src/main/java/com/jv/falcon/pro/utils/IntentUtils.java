/*
 * Collects the app's per-tweet actions: sharing, replying and retweeting through intents, and
 * favoriting, deleting, blocking, reporting and saved-search changes through twitter4j calls, plus
 * the dialogs that start them. Most network actions check connectivity on the caller's thread,
 * call Twitter in doInBackground, then edit the "prefs" SharedPreferences and show a Crouton or
 * Toast in onPostExecute on the UI thread. Saved searches, their ids, blocked users and muted
 * keywords are stored as strings of entries each followed by "%%". They are read with split and
 * case-insensitive matching, and edited by appending or with removeEntry. The tweet menu's mute
 * row builds candidate words and hands them to the mute picker, which saves each one through
 * addMuteKeyword; linkifyText turns user and hashtag matches into in-app click handlers.
 */
package com.jv.falcon.pro.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.TweetListActivity;
import com.jv.falcon.pro.activities.TweetProfileActivity;
import com.jv.falcon.pro.activities.TweetSearchActivity;
import com.jv.falcon.pro.activities.TweetWriter;
import com.jv.falcon.pro.adapters.MenuListAdapter;
import com.jv.falcon.pro.data.TweetProvider;
import com.jv.falcon.pro.service.DataLoader;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class IntentUtils {
    /**
     * Row positions of the tweet menu in createDialog; its switch compares the clicked position
     * with these values, so the MenuListAdapter rows must appear in this order.
     */
    public static final int DELETE_TWEET = 0;
    public static final int MUTE = 1;
    public static final int BLOCK_USER = 2;
    public static final int REPORT_USER = 3;
    public static final int OPEN_LINK = 4;

    /**
     * Row positions of R.array.image_actions_array, matched by the switch in
     * createImageOptionDialog.
     */
    public static final int OPEN_IN_BROWSER = 0;
    public static final int SAVE_IMG = 1;

    // SHARE TWEET INTENT
    public static void shareTweet(Context ctx, String imgURL, String tweet) {
        // A plain-text ACTION_SEND is shown through a chooser, so the user picks the receiving
        // app.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // With an image URL the shared text puts the image link first; with a null tweet no text
        // extra is added at all, but the chooser still opens.
        if (imgURL != null && imgURL.length() > 0 && tweet != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, imgURL.replace("%IMG%", "") + " | " + tweet.replace("%L%", "").replace("http://", "").replace(imgURL, ""));
        } else if (tweet != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, tweet);
        }
        try {
            // Any failure to start the chooser is swallowed, so the call ends with nothing shown.
            ctx.startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception e) {
        }
    }

    // REPLY TWEET INTENT
    public static void replyTweet(Context ctx, String tweet, long tweetid, String username) {

        // A null tweet does nothing; otherwise TweetWriter is opened with the "reply" action and
        // the reply context as extras.
        if (tweet != null) {
            Intent intent = new Intent(ctx, TweetWriter.class);
            intent.setAction("reply");
            ArrayList<String> mentionList = Utils.extractUsernames(tweet);
            // The mentions extra is added only when the tweet names at least one user, so the
            // writer sees it absent rather than empty.
            if (mentionList != null && mentionList.size() > 0) {
                intent.putExtra("com.jv.falcon.pro.mentions", mentionList);
            }

            intent.putExtra("com.jv.falcon.pro.status", tweet.replace("%L%", ""));
            intent.putExtra("com.jv.falcon.pro.username", username);
            intent.putExtra("com.jv.falcon.pro.tweetid", tweetid);
            ctx.startActivity(intent);

        }
    }

    // RETWEET INTENT
    public static void reTweet(Context ctx, String tweet, long tweetid, String username) {

        if (tweet != null) {
            Intent intent = new Intent(ctx, TweetWriter.class);
            // Same extras as a reply except for the mention list, told apart by the "retweet"
            // action string.
            intent.setAction("retweet");

            intent.putExtra("com.jv.falcon.pro.username", username);
            intent.putExtra("com.jv.falcon.pro.status", tweet.replace("%L%", ""));
            intent.putExtra("com.jv.falcon.pro.tweetid", tweetid);
            ctx.startActivity(intent);
        }
    }

    // MARK TWEET AS FAVOURITE
    public static void setTweetAsFavourite(final Context context, final long tweetId, boolean now) {

        // Each network action here uses this pattern: the id goes in through execute, the Twitter
        // call runs off the UI thread, and the Boolean result reaches onPostExecute on the UI
        // thread.
        AsyncTask<Long, Integer, Boolean> t = new AsyncTask<Long, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Long... params) {
                // A Twitter instance is built per call from the context, so nothing is shared
                // between concurrent tasks.
                final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                try {
                    twitter.createFavorite(params[0]);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    // A TwitterException is only printed; false means onPostExecute shows nothing.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                }
            }

        };

        // When now is true the favorite is sent at once, without a connectivity check; otherwise
        // it is only recorded locally.
        if (now) {
            t.execute(tweetId);
        } else {
            // Offline: queue the id so the favorite can be sent later
            final SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            final String previousQueuedIds = settings.getString("queuedFavIds", "");
            // Ids are appended with a ";" after each, e.g. "12;" then id 34 gives "12;34;"; the
            // same id can be queued more than once since nothing checks for it.
            settings.edit().putString("queuedFavIds", previousQueuedIds + tweetId + ";").commit();
            try {
                // The confirmation appears although nothing has been sent yet; the cast sits in a
                // try, so a context that is not a SherlockFragmentActivity just prints the error.
                Crouton.makeText((SherlockFragmentActivity) context, "Favorite added", Style.CONFIRM).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // REMOVE TWEET AS FAVOURITE
    public static void removeTweetAsFavourite(final Context context, final long tweetId) {

        // destroyFavorite runs in the background; the confirmation Crouton is shown only after
        // Twitter accepted the call.
        AsyncTask<Long, Integer, Boolean> t = new AsyncTask<Long, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Long... params) {
                final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                try {
                    twitter.destroyFavorite(params[0]);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    try {
                        Crouton.makeText((SherlockFragmentActivity) context, "Favorite removed", Style.CONFIRM).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        };

        // Connectivity is checked before starting the task, so offline calls show an alert and
        // never reach Twitter.
        if (Utils.isConnectedToInternet(context)) {
            t.execute(tweetId);
        } else {
            Crouton.makeText((SherlockFragmentActivity) context, "No Internet connection", Style.ALERT).show();
        }
    }

    // DELETE TWEET FROM USER ACCOUNT
    public static void deleteTweet(final Context context, final long tweetId) {

        // Deletes the tweet on Twitter first; the local copy is removed only if that succeeds.
        AsyncTask<Long, Integer, Boolean> t = new AsyncTask<Long, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Long... params) {
                final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                try {
                    twitter.destroyStatus(params[0]);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    try {
                        // The local row is addressed by appending the tweet id to
                        // CONTENT_URI_ITEM, e.g. id 987 becomes CONTENT_URI_ITEM/987.
                        context.getContentResolver().delete(Uri.withAppendedPath(TweetProvider.CONTENT_URI_ITEM, "" + tweetId), null, null);
                        Crouton.makeText((SherlockFragmentActivity) context, "Tweet deleted", Style.CONFIRM).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        };

        if (Utils.isConnectedToInternet(context)) {
            t.execute(tweetId);
        } else {
            Crouton.makeText((SherlockFragmentActivity) context, "No Internet connection", Style.ALERT).show();
        }
    }

    // CREATE NEW SEARCH
    public static void createSearch(final Context context, final String searchQuery) {

        // A null or empty query is ignored before any preference or network access.
        if (searchQuery == null || searchQuery.length() == 0) {
            return;
        }

        final SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        boolean alreadySearched = false;
        // String.split drops trailing empty strings, so "cats%%dogs%%" gives [cats, dogs]; an
        // empty stored value gives one empty entry, which never matches since empty queries were
        // rejected above.
        String[] previousSearches = settings.getString("saved_searchces", "").split("%%");
        if (previousSearches != null && previousSearches.length > 0) {
            for (String searchString : previousSearches) {
                // Matching ignores case, so "Cats" counts as already saved when "cats" is stored.
                if (searchString.equalsIgnoreCase(searchQuery)) {
                    alreadySearched = true;
                    break;
                }
            }
            if (!alreadySearched) {

                AsyncTask<String, Integer, Boolean> t = new AsyncTask<String, Integer, Boolean>() {

                    // Written in doInBackground and read in onPostExecute, carrying the saved
                    // search Twitter returned to the UI thread.
                    SavedSearch mSearch;

                    @Override
                    protected Boolean doInBackground(String... params) {
                        final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                        try {
                            mSearch = twitter.createSavedSearch(params[0]);
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result && mSearch != null) {
                            try {

                                // The query list and the id list are appended together, so entry n
                                // of one belongs to entry n of the other; e.g. "a%%" and "11%%"
                                // plus query b with id 22 become "a%%b%%" and "11%%22%%".
                                String oldValue = settings.getString("saved_searchces", "");
                                String oldIds = settings.getString("saved_searchesIds", "");
                                SharedPreferences.Editor edit = settings.edit();
                                // The query stored is the one Twitter returned, not the text the
                                // user typed.
                                edit.putString("saved_searchces", oldValue + mSearch.getQuery() + "%%");
                                edit.putString("saved_searchesIds", oldIds + mSearch.getId() + "%%");
                                edit.commit();
                                Crouton.makeText((SherlockFragmentActivity) context, "Search Saved", Style.CONFIRM).show();
                                // The broadcast lets listeners reload their saved-search lists
                                // after the preferences are committed.
                                context.sendBroadcast(new Intent("com.jv.falcon.pro.broadcast_update_saved_searches"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                };

                if (Utils.isConnectedToInternet(context)) {
                    t.execute(searchQuery);
                } else {
                    Crouton.makeText((SherlockFragmentActivity) context, "No Internet connection", Style.ALERT).show();
                }

            } else {
                // Shown without any network call when the query is already in the stored list.
                Crouton.makeText((SherlockFragmentActivity) context, "Already Saved", Style.INFO).show();
            }
        }
    }

    // DELETE EXISTING SAVED SEARCH
    public static void deleteSearch(final Context context, final String searchQuery, final int id) {

        if (searchQuery == null || searchQuery.length() == 0) {
            return;
        }

        final SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        boolean alreadySearched = false;
        String[] previousSearches = settings.getString("saved_searchces", "").split("%%");
        if (previousSearches != null && previousSearches.length > 0) {
            for (String searchString : previousSearches) {
                if (searchString.equalsIgnoreCase(searchQuery)) {
                    alreadySearched = true;
                    break;
                }
            }
            // The network delete runs only when the query is in the local list; otherwise "Error"
            // is shown.
            if (alreadySearched) {

                AsyncTask<Integer, Integer, Boolean> t = new AsyncTask<Integer, Integer, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Integer... params) {
                        final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                        try {
                            // Twitter identifies the search by the id argument alone; searchQuery
                            // only serves the local check and list edit.
                            twitter.destroySavedSearch(params[0]);
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            try {

                                // Removal matches one whole entry, case included. The presence
                                // check above ignores case. The id list is edited the same way
                                // using the given id.
                                String newValue = removeEntry(settings.getString("saved_searchces", ""), searchQuery);
                                String newIds = removeEntry(settings.getString("saved_searchesIds", ""), "" + id);
                                SharedPreferences.Editor edit = settings.edit();
                                edit.putString("saved_searchces", newValue);
                                edit.putString("saved_searchesIds", newIds);
                                edit.commit();
                                Toast.makeText(context, "Search Deleted", Toast.LENGTH_SHORT).show();
                                context.sendBroadcast(new Intent("com.jv.falcon.pro.broadcast_update_saved_searches"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                };

                if (Utils.isConnectedToInternet(context)) {
                    t.execute(id);
                } else {
                    Crouton.makeText((SherlockFragmentActivity) context, "No Internet connection", Style.ALERT).show();
                }
            } else {
                Crouton.makeText((SherlockFragmentActivity) context, "Error", Style.ALERT).show();
            }
        }
    }

    // BLOCKS USER FOR SPECIFIC USERNAME
    public static void blockUser(final Context context, final String userName, final SharedPreferences prefs) {

        // Acts as a toggle: a name already in blocked_users is unblocked, any other name is
        // blocked. The lookup ignores case and runs before the task starts.
        boolean alreadyBlockedTmp = false;
        String[] blockedUsersArray = prefs.getString("blocked_users", "").split("%%");
        if (blockedUsersArray != null && blockedUsersArray.length > 0) {
            for (String searchString : blockedUsersArray) {
                if (searchString.equalsIgnoreCase(userName)) {
                    alreadyBlockedTmp = true;
                    break;
                }
            }
        }
        // The loop result is copied to a final local so the anonymous AsyncTask can capture it.
        final boolean alreadyBlocked = alreadyBlockedTmp;
        AsyncTask<String, Integer, Boolean> t = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                try {
                    if (alreadyBlocked) {
                        twitter.destroyBlock(params[0]);
                    } else {
                        twitter.createBlock(params[0]);
                    }
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    try {
                        String blockedUsers = prefs.getString("blocked_users", "");
                        if (alreadyBlocked) {
                            Crouton.makeText((SherlockFragmentActivity) context, "User unblocked", Style.INFO).show();
                            // Unblocking removes the exact stored entry through removeEntry, so
                            // only the name with matching case is removed.
                            prefs.edit().putString("blocked_users", removeEntry(blockedUsers, userName)).commit();
                        } else {
                            Crouton.makeText((SherlockFragmentActivity) context, "User blocked", Style.CONFIRM).show();
                            // Blocking appends the name plus "%%" to the stored list.
                            prefs.edit().putString("blocked_users", blockedUsers + userName + "%%").commit();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        };

        if (Utils.isConnectedToInternet(context)) {
            t.execute(userName);
        } else {
            Crouton.makeText((SherlockFragmentActivity) context, "No Internet connection", Style.ALERT).show();
        }
    }

    // REPORTS USERS FOR SPAM
    public static void reportUserForSpam(final Context context, final String userName, final SharedPreferences prefs) {

        Log.e("TAG", "zzzzzzzzzzzz  reportUserForSpam userName == " + userName);
        // Sends a spam report for the name; the result updates the same blocked_users list that
        // blockUser reads.
        AsyncTask<String, Integer, Boolean> t = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                final Twitter twitter = DataLoader.initTwitterInstance(context, null, null);

                try {
                    twitter.reportSpam(params[0]);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    try {
                        // Update sharedPrefrences
                        String blockedUsers = prefs.getString("blocked_users", "");
                        Crouton.makeText((SherlockFragmentActivity) context, "User reported", Style.CONFIRM).show();
                        // A reported name is added to blocked_users, so a later blockUser call for
                        // it takes the unblock branch.
                        prefs.edit().putString("blocked_users", blockedUsers + userName + "%%").commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unlike the other tasks here, failure is reported to the user.
                    Crouton.makeText((SherlockFragmentActivity) context, "Report failed", Style.ALERT).show();
                }
            }

        };

        // The already-reported check runs only when online; offline calls show the connection
        // alert instead.
        if (Utils.isConnectedToInternet(context)) {
            boolean alreadyBlocked = false;
            String[] blockedUsersArray = prefs.getString("blocked_users", "").split("%%");
            if (blockedUsersArray != null && blockedUsersArray.length > 0) {
                for (String searchString : blockedUsersArray) {
                    if (searchString.equalsIgnoreCase(userName)) {
                        alreadyBlocked = true;
                        break;
                    }
                }
            }
            // A name already in blocked_users, whether from a block or an earlier report, is not
            // reported again.
            if (!alreadyBlocked) {
                t.execute(userName);
            } else {
                Crouton.makeText((SherlockFragmentActivity) context, "Already Reported", Style.ALERT).show();
            }
        } else {
            Crouton.makeText((SherlockFragmentActivity) context, "No Internet connection", Style.ALERT).show();
        }
    }

    public static void addMuteKeyword(Context context, SharedPreferences prefs, String word) {
        // The stored keyword list is split on "%%" to count and search entries; an empty list
        // gives one empty entry.
        String[] muteWordsArray = prefs.getString("muted_keywords", "").split("%%");
        boolean alreadyMuted = false;

        // Adding is refused once more than 300 entries are stored: with 300 stored, one more is
        // accepted, making 301, and the next is refused.
        if (muteWordsArray != null && muteWordsArray.length > 300) {
            try {
                // Crouton calls are in try blocks, so a context that is not a
                // SlidingFragmentActivity just skips the message.
                Crouton.makeText((SlidingFragmentActivity) context, "Too many mutes !", Style.ALERT).show();
            } catch (Exception e) {
            }
        } else {
            if (muteWordsArray != null && muteWordsArray.length > 0) {
                for (String searchString : muteWordsArray) {
                    // Matching ignores case, so "#Cats" is not added when "#cats" is already
                    // muted.
                    if (searchString.equalsIgnoreCase(word)) {
                        alreadyMuted = true;
                        break;
                    }
                }
            }
            if (!alreadyMuted) {
                // The list is read again and the word appended with "%%", e.g. "#a%%" plus "@b"
                // becomes "#a%%@b%%".
                String mutedWords = prefs.getString("muted_keywords", "");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("muted_keywords", mutedWords + word + "%%");
                edit.commit();
            } else {
                try {
                    Crouton.makeText((SlidingFragmentActivity) context, "Already muted that", Style.ALERT).show();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void createDialog(final Context context, final String username, final long tweetId, final String url, final String tweetText) {

        // The same "prefs" file supplies the current user's name for the delete check and the
        // lists the actions edit.
        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(new MenuListAdapter(context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case DELETE_TWEET:
                        // Delete is offered only when the stored user_name equals the tweet author
                        // exactly, case included.
                        if (prefs.getString("user_name", "").equals(username)) {
                            deleteTweet(context, tweetId);
                        } else {
                            try {
                                Crouton.makeText((SlidingFragmentActivity) context, "Can't delete this Tweet", Style.ALERT).show();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case MUTE:
                        // Mute candidates are the author as "@username", then every user and
                        // hashtag found in the text; repeats are not removed.
                        ArrayList<String> wordList = new ArrayList<String>();
                        wordList.add("@" + username);
                        wordList.addAll(Utils.extractUsernames(tweetText));
                        wordList.addAll(Utils.extractHashtags(tweetText));

                        createMuteDialog(context, prefs, wordList.toArray(new String[wordList.size()]));
                        break;
                    case BLOCK_USER:
                        blockUser(context, username, prefs);
                        break;
                    case REPORT_USER:
                        reportUserForSpam(context, username, prefs);
                        break;

                    case OPEN_LINK:
                        try {
                            // An empty or null link shows "No link"; otherwise the "%IMG%" marker
                            // is removed before opening the URL with ACTION_VIEW.
                            if (url != null && url.length() > 0) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url.replace("%IMG%", ""))));
                            } else {
                                Crouton.makeText((SlidingFragmentActivity) context, "No link", Style.ALERT).show();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
                // The menu closes after any row, including rows whose action only showed an alert.
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void createMuteDialog(final Context context, final SharedPreferences prefs, final String[] muteWordArray) {

        // Holds the words currently checked; the mute dialog starts with none checked.
        final ArrayList<String> mSelectedItems = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Select a user/hashtag to mute").setIcon(R.drawable.ic_launcher)
                .setMultiChoiceItems(muteWordArray, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Checking adds the word and unchecking removes its first occurrence, so
                        // the list follows the checkbox state.
                        if (isChecked) {
                            mSelectedItems.add(muteWordArray[which]);
                        } else if (mSelectedItems.contains(muteWordArray[which])) {
                            mSelectedItems.remove(muteWordArray[which]);
                        }
                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                for (String word : mSelectedItems) {
                    // Each chosen word goes through addMuteKeyword, so duplicates and the
                    // 300-entry cap still apply one word at a time.
                    addMuteKeyword(context, prefs, word);
                }
                // Observers of CONTENT_URI_ALL are told the data changed, so lists that apply
                // mutes reload.
                context.getContentResolver().notifyChange(TweetProvider.CONTENT_URI_ALL, null);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public static void createManageMuteDialog(final Context context, final SharedPreferences prefs, final String[] muteWordArray) {

        // Initialize items
        final ArrayList<String> mSelectedItems = new ArrayList<String>();
        // Every stored keyword starts checked; unchecking one is how the user removes it.
        final boolean[] selectedItems = new boolean[muteWordArray.length];
        for (int i = 0; i < selectedItems.length && i < muteWordArray.length; i++) {
            selectedItems[i] = true;
            mSelectedItems.add(muteWordArray[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Select a user/hashtag to mute").setIcon(R.drawable.ic_launcher)
                .setMultiChoiceItems(muteWordArray, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            mSelectedItems.add(muteWordArray[which]);
                        } else if (mSelectedItems.contains(muteWordArray[which])) {
                            mSelectedItems.remove(muteWordArray[which]);
                        }
                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The whole stored list is replaced by the checked words, e.g. [a, b, c] with b
                // unchecked saves "a%%c%%"; unchecking all saves an empty string.
                String mutedWords = "";
                for (String word : mSelectedItems) {
                    mutedWords = mutedWords + word + "%%";
                }
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("muted_keywords", mutedWords);
                edit.commit();
                context.getContentResolver().notifyChange(TweetProvider.CONTENT_URI_ALL, null);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public static void linkifyText(final Context context, TextView tweetView, final String tweet) {

        // The text must be spannable so Linkify and the span swap below can attach spans to it.
        tweetView.setText(tweet, TextView.BufferType.SPANNABLE);

        Linkify.addLinks(tweetView, Linkify.ALL);
        Linkify.addLinks(tweetView, Utils.LinkifyTwitterUsers.TWITTER_USER_PATTERN, "user.falcon://", Utils.LinkifyTwitterUsers.twitterUsersMatchFilter, Utils.LinkifyTwitterUsers.twitterUsersTransformFilter);
        Linkify.addLinks(tweetView, Utils.LinkifyTwitterUsers.TWITTER_TAG_PATTERN, "tag.falcon://", Utils.LinkifyTwitterUsers.twitterTagMatchFilter, Utils.LinkifyTwitterUsers.twitterTagTransformFilter);

        // Replace user and tag links with in-app handlers
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(tweetView.getText());
        // The builder copies the text with its spans so they can be replaced before the result is
        // set back on the view.
        URLSpan[] underlines = strBuilder.getSpans(0, tweetView.getText().length() - 1, URLSpan.class);
        for (URLSpan span : underlines) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);

            // Only spans with the two custom prefixes are replaced; ordinary web, mail and phone
            // links keep their URLSpan.
            if (span.getURL().startsWith("user.falcon://")) {
                // The profile id is the span URL with the prefix removed, i.e. whatever text the
                // user transform filter produced.
                final String profileId = span.getURL().replace("user.falcon://", "");
                ClickableSpan myActivityLauncher = new ClickableSpan() {
                    public void onClick(View view) {
                        // Inside TweetListActivity the profile opens in place; any other context
                        // starts TweetProfileActivity with the id as an extra.
                        if (context instanceof TweetListActivity) {
                            ((TweetListActivity) context).openProfile(profileId);
                        } else {
                            Intent detailIntent = new Intent(context, TweetProfileActivity.class);
                            detailIntent.putExtra("profile_id", profileId);
                            context.startActivity(detailIntent);
                        }
                    }
                };
                // The new span takes the old span's exact start, end and flags, so the visible
                // link range is unchanged.
                strBuilder.removeSpan(span);
                strBuilder.setSpan(myActivityLauncher, start, end, flags);
            } else if (span.getURL().startsWith("tag.falcon://")) {
                final String query = span.getURL().replace("tag.falcon://", "");
                ClickableSpan myActivityLauncher = new ClickableSpan() {
                    public void onClick(View view) {
                        // Inside TweetListActivity the search is shown in place; elsewhere
                        // TweetSearchActivity is started with the query.
                        if (context instanceof TweetListActivity) {
                            ((TweetListActivity) context).showSearch(query);
                        } else {
                            Intent detailIntent = new Intent(context, TweetSearchActivity.class);
                            detailIntent.putExtra("searchQuery", query);
                            context.startActivity(detailIntent);
                        }
                    }
                };
                strBuilder.removeSpan(span);
                strBuilder.setSpan(myActivityLauncher, start, end, flags);
            }
        }
        tweetView.setText(strBuilder, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is needed for clicks on the spans to reach their onClick handlers.
        tweetView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void createImageOptionDialog(final Context context, final String imgURL) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Item positions from the string array are compared with OPEN_IN_BROWSER and SAVE_IMG.
        builder.setTitle("Choose an action").setIcon(R.drawable.ic_launcher).setItems(R.array.image_actions_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case OPEN_IN_BROWSER:
                        // Open in browser
                        Intent imgInBrowser = new Intent(Intent.ACTION_VIEW);
                        String finalImgUrl = imgURL.replace("%IMG%", "");
                        if (finalImgUrl.startsWith("http://instagr.am/p/")) {
                            finalImgUrl = finalImgUrl.replace("media/?size=l", "");
                        }
                        imgInBrowser.setData(Uri.parse(finalImgUrl));

                        try {
                            context.startActivity(imgInBrowser);
                        } catch (Exception e) {
                            Log.e("Falcon", "imageLayout::onClick", e);
                        }
                        break;
                    case SAVE_IMG:
                        try {
                            // The Handler is created on the thread running the dialog click, so
                            // the completion Toast is posted back to it.
                            final Handler h = new Handler();
                            Toast.makeText(context, "Downloading to FalconPro/SavedPics/", Toast.LENGTH_SHORT).show();
                            // The file name comes from the current time formatted by
                            // Utils.photoNameFormat plus ".jpeg".
                            final String filename = Utils.photoNameFormat.format(new Date()) + ".jpeg";
                            // A malformed URL throws here and is caught below, before any thread
                            // starts; the "Downloading" Toast has already been shown.
                            final URL finalUrl = new URL(imgURL.replace("%IMG%", ""));
                            final Thread t = new Thread() {
                                public void run() {
                                    // The download runs on its own thread; a negative time means
                                    // no completion Toast is shown.
                                    final long time = ImageManager.DownloadFromUrlToSD(finalUrl, filename, context);
                                    if (time >= 0) {
                                        h.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(context, "Image Downloaded in " + time + " sec", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            };
                            t.start();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Removes one whole entry from a list stored as "a%%b%%"; the "%%" put in front bounds the
     * first entry like the others and is taken off again, so removing "cats" keeps "fat cats".
     */
    private static String removeEntry(String list, String entry) {
        // Both ends get "%%" so the match covers whole entries: list "a%%b%%" and entry "b" give
        // "%%a%%b%%", then "%%a%%", then "a%%"; an entry that is absent leaves the list unchanged.
        return ("%%" + list).replace("%%" + entry + "%%", "%%").substring(2);
    }
}
