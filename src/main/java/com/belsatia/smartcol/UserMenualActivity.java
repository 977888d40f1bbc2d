/*
 * Shows a user manual web page, loading it fresh from the network each time the activity is
 * created, and lets the back key step through page history before leaving.
 */
package com.belsatia.smartcol;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserMenualActivity extends Activity {
	
	private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermenual);
        mWebView = findViewById(R.id.menualWv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Disabling the cache and clearing cache and history make the manual load anew instead of
        // showing a stale copy.
        mWebView.getSettings().setCacheMode (WebSettings.LOAD_NO_CACHE);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.setInitialScale(100);
         
        // Without a WebViewClient, link clicks would open an external browser instead of staying
        // in this view.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
         
        mWebView.loadUrl("http://www.manual-host.example/rfamguide/intro.htm");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back returns to the previous page until the history runs out, then closes the activity
        // as usual.
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }  
}
