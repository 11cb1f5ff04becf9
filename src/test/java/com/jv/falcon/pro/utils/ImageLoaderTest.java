/*
 * Checks ImageLoader's sample-size result, and checks that when two loads target one ImageView
 * only the later request's bitmap stays, even if the earlier load finishes last. The AsyncTask
 * executor is replaced with a list, so the test chooses the order in which the loads run.
 */
package com.jv.falcon.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.jv.falcon.pro.Jobs;
import com.jv.falcon.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@Test
	public void resourcesAreSampledAndOnlyTheLastRequestPaintsTheView() {
		ImageLoader loader = new ImageLoader(Jobs.app());
		BitmapFactory.Options landscape = new BitmapFactory.Options();
		landscape.outWidth = 800;
		landscape.outHeight = 600;
		assertEquals(3, loader.calculateInSampleSize(landscape, 300, 0)); // no height asked for

		// Both icons are 48 px; the later request, sampled to 12 px, ends first and stays.
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ImageView view = new ImageView(Jobs.app());
		loader.loadBitmapResource(view, R.drawable.ic_launcher, 0, 0);
		loader.loadBitmapResource(view, R.drawable.logo_rond, 12, 12);
		// Runs the second load's background task first, then idles the main looper so its result
		// reaches the view.
		tasks.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// The first load finishing afterwards must not replace the 12 px bitmap already shown.
		tasks.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
