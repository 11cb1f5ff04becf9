/*
 * Robolectric test of PellerenView: the title tagged form_title must show the manifest version,
 * and text typed into the field tagged pelleren_email must survive saving the view state and
 * restoring it into a new instance.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;

import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PellerenViewTest {
	@Test
	public void titleShowsManifestVersionAndTheTypedEmailSurvivesARotation() {
		PellerenView view = new PellerenView(RuntimeEnvironment.getApplication());
		TextView title = (TextView) view.findViewWithTag("form_title");
		assertEquals("Submit Feedback (v1.0 )", title.getText().toString());

		((TextView) view.findViewWithTag("pelleren_email")).setText("me@example.org");
		SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		view.saveHierarchyState(state);
		PellerenView rotated = new PellerenView(RuntimeEnvironment.getApplication());
		// Restoring matches saved states by view id, so the email field must get the same id in
		// both instances.
		rotated.restoreHierarchyState(state);
		assertEquals("me@example.org", ((TextView) rotated.findViewWithTag("pelleren_email")).getText().toString());
	}
}
