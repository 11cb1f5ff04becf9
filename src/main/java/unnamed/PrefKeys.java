/*
 * Holds only string constants. The CURRENT_ names point at the very same String objects as USER_ID
 * and USER_INDEX, so each pair compares equal with both == and equals.
 */
package unnamed;

/**
 * Keys of the per-user suffix on the count keys ("tweet_count" + id when the index is above 0).
 * CURRENT_USER and CURRENT_USER_INDEX are the same two keys under other names. Nothing writes
 * them yet, so the count keys carry no suffix.
 */
public class PrefKeys {
	public static final String USER_ID = "current_user_id";
	public static final String USER_INDEX = "current_user_index";
	public static final String CURRENT_USER = USER_ID;
	public static final String CURRENT_USER_INDEX = USER_INDEX;
}
