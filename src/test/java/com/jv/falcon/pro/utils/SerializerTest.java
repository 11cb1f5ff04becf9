/*
 * Round-trips twitter4j statuses through Serializer.saveTweets and loadTweets in the Robolectric
 * app context. It checks that order, id, text and user survive, and that loading before any save
 * gives an empty list.
 */
package com.jv.falcon.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.Status;
import twitter4j.json.DataObjectFactory;

@RunWith(RobolectricTestRunner.class)
public class SerializerTest {
	/**
	 * Builds a minimal status from JSON with a fixed date and user. The text is inserted raw, so
	 * it must contain no quote or backslash.
	 */
	private static Status status(long id, String text) throws Exception {
		return DataObjectFactory.createStatus("{\"id\":" + id + ",\"text\":\"" + text
				+ "\",\"created_at\":\"Wed Aug 29 17:12:58 +0000 2012\",\"user\":{\"id\":7,\"screen_name\":\"bob\"}}");
	}

	@Test
	public void savedStatusesComeBackAndMissingFileGivesEmptyList() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Nothing has been saved yet in this fresh context, so loading must give an empty list
		// rather than null.
		assertTrue(Serializer.loadTweets(ctx).isEmpty());
		Serializer.saveTweets(ctx, Arrays.asList(status(5, "first"), status(6, "second")));
		List<Status> back = Serializer.loadTweets(ctx);
		assertEquals(2, back.size());
		assertEquals(5, back.get(0).getId());
		assertEquals("second", back.get(1).getText());
		assertEquals("bob", back.get(1).getUser().getScreenName());
	}
}
