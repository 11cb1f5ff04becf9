/*
 * Swaps the list fragment's standard list for a pull-to-refresh list at view creation and hands
 * that wrapper to subclasses. The fragment's default layout is built first, then the plain list is
 * found by its standard id and replaced in place. Callers may use getPullToRefreshListView only
 * after onCreateView has run.
 */
package com.jv.falcon.pro.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * A list fragment whose list can be pulled to refresh. The ListFragment's own list is swapped for
 * a PullToRefreshListView, whose inner ListView carries android.R.id.list, so getListView()
 * returns that inner list.
 */
public class PullToRefreshListFragment extends SherlockListFragment {

	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		ListView list = (ListView) layout.findViewById(android.R.id.list);
		// The wrapper takes the old list's slot in the same parent, at the same index and with the
		// same layout params, so sibling views keep their order and sizing.
		ViewGroup parent = (ViewGroup) list.getParent();
		int index = parent.indexOfChild(list);
		parent.removeViewAt(index);
		mPullToRefreshListView = new PullToRefreshListView(inflater.getContext());
		parent.addView(mPullToRefreshListView, index, list.getLayoutParams());
		return layout;
	}

	public PullToRefreshListView getPullToRefreshListView() {
		// Null until onCreateView has run.
		return mPullToRefreshListView;
	}
}
