/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity (com.slidingmenu.lib), which Maven Central does
 * not serve. Written from the app's calls: a SherlockFragmentActivity whose content is wrapped in a
 * FrameLayout together with a behind (left) menu and a secondary (right) menu. A shown menu is
 * VISIBLE and the content slides aside by the menu's width; a hidden menu is GONE.
 */
package com.slidingmenu.lib.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private FrameLayout mRoot;
	private View mContent, mBehind, mSecondary;

	@Override
	public void setContentView(int layoutResId) {
		setContentView(getLayoutInflater().inflate(layoutResId, root(), false));
	}

	@Override
	public void setContentView(View v) {
		if (mContent != null)
			root().removeView(mContent);
		mContent = v;
		root().addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(int layoutResId) {
		mBehind = addMenu(mBehind, layoutResId, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutResId) {
		mSecondary = addMenu(mSecondary, layoutResId, Gravity.RIGHT);
	}

	/** Left menu to content and back; from the right menu it goes to the content. */
	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		show(mBehind, 1);
	}

	public void showSecondaryMenu() {
		show(mSecondary, -1);
	}

	public void showContent() {
		show(null, 0);
	}

	public boolean isMenuShowing() {
		return isShown(mBehind) || isShown(mSecondary);
	}

	private static boolean isShown(View menu) {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	/** The frame is the activity's content view from the first of these calls on. */
	private FrameLayout root() {
		if (mRoot == null) {
			mRoot = new FrameLayout(this);
			super.setContentView(mRoot);
		}
		return mRoot;
	}

	/** Menus sit under the content, four fifths of the screen wide: the content moves aside that far. */
	private View addMenu(View old, int layoutResId, int gravity) {
		if (old != null)
			root().removeView(old);
		View menu = getLayoutInflater().inflate(layoutResId, root(), false);
		menu.setVisibility(View.GONE);
		root().addView(menu, 0, new FrameLayout.LayoutParams(menuWidth(), FrameLayout.LayoutParams.MATCH_PARENT, gravity));
		return menu;
	}

	/**
	 * The width is fixed at four fifths of the screen, e.g. 864 of 1080 pixels, whereas the
	 * library takes it from the offset or width the activity sets.
	 */
	private int menuWidth() {
		return getResources().getDisplayMetrics().widthPixels * 4 / 5;
	}

	/** Shows the given menu (null: none), hides the other and moves the content by direction * menu width. */
	private void show(View menu, int direction) {
		if (mBehind != null)
			mBehind.setVisibility(menu == mBehind ? View.VISIBLE : View.GONE);
		if (mSecondary != null)
			mSecondary.setVisibility(menu == mSecondary ? View.VISIBLE : View.GONE);
		if (mContent != null)
			mContent.setTranslationX(menu == null ? 0 : direction * menuWidth());
	}
}
