/*
 * Holds app-wide constants: preference keys, intent extra and action names, broadcast action
 * strings, URL prefixes, text markers and numeric request codes. Every member is a public static
 * field that other classes read directly, with no instance needed. Most extra names are built by
 * appending a suffix to the package name, so they share one namespace.
 */
package com.jv.falcon.pro.utils;

public class Constants {
    //fake 'debug' boolean so optimizers can remove all code when required
    public static final boolean _debug = false;
    /**
     * Prefix for the extra-name constants below; because each is a concatenation of constants, it
     * resolves to one fixed string, for example EXTRA_TWEET_ID becomes com.jv.falcon.pro.tweetid.
     */
    public static final String PACKAGE = "com.jv.falcon.pro";

    public static final String TAG = "Falcon";
    public static final String OAuthConsumerKey = "YOUR_OAUTH_CONSUMER_KEY";
    public static final String OAuthConsumerSecret = "YOUR_OAUTH_CONSUMER_SECRET";

    public static final String TwitPicKey = "YOUR_TWITPIC_KEY";
    public static final String tweetMarkerApiKey = "YOUR_TWEETMARKER_API_KEY";

    /**
     * Written out in full rather than built from PACKAGE, so it does not follow a change to
     * PACKAGE; the broadcast action strings further down are written the same way.
     */
    public static final String CUSTOM_UPDATE_NORMAL = "com.jv.falcon.pro.CUSTOM_UPDATE_NORMAL";

    public static final String PREFS_FILE = "prefs";
    public static final String QUEUED_FAVORITE_IDS = "queuedFavIds";

    /**
     * Each name is PACKAGE plus a dot and a suffix; the side that stores a value and the side that
     * reads it must use the same constant, or the lookup finds nothing.
     */
    public static final String EXTRA_FORCE_REFRESH = Constants.PACKAGE + ".forceRefresh";
    public static final String EXTRA_REFRESH_WIDGET = Constants.PACKAGE + ".refreshWidget";
    public static final String EXTRA_FILTER_MODE = Constants.PACKAGE + ".filterMode";
    public static final String EXTRA_SCREEN_NAME = Constants.PACKAGE + ".screenName";
    public static final String EXTRA_TWEET_ID = Constants.PACKAGE + ".tweetid";
    public static final String EXTRA_VIEW_MODE = Constants.PACKAGE + ".viewmode";
    public static final String EXTRA_TYPE = Constants.PACKAGE + ".type";
    public static final String EXTRA_SAVED_TWEET = Constants.PACKAGE + ".savedTweet";

    public static final String MENTIONS_EXTRA = Constants.PACKAGE + ".mentions";

    public static final String TWEET_EXTRA = Constants.PACKAGE + ".status";
    public static final String POS_EXTRA = Constants.PACKAGE + ".positionextra";
    public static final String USERNAME_EXTRA = Constants.PACKAGE + ".username";

    public static final String COMPOSE_ACTION = "compose";
    public static final String RETRY_ACTION = "retry";
    public static final String DM_ACTION = "dm";
    public static final String RETWEET_ACTION = "retweet";
    public static final String REPLY_ACTION = "reply";

    /**
     * None of these percent-delimited markers, nor IMG_MARKER or LINK_MARKER below, contains the
     * two-character SEPARATOR as a substring.
     */
    public static final String RETWEET_MARKER = "%RT%";
    public static final String SEPARATOR = "%%";

    public static final String TYPE_GB = "gingerbreadType";
    public static final String TYPE_ICS = "icsTypeList";
    public static final String TYPE_ICS_GRID = "icsTypeGrid";

    /**
     * Saved values are looked up by the exact key string, so changing a string here, not just the
     * constant's name, leaves values stored under the old key unreadable.
     */
    public static final String lastReadTweetIdPref = "last_read_tweet";
    public static final String lastReadMentionIdPref = "last_read_mention";
    public static final String lastDMIdPref = "last_read_dm";
    /**
     * These differ from the local last-read keys above only by their TM_ prefix and wording, so
     * the two sets are stored separately.
     */
    public static final String tweetMarkerLastTimelineId = "TM_last_timeline_id";
    public static final String tweetMarkerLastMentionsId = "TM_last_mentions_id";
    public static final String tweetMarkerLastDMId = "TM_last_dm_id";

    public static final String userNamePref = "user_name";
    public static final String blockedUsersPref = "blocked_users";
    public static final String mutedKeywordsPref = "muted_keywords";
    public static final String realUserNamePref = "real_user_name";
    public static final String userPicUrlPref = "user_pic_url";
    public static final String tokenPref = "twitter_access_token";
    public static final String tokenSecretPref = "twitter_access_token_secret";
    public static final String lastRefreshPref = "last_refresh";
    public static final String savedTweetPref = "saved_tweet";
    public static final String lastSearchQueryPref = "last_search_query_pref";
    public static final String mentionsCountPref = "mentions_count";
    public static final String dmCountPref = "dm_count";
    public static final String tweetCountPref = "tweet_count";
    public static final String followerCountPref = "follower_count_pref";
    public static final String followingCountPref = "following_count_pref";
    public static final String savedSearchesPref = "saved_searchces";
    public static final String savedSearchesIdsPref = "saved_searchesIds";
    public static final String savedListsPref = "saved_lists";
    public static final String savedListsIdsPref = "saved_listsIds";
    public static final String mentionViewPref = "mentionView";
    public static final String lastListReadIdPref = "last_list_read_id_";
    public static final String savedGlobalTrendsPref = "saved_global_trends";
    public static final String savedLocalTrendsPref = "saved_local_trends";
    public static final String savedLastPlacePref = "saved_last_place";
    public static final String previousSearchesPref = "previousSearches";
    public static final String shouldScroll = "shouldScroll";
    public static final String PREF_TWITTER_APP = "prefTwitterApp";
    public static final String PREF_DONATE_POPUP_COUNT = "donatePopupCount";
    /**
     * The stored strings do not follow the constant names in order: the RT key ends in 03 and the
     * picture key ends in 02.
     */
    public static final String PREF_TUTORIAL_01_DONE = "tutoria01done";
    public static final String PREF_TUTORIAL_RT_DONE = "tutoria03done";
    public static final String PREF_TUTORIAL_PIC_DONE = "tutoria02done";

    public static final String BROADCAST_UPDATE_FOLLOW_COUNT = "com.jv.falcon.pro.broadcast_update_follow_count";
    public static final String BROADCAST_UPDATE_LISTS = "com.jv.falcon.pro.broadcast_update_lists";
    public static final String BROADCAST_UPDATE_SAVED_SEARCHES = "com.jv.falcon.pro.broadcast_update_saved_searches";
    public static final String BROADCAST_UPDATE_GLOBAL_TRENDS = "com.jv.falcon.pro.broadcast_update_global_trends";
    public static final String BROADCAST_UPDATE_LOCAL_TRENDS = "com.jv.falcon.pro.broadcast_update_local_trends";

    public static final String URL_TWITTER_BASE = "http://mobile.twitter.com/";
    public static final String URL_OPEN_PROFILE = "user.falcon://";
    public static final String URL_OPEN_TWEET = "tweet.falcon://";
    public static final String URL_SEARCH_TAG = "tag.falcon://";
    /**
     * This and the next constant end with an open query parameter, so a domain or page address is
     * appended to form the full request.
     */
    public static final String URL_FAVICON = "http://s2.googleusercontent.com/s2/favicons?domain=";
    public static final String URL_INSTAPAPER = "http://www.instapaper.com/m?u=";
    public static final String URL_FAKE_IMG = "pic.twitter.com/xxxx";

    /**
     * Java-escaped regular expression that, at a word boundary, matches an http, https, ftp or
     * ftps scheme followed by a colon and two slashes, or a www prefix.
     */
    public static final String HTTP_MARKER = "\\b((ht|f)tp(s?)\\:\\/\\/|www.)";
    public static final String WWW_MARKER = "www.";
    public static final String IMG_MARKER = "%IMG%";
    public static final String LINK_MARKER = "%L%";

    public static final String YoutubePlayerApiKey = "YOUR_YOUTUBE_PLAYER_API_KEY";

    /**
     * The two codes differ, 9 and 5, so code comparing a returned request code against them can
     * tell the two requests apart.
     */
    public static final int CAMERA_REQUEST = 9;
    public static final int SELECT_PICTURE = 5;

    public static final String avatarFilePrefix = "thumb_";
    /**
     * 24*60*60*1000 gives 86,400,000 milliseconds; the product is computed in int and stays below
     * Integer.MAX_VALUE (2,147,483,647) before widening to long, whereas the same int product for
     * about 25 days or more would overflow.
     */
    public static long oneDay = 24*60*60*1000;

    public static final String ACTION_SHOW_LOGOUT = "ShowLogout";
    public static final String ACTION_SHOW_MUTES = "ShowMutes";
    public static final String ACTION_SHOW_DONATE = "ShowDonate";

    /**
     * 100 and 101 are distinct, so a handler comparing an item id against them can branch on which
     * of the two was chosen.
     */
    public static final int MENU_SHOW_FOLLOWERS = 100;
    public static final int MENU_SHOW_FOLLOWING = 101;
    public static final String TWITLONGER_URL = "http://www.twitlonger.com/api_post";
    public static final String ACTION_SHOW_TUTORIAL01 = "ShowTutorial01";
    public static final String ACTION_SHOW_TUTORIAL_RT = "ShowTutorialRT";
    public static final String ACTION_SHOW_TUTORIAL_PIC = "ShowTutorialPic";

    public static final int MAX_DONATE_POPUP_COUNT = 1000;
}
