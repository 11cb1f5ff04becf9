package com.pelleren;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PellerenViewTest {
	@Test
	public void titleShowsManifestVersion() {
		PellerenView view = new PellerenView(RuntimeEnvironment.getApplication());
		TextView title = (TextView) view.findViewWithTag("form_title");
		assertEquals("Submit Feedback (v1.0 )", title.getText().toString());
	}
}
