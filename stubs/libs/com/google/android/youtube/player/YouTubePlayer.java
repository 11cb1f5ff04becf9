/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer (a player, not rebuilt): the members
 * TweetReader calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setFullscreen(boolean fullscreen);

	void loadVideo(String videoId);

	/** What a player comes from (here the fragment). */
	public interface Provider {
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}
}
