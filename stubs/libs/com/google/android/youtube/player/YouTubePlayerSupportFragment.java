/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (a player, not rebuilt).
 * initialize() reports success at once with a player that records the video it is asked to load;
 * the fragment's view names that video.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private String mVideoId;
	private TextView mView;

	/**
	 * The key is ignored and success comes before initialize returns; the library checks the key
	 * and answers later.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			public void setFullscreen(boolean fullscreen) {
				// nothing to enlarge: the stand-in only names its video
			}

			public void loadVideo(String videoId) {
				mVideoId = videoId;
				showVideoId();
			}
		}, false);
	}

	/** The id of the video the player was last asked to load, or null. */
	public String getVideoId() {
		return mVideoId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new TextView(inflater.getContext());
		showVideoId();
		return mView;
	}

	private void showVideoId() {
		if (mView != null)
			mView.setText("YouTube video " + mVideoId);
	}
}
