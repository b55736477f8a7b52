package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;

/**
 * Shows the web page of the "url" extra; the title bar takes the page's title.
 */
public class BrowserActivity extends BaseActivity {

    private WebView webView;

    @Override
    public View onViewCreat() {
        // No title is set here. The page's title fills the bar once the page reports it.
        return View.inflate(this, R.layout.activity_browser, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (WebView) findViewById(R.id.wv_browser);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this screen, not in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Called again for each page loaded, so the bar follows navigation.
                setTitle(title);
            }
        });
        // The url extra is loaded as given. CaptureActivity passes the decoded QR text unchanged.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
