/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a player, not rebuilt).
 * The stand-in player always starts, so there is no failure to name.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	;

	/**
	 * Always false here; the library's answer depends on which failure occurred.
	 */
	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}
}
