/*
 * Checks two behaviours driven by settings through the real activities. One is the "Absolute
 * dates" preference switching the timeline's date text from elapsed to absolute. The other is the
 * tip and donate prompts that TweetListActivity starts on launch. click finds a preference by
 * title in the settings ListView and clicks it. date renders the first timeline row afresh and
 * reads its date text.
 */
package com.jv.falcon.pro.activities;

import static com.jv.falcon.pro.Jobs.idleUntil;
import static com.jv.falcon.pro.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.utils.Constants;
import com.jv.falcon.pro.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TwitterStandIn;
import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void absoluteDatesOnTheScreenChangeTheGetterAndTheTimeline() throws Exception {
		TwitterStandIn standIn = Jobs.standIn();
		Twitter alice = Jobs.signIn("alice");
		// After the refresh alice's own status is the only row, so row 0 is that tweet.
		Status s = alice.updateStatus("my own words");
		Jobs.refresh();
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListFragment timeline = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListAdapter rows = timeline.getListAdapter();
		idleUntil(() -> rows.getCount() == 1);
		// Before the setting, dates show elapsed time: digits followed by s, m, h or d.
		assertTrue(date(timeline).matches("\\d+[smhd]"));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The list and its adapter were built before the click. Matching the absolute text
		// afterwards shows the same adapter picks up the new format.
		click(settings, "Absolute dates");
		assertTrue(SettingsActivity.getAbsoluteDateFormatPref(settings));
		// The expected text is Utils.dateToStringShortText on the status's creation time in
		// milliseconds.
		assertEquals(Utils.dateToStringShortText(list, s.getCreatedAt().getTime()), date(timeline));
	}

	@Test
	public void tipConfirmedOnceIsNotShownAgainAndDonateComesOnItsLaunch() throws Exception {
		Jobs.standIn();
		Jobs.signIn("alice");
		// The count starts two below MAX_DONATE_POPUP_COUNT. The first launch below shows only the
		// tip, and the second shows only donate.
		prefs().edit().putInt(Constants.PREF_DONATE_POPUP_COUNT, Constants.MAX_DONATE_POPUP_COUNT - 2).commit();
		TweetListActivity list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		Intent tip = shadowOf(list).getNextStartedActivity();
		assertEquals(Constants.ACTION_SHOW_TUTORIAL01, tip.getAction());
		// One prompt per launch: the tip here, with donate not yet due.
		assertNull(shadowOf(list).getNextStartedActivity());
		Robolectric.buildActivity(TutorialActivity.class, tip).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Draining the looper after the positive button lets the confirmation be saved as
		// PREF_TUTORIAL_01_DONE.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean(Constants.PREF_TUTORIAL_01_DONE, false));

		list = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		// The second launch skips the confirmed tip and starts donate, and nothing else.
		assertEquals(Constants.ACTION_SHOW_DONATE, shadowOf(list).getNextStartedActivity().getAction());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	private static String date(ListFragment timeline) {
		// getView with no convertView builds the row afresh, so its text reflects the current date
		// setting.
		return ((TextView) timeline.getListAdapter().getView(0, null, timeline.getListView())
				.findViewById(R.id.widget_list_data_date)).getText().toString();
	}

	/** Clicks the preference of that title in the screen's list, as a tap does. */
	public static void click(SettingsActivity screen, String title) {
		ListView prefs = screen.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			// contentEquals compares the title as a CharSequence, so the title need not be a
			// String to match.
			if (title.contentEquals(((Preference) prefs.getAdapter().getItem(i)).getTitle())) {
				// The row's own view is passed, so the list dispatches the click to that
				// preference. The looper is then drained so its effects are applied before
				// returning.
				prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No title matched in the whole adapter; the AssertionError names the missing title.
		throw new AssertionError("no preference " + title);
	}
}
