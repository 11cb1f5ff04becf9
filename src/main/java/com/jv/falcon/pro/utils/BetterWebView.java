/*
 * A WebView subclass that adds nothing; both constructors pass straight to WebView, the second so
 * layouts can inflate it.
 */
package com.jv.falcon.pro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The tweet reader's web view (R.id.webView).
 */
public class BetterWebView extends WebView {

	public BetterWebView(Context context) {
		super(context);
	}

	public BetterWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
