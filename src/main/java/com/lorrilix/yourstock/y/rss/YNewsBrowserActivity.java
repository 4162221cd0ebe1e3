/*
 * Shows the page whose URL comes in the intent extras inside a WebView with JavaScript and zoom
 * enabled. Load progress goes to a progress bar, and Back steps through the page history before
 * leaving the screen. When the URL starts with yahooChartUrl, the bar is hidden and no progress
 * callback is set. setupAds runs only when adsEnabled is true.
 */
package com.lorrilix.yourstock.y.rss;

import app.stock.AppConstants;
import app.stock.StockPrefs;

import Z0.d_2;
import Z0.g_2;
import Z0.h_2;
import Z0.i_2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class YNewsBrowserActivity extends Activity {
	private final String logTag = "NewsBrowserActivity";
	private StockPrefs settings;
	private WebView webView;
	private ProgressBar progressBar;
	private boolean adsEnabled = false;
	private i_2 adView;
	private boolean pageLoaded = false;
	private boolean adLoaded = false;

	@Override
	public void onBackPressed() {
		// Back walks the WebView's history first and leaves the screen only when there is no
		// earlier page.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 瀏覽網頁
	 */
	private void loadPage(String url) {
		webView = findViewById(2131296811);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());

		// Relies on onCreate setting the bar's visibility before it calls loadPage; a hidden bar
		// gets no progress callback.
		if (progressBar.getVisibility() != View.GONE) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					progressBar.setProgress(progress);
				}
			});
		}

		webView.loadUrl(url);
	}

	/**
	 * 設置廣告
	 */
	private void setupAds() {
		adView = new i_2(this);
		adView.setAdUnitId(AppConstants.bannerAdUnitId);
		adView.setAdSize(h_2.o);

		LinearLayout adContainer = findViewById(2131296524);
		adContainer.addView(adView);

		g_2 adRequest = new g_2.a_2().g();
		adView.b(adRequest);
		// The container stays hidden until the listener's k callback makes it visible.
		adContainer.setVisibility(View.GONE);

		adView.setAdListener(new d_2() {
			@Override
			public void k() {
				YNewsBrowserActivity.this.findViewById(2131296524).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492947);
		settings = new StockPrefs(this);
		Bundle bundle = getIntent().getExtras();
		// The extras must carry "url", otherwise this line throws.
		String url = bundle.getString("url");
		progressBar = findViewById(2131296599);
		progressBar.setProgress(0);

		if (url.startsWith(AppConstants.yahooChartUrl)) {
			progressBar.setVisibility(View.GONE);
		}

		loadPage(url);

		if (adsEnabled) {
			setupAds();
		}
	}
}
