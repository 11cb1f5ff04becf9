/*
 * Marks the token around the cursor as the run of non-whitespace characters, and ends a completed
 * token with a space.
 */
package com.jv.falcon.pro.utils;

import android.widget.MultiAutoCompleteTextView;

/**
 * Completion tokens are the words between spaces ("@name" in the tweet writer).
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	/**
	 * Walks forward to the next whitespace or the end of the text.
	 */
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	public CharSequence terminateToken(CharSequence text) {
		// The trailing space lets the next word start a new token.
		return text + " ";
	}
}
