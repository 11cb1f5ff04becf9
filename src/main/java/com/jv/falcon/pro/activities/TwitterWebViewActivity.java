/*
 * Shows the page named by the launching intent's "URL" extra in a WebView and hands a verifier
 * back to the caller. The activity watches every navigation, and when a URL containing the
 * callback string appears it stops loading it. It then copies the "oauth_verifier" query parameter
 * into the intent that started it, sets RESULT_OK and finishes. Meanwhile the spinner shown at
 * creation is hidden when a page finishes, and load progress drives the action bar progress bar.
 */
package com.jv.falcon.pro.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.jv.falcon.pro.R;

public class TwitterWebViewActivity extends SherlockActivity {
	
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before any content is set; here the content view is
		// only set later, in onStart.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);	
		setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		setContentView(R.layout.twitter_webview);
		
		mIntent = getIntent();
		
		// The launching intent must carry a "URL" extra; with no extras at all, getExtras()
		// returns null and this line throws.
		String pageUrl = (String) mIntent.getExtras().get("URL");

		final WebView wv = (WebView) findViewById(R.id.webview);
		final Activity activity = this;
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                
				// Returning true keeps the WebView from loading the callback URL. The verifier,
				// which is null when the query lacks it, is added to the intent that started the
				// activity and returned with it.
				if (url.contains(getResources().getString(R.string.twitter_callback))) {
					Uri uri = Uri.parse(url);
					String oauthVerifier = uri.getQueryParameter("oauth_verifier");
					mIntent.putExtra("oauth_verifier", oauthVerifier);
					
					setResult(RESULT_OK, mIntent);
					finish();
					ret = true;
				}
				
				return ret;
			}

			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				setSupportProgressBarIndeterminateVisibility(false);
            }

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	
                
                try {
                    // The progress bar runs from 0 to 10000, so the WebView's 0–100 value is
                    // scaled: 45 becomes 4500.
                    setSupportProgress(progress * 100);
                }
                catch (Exception e) {            

                }
            }
        });

		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

		wv.getSettings().setLightTouchEnabled(false);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Each load bypasses the cache and goes to the network.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setJavaScriptEnabled(true);
        
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
        
		wv.loadUrl(pageUrl);
	}

}
