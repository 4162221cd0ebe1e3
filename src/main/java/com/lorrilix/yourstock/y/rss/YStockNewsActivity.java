/*
 * Shows a news list for one stock whose number, name, type and source flag come from the intent
 * extras. onCreate builds a feed URL and hands it to a NewsLoader or an RssLoader, which fills the
 * list and reports back through the main-Looper NewsHandler. Source 0 gets a newsfeed URL for the
 * stock's symbol, and any other source gets a fixed RSS URL. The handler hides the loading bar for
 * what 1, 5 and 15, and also shows an error toast for 5 and 15. Tapping a row asks the loader for
 * that row's URL and company and opens the URL if it isn't empty.
 */
package com.lorrilix.yourstock.y.rss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import ads.AdBannerManager;
import rss.NewsLoader;
import rss.RssLoader;
import app.stock.AppConstants;
import app.stock.ExchangeMap;
import app.stock.StockPrefs;
import ui.ActionBarHelper;

/**
 * stock news screen
 */
public class YStockNewsActivity extends AppCompatActivity {
	private boolean adsEnabled = AppConstants.showRatePrompt;

	/**
	 * Runs on the main Looper, so hiding the bar and showing toasts happen on the UI thread.
	 */
	public class NewsHandler extends Handler {
		public NewsHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 15:
					hideLoading();
					onNewsError(getResString(2131689655));
					break;
				case 1:
					hideLoading();
					break;
				case 5:
					hideLoading();
					onNewsError(getResString(2131689656));
					break;
			}
		}
	}

	private String stockName;
	private String stockNumber;
	private String stockType;
	private NewsHandler handler;
	private ListView listView;
	private NewsLoader newsLoader;
	private int themeMode;
	private StockPrefs settings;
	/**
	 * Set by showLoading and cleared by hideLoading, so it follows the bar's visibility.
	 */
	private boolean loading = false;
	private boolean newsLoaded = false;

	/**
	 * error
	 */
	private void onNewsError(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * hide loading bar
	 */
	private void hideLoading() {
		loading = false;
		ProgressBar bar = findViewById(2131296487);
		bar.setVisibility(View.GONE);
	}

	/**
	 * show loading bar
	 */
	private void showLoading(String msg) {
		loading = true;
		ProgressBar bar = findViewById(2131296487);
		bar.setVisibility(View.VISIBLE);
		bar.setIndeterminate(true);
	}

	/**
	 * get resource string
	 */
	public String getResString(int resId) {

		return getString(resId);
	}

	/**
	 * onclick
	 * 處理新聞界面邏輯
	 */
	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String url = newsLoader.getUrl(position);
				String company = newsLoader.getCompany(position);

				// Rows whose URL is an empty string are ignored.
				if (!url.equals("")) {
					openUrl(url, company);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check theme
		settings = new StockPrefs(this);
		themeMode = settings.getTheme();

		if (themeMode == AppConstants.chartModeLine) {
			setContentView(2131492960);
		} else {
			setContentView(2131492961);
		}

		ActionBarHelper.setup(this, 2131296538);
		Bundle bundle = getIntent().getExtras();
		// The extras must include stockNumber, stockName, stockType and from; a missing
		// stockNumber makes trim throw.
		stockNumber = bundle.getString("stockNumber").trim();
		stockName = bundle.getString("stockName");
		stockType = bundle.getString("stockType");
		int from = bundle.getInt("from"); // 0:yahoo, other:rss

		TextView nameText = findViewById(2131296752);
		nameText.setText(stockName);
		listView = findViewById(2131296664);
		setupItemClick();

		handler = new NewsHandler();
		showLoading(getResString(2131689682));

		String url = "";

		if (from == 0) {
			newsLoader = new NewsLoader(listView, this, handler, themeMode);
			// A leading dot becomes a caret, every other dot becomes a dash, and only codes
			// without a caret get the exchange suffix. For example, "BRK.B" becomes "BRK-B" plus
			// the suffix, while ".ABC" becomes "^ABC" with no suffix.
			String code = ExchangeMap.mapIndexSymbol(stockType, stockNumber);
			if (code.startsWith(".")) {
				code = "^" + code.substring(1, code.length());
			}
			code = code.replace(".", "-");

			if (!code.startsWith("^")) {
				String exchSuffix = ExchangeMap.getYahooSuffix(stockType);
				code += exchSuffix;
			}

			url = "https://finance.mobile.yahoo.com/dp/newsfeed?all_content=1&category=" + code + "&device_os=2&region=HK&lang=zh-HK";
		} else {
			// RssLoader is stored in the NewsLoader field, so execute below and the row click work
			// the same way for either source.
			newsLoader = new RssLoader(listView, this, handler, themeMode);
			url = "https://hk.finance.yahoo.com/rss/";
		}

		newsLoader.execute(new String[] { url });

		if (adsEnabled) {
			AdBannerManager adHelper = new AdBannerManager(this);
			adHelper.load();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the loading flag and hides the bar when the screen is destroyed.
		hideLoading();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void openUrl(String url, String company) {
		// If showNews is true, the page opens in YNewsBrowserActivity; otherwise it opens in an
		// external browser.
		if (AppConstants.showNews) { // new app window
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", company);
			bundle.putBoolean("enableAdmob", true);
			bundle.putBoolean("isJavaScript", false);
			bundle.putBoolean("buttonLayoutVisibility", false);
			intent.putExtras(bundle);

			intent.setClass(YStockNewsActivity.this, YNewsBrowserActivity.class);
			startActivity(intent);
		} else { // new browser window
			try {
				Intent selector = new Intent();
				// The selector with a bare http URI limits the choice to apps that handle plain
				// web links, while the real intent still carries the article URL. Any exception,
				// such as no matching app, is swallowed.
				selector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
						.setData(Uri.fromParts("http", "", null));
				Intent intent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
						.setData(Uri.parse(url));
				intent.setSelector(selector);
				startActivity(intent);
			} catch (Exception ex) {

			}
		}
	}
}
