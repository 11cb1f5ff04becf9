/*
 * Exercises IntentUtils' tweet action menu through TweetListActivity's timeline: a long press on a
 * row, then its more button, then an item picked from the dialog by an IntentUtils constant. The
 * tests cover muting and unmuting through SettingsActivity, toggling a block, deleting only one's
 * own tweet, reporting once, opening a picture link, and the image save and browser options. The
 * fields hold the timeline fragment set by open and the row view that more last built, which is
 * reused while the same row is pressed again.
 */
package com.jv.falcon.pro.utils;

import static com.jv.falcon.pro.Jobs.idleUntil;
import static com.jv.falcon.pro.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.activities.SettingsActivity;
import com.jv.falcon.pro.activities.SettingsActivityTest;
import com.jv.falcon.pro.activities.TweetListActivity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TwitterStandIn;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {
	/**
	 * Set by open to the list fragment shown in content_frame.
	 */
	private ListFragment timeline;
	private View pressed;
	/**
	 * Starts at -1, so the first call to more always builds a row view.
	 */
	private int pressedRow = -1;

	@Test
	public void muteThenManageMutesChangesTheTimeline() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		standIn.as("bob").updateStatus("bread rises");
		standIn.as("carol").updateStatus("rain falls");
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		// The posts are stored before the screen opens, so the timeline loads with two rows.
		Jobs.refresh();
		TweetListActivity list = open();
		ListAdapter rows = timeline.getListAdapter();
		idleUntil(() -> rows.getCount() == 2);

		more(1, IntentUtils.MUTE); // bob's row
		AlertDialog mute = ShadowAlertDialog.getLatestAlertDialog();
		// The mute dialog lists the row's author as its first item.
		assertEquals("@bob", mute.getListView().getAdapter().getItem(0));
		shadowOf(mute).clickOnItem(0);
		// Checking item 0 and confirming mutes bob, and the list reloads without his row.
		mute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> rows.getCount() == 1);
		assertEquals("@carol", text(rows.getView(0, null, timeline.getListView()), R.id.widget_list_data_from));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivityTest.click(settings, "Manage mutes");
		AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(manage).clickOnItem(0); // unchecks @bob
		manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> rows.getCount() == 2);
		// With the only mute removed, muted_keywords is stored as an empty string rather than
		// removed.
		assertEquals("", prefs().getString("muted_keywords", null));
	}

	@Test
	public void blockThenBlockAgainUnblocks() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		standIn.as("bob").updateStatus("bread rises");
		alice.createFriendship("bob");
		Jobs.refresh();
		open();
		idleUntil(() -> timeline.getListAdapter().getCount() == 1);

		more(0, IntentUtils.BLOCK_USER);
		idleUntil(() -> prefs().getString("blocked_users", "").equals("bob%%"));
		assertTrue(alice.showFriendship("alice", "bob").isSourceBlockingTarget());
		more(0, IntentUtils.BLOCK_USER);
		idleUntil(() -> prefs().getString("blocked_users", "").isEmpty());
		assertFalse(alice.showFriendship("alice", "bob").isSourceBlockingTarget());
	}

	@Test
	public void deleteOnlyOwnReportOnceOpenLinkAndSaveImage() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice"), bob = standIn.as("bob");
		Status loaf = bob.updateStatus(new StatusUpdate("bread rises http://example.com/loaf")
				.media("loaf.png", new ByteArrayInputStream(TwitterStandIn.png(4, 4, 0xaa7733))));
		long bobs = loaf.getId();
		alice.updateStatus("my own words");
		alice.createFriendship("bob");
		Jobs.refresh();
		TweetListActivity list = open();
		ListAdapter rows = timeline.getListAdapter();
		idleUntil(() -> rows.getCount() == 2);

		more(1, IntentUtils.DELETE_TWEET); // bob's: refused
		more(0, IntentUtils.DELETE_TWEET);
		idleUntil(() -> rows.getCount() == 1);
		assertEquals(0, alice.getUserTimeline().size());
		assertEquals(bobs, alice.showStatus(bobs).getId());

		more(0, IntentUtils.REPORT_USER);
		// Reporting also blocks, setting blocked_users to 'bob%%'. The repeat report leaves no
		// state change to wait for, so a short sleep and a main-looper idle stand in for the wait
		// before the check for exactly one report.
		idleUntil(() -> prefs().getString("blocked_users", "").equals("bob%%"));
		more(0, IntentUtils.REPORT_USER); // already reported
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.List.of("alice>bob"), standIn.spamReports());

		more(0, IntentUtils.OPEN_LINK); // a picture row opens its picture
		// For a row with a picture, OPEN_LINK starts an activity on the media address, not on the
		// post's link.
		assertEquals(loaf.getMediaEntities()[0].getMediaURL(), shadowOf(list).getNextStartedActivity().getDataString());

		String picture = bob.verifyCredentials().getProfileImageURL();
		// Counts the files already in ImageManager.FULL_PATH, taking 0 when list returns null, so
		// the save shows up as exactly one more file.
		int saved = ImageManager.FULL_PATH.list() == null ? 0 : ImageManager.FULL_PATH.list().length;
		IntentUtils.createImageOptionDialog(list, "%IMG%" + picture); // a marked address is saved as well
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(IntentUtils.SAVE_IMG);
		idleUntil(() -> ImageManager.FULL_PATH.list() != null && ImageManager.FULL_PATH.list().length == saved + 1);
		IntentUtils.createImageOptionDialog(list, picture);
		// An unmarked address is opened in the browser unchanged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(IntentUtils.OPEN_IN_BROWSER);
		assertEquals(picture, shadowOf(list).getNextStartedActivity().getDataString());
	}

	private TweetListActivity open() {
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		timeline = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return list;
	}

	/** Long press on a timeline row (the same row keeps its quick actions), "more", then one of the more actions. */
	private void more(int row, int action) {
		if (row != pressedRow)
			pressed = timeline.getListAdapter().getView(row, null, timeline.getListView());
		pressedRow = row;
		// The long press opens the row's quick actions. The more button then shows the dialog
		// whose item index is the IntentUtils constant.
		pressed.findViewById(R.id.listElement).performLongClick();
		pressed.findViewById(R.id.moreButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
