/*
 * Shows a quote page for one stock whose number, name, type and id arrive as intent extras.
 * onCreate checks the type against AppConfig.EXCLUDED_TYPES and, if allowed, starts a
 * QuoteFetchThread on a Google Finance quote URL. MessageHandler is handed to that thread and runs
 * on the main looper. Message 1 carries semicolon-separated values and titles that fillQuotes
 * writes into paired views. Message 5 retries the fetch, and after enough failures, or on an empty
 * value string, the activity opens a Google search instead and finishes. The loading flag and the
 * quote button's enabled state change together through showLoading and hideProgress.
 */
package com.lorrilix.yourstock.alphabet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.y.combinechart.YCombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;
import ads.AdBannerManager;
import q0.QuoteFetchThread;
import ui.ActionBarHelper;
import util.AppConfig;

public class GooSingleActivity extends AppCompatActivity implements View.OnClickListener{
	private MessageHandler messageHandler;
	private Button
		newsButton,
		quoteButton,
		moreButton;
	private String
		stockNumber,
		stockName,
		stockType,
		stockId;
	private boolean showAds = AppConfig.SHOW_ADS;
	/**
	 * Set false in onCreate when stockType appears in AppConfig.EXCLUDED_TYPES; fetchQuote then
	 * returns at once and the views stay blank.
	 */
	private boolean quoteEnabled = true;
	/**
	 * True from showLoading until hideProgress; while true, back presses are refused and the news
	 * button leaves the quote button disabled.
	 */
	private boolean loading = false;
	/**
	 * Set in onDestroy and cleared in onResume; a failure message that arrives after destruction
	 * only hides the progress and starts no new fetch.
	 */
	private boolean destroyed = false;
	/**
	 * Counts failure messages since the last manual or initial fetch; reset to 0 in onCreate and
	 * when the quote button is pressed.
	 */
	private int retryCount = 0;
	/**
	 * Parallel to valueViewIds: the ith title goes into labelViewIds[i] and the ith value into
	 * valueViewIds[i], so at most nine fields are shown.
	 */
	private int[] labelViewIds = {
		R.id.labelTvOne,
		R.id.labelTvFour,
		R.id.labelTvFive,
		R.id.labelTvEight,
		R.id.labelTvTen,
		R.id.labelTvWeek,
		R.id.labelTvThirteen,
		R.id.labelTvSeventeen,
		R.id.labelTvEighteen
	};
	private int[] valueViewIds = {
		R.id.valueTvOne,
		R.id.valueTvFour,
		R.id.valueTvFive,
		R.id.valueTvEight,
		R.id.valueTvTen,
		R.id.valueTvWeek,
		R.id.valueTvThirteen,
		R.id.valueTvSeventeen,
		R.id.valueTvEighteen
	};
	private int[] unusedViewIds = {
		R.id.labelTvOne,
		R.id.labelTvFive,
		R.id.labelTvFour,
		R.id.labelTvEight,
		R.id.labelTvTen,
		R.id.labelTvWeek,
		R.id.labelTvEighteen,
		R.id.labelTvSeventeen
	};
	/**
	 * Parallel to chineseLabels by index; translateLabel swaps an exact English title for the
	 * Chinese entry at the same position.
	 */
	private String[] englishLabels = {
		"Previous close",
		"Day range",
		"Year range",
		"Market cap",
		"Volume",
		"P/E ratio",
		"Dividend yield",
		"Primary exchange",
		"CDP Climate Change Score",
		"Avg Volume"
	};
	private String[] chineseLabels = {
		"前次收盤價",
		"當日股價範圍",
		"一年股價範圍",
		"總市值",
		"成交量",
		"本益比",
		"殖利率",
		"證券交易所",
		"CDP氣候變遷分數",
		"平均交易量"
	};

	/**
	 * Drops any message once the weak reference returns null, and updates views only on the main
	 * thread because it is bound to the main looper.
	 */
	public class MessageHandler extends Handler {
		private final WeakReference activityRef;
		public MessageHandler(GooSingleActivity activity) {
			super(Looper.getMainLooper());
			activityRef = new WeakReference(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			GooSingleActivity activity = (GooSingleActivity) activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				// quote fetched
				case 1:
					Bundle data = msg.getData();
					String rtnValue = data.getString("rtnValue");
					String rtnTitle = data.getString("rtnTitle");
					// An empty value string means no quote, so the page is replaced by a Google
					// search. A null value goes to fillQuotes instead, where split throws inside
					// its try and no view changes.
					if ("".equals(rtnValue)) {
						openGoogleFallback();
					} else {
						fillQuotes(rtnValue, rtnTitle);
						hideProgress();
					}
					break;
				// fetch failed: retry, then fall back to a Google search
				case 5:
					if (destroyed) {
						hideProgress();
					} else {
						Log.d("", "jdoe sing connectCount="+retryCount);
						// With the count starting at 0, failures seen at counts 0 to 4 each start
						// a new fetch. The failure seen at count 5 opens the fallback, so there
						// are five retries after the first attempt.
						if (retryCount <5) {
							fetchQuote();
						} else {
							hideProgress();
							openGoogleFallback();
						}
						retryCount++;
					}
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Each call starts a new thread; for example, stockNumber 0005 with type T requests
	 * .../finance/quote/0005:T. The message it sends back is handled above.
	 */
	private void fetchQuote() {
		if (!quoteEnabled) {
			return;
		}
		String cHint = getString(R.string.waiting);
		showLoading(cHint);
		String mURL = "https://www.google.com.hk/finance/quote/" + stockNumber + ":" + stockType;
		QuoteFetchThread fetchThread = new QuoteFetchThread(GooSingleActivity.this, messageHandler, mURL);
		fetchThread.start();
	}
	private void showLoading(String cHint) {
		// Disabling the button first keeps a second tap from starting a parallel fetch while this
		// one runs.
		disableQuoteButton();
		loading = true;
		ProgressBar pbGet = findViewById(R.id.pbGet);
		pbGet.setVisibility(View.VISIBLE);
		pbGet.setIndeterminate(true);
	}
	private void hideProgress() {
		ProgressBar pbGet = findViewById(R.id.pbGet);
		pbGet.setVisibility(View.GONE);
		loading = false;
		enableQuoteButton();
	}
	/**
	 * The row count comes from the titles and is capped at nine. If there are fewer values than
	 * titles, cValues[i] throws and the catch stops the loop. For example, titles "A;B;C" with
	 * values "1;2" fill rows 0 and 1 and leave row 2 with its old text.
	 */
	private void fillQuotes(String rtnValue, String rtnTitle) {
		try {
			String[] cValues = rtnValue.split(";");
			String[] cNames = rtnTitle.split(";");
			int cCount = cNames.length;
			if (cCount>valueViewIds.length) {
				cCount = valueViewIds.length;
			}
			Locale cLocale = Locale.getDefault();
			String sLocale = cLocale.toString();
			for (int i=0;i<cCount;i++) {
				if (i<valueViewIds.length) {
					TextView tLabel = findViewById(labelViewIds[i]);
					TextView tValue = findViewById(valueViewIds[i]);
					tValue.setText(cValues[i]);
					// Matches any default locale whose string begins with "zh", such as zh_TW or
					// zh_CN.
					if (sLocale.startsWith("zh")) {
						tLabel.setText(translateLabel(cNames[i]));
					} else {
						tLabel.setText(cNames[i]);
					}
				}
			}
		} catch (Exception e) {}
	}
	/**
	 * Linear search that takes the first exact match; a title not in englishLabels is returned
	 * unchanged.
	 */
	private String translateLabel(String source) {
		int cCount = englishLabels.length;
		String cResult = source;
		for (int i=0;i<cCount;i++) {
			if (englishLabels[i].equals(source)) {
				cResult = chineseLabels[i];
				break;
			}
		}
		return cResult;
	}
	private void openGoogleFallback() {
		// Query has the form "type:+number"; finish() afterwards removes this page, so back from
		// the search skips it.
		String mURL = "https://www.google.com.hk/search?q=" + stockType + ":+" + stockNumber;
		hideProgress();
		if (AppConfig.USE_WEBVIEW) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", mURL);
			bundle.putString("company", "Google");
			bundle.putBoolean("enableAdmob",false);
			bundle.putBoolean("isJavaScript",true);
			bundle.putBoolean("buttonLayoutVisibility",true);
			intent.putExtras(bundle);
			intent.setClass(GooSingleActivity.this, YNewsBrowserActivity.class);
			startActivity(intent);
		} else {
			openUrl(mURL, "Google", false);
		}
		finish();
	}
	private void bindButtons() {
		moreButton = findViewById(R.id.button2);
		moreButton.setOnClickListener(this);
		newsButton = findViewById(R.id.button5);
		newsButton.setOnClickListener(this);
		quoteButton = findViewById(R.id.button9);
		quoteButton.setOnClickListener(this);
	}
	private void openChart() {
		// The chart screen receives the number with ".HK" appended and opens on page "0".
		String bStockNumber = stockNumber + ".HK";
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockNumber", bStockNumber);
		bundle.putString("stockName", stockName);
		bundle.putString("stockType", stockType);
		bundle.putString("page", "0");
		intent.putExtras(bundle);
		intent.setClass(GooSingleActivity.this, YCombineChartActivity.class);
		startActivity(intent);
	}
	private void openBloomberg() {
		// An all-digit number loses its leading zeros: "0005" becomes ".../quote/5:HK"; any other
		// code goes in as it is.
		String mURL = "https://www.bloomberg.com/quote/" + stockNumber.replaceFirst("^0+(?=\\d+$)", "") + ":HK";
		openUrl(mURL, "Bloomberg", false);
	}
	private void openYahoo() {
		// Yahoo address is AppConfig.YAHOO_BASE_URL followed by the number and ".HK".
		openUrl(AppConfig.YAHOO_BASE_URL + stockNumber + ".HK", "Yahoo", true);
	}
	private void openGoogleSearch() {
		// Same query as the fallback, but this activity stays open underneath.
		String mURL = "https://www.google.com.hk/search?q=" + stockType + ":+" + stockNumber;
		openUrl(mURL, "Google", true);
	}
	private void showMoreMenu(View anchorView) {
		PopupMenu popupMenu = new PopupMenu(this, anchorView);
		popupMenu.getMenuInflater().inflate(R.menu.single_more_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.singleMoreChart:
						openChart();
						break;
					case R.id.singleMoreBloomberg:
						openBloomberg();
						break;
					case R.id.singleMoreYahoo:
						openYahoo();
						break;
					case R.id.singleMoreGoogle:
						openGoogleSearch();
						break;
				}
				// Every item, including ids not matched above, is reported as handled.
				return true;
			}
		});
		popupMenu.show();
	}
	/**
	 * Shows the page in YNewsBrowserActivity when AppConfig.USE_WEBVIEW is set. Otherwise it sends
	 * ACTION_VIEW with a selector whose data is a bare http URI, so the activity is picked from
	 * apps that handle browsable http links while the intent's data stays mURL.
	 */
	private void openUrl(String mURL, String cCompany, boolean buttonLayoutVisibility) {
		if (AppConfig.USE_WEBVIEW) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", mURL);
			bundle.putString("company", cCompany);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", buttonLayoutVisibility);
			intent.putExtras(bundle);
			intent.setClass(GooSingleActivity.this, YNewsBrowserActivity.class);
			startActivity(intent);
		} else {
			try {
				Intent selectorIntent = new Intent();
				selectorIntent.setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.fromParts("http", "", null));
				Intent browserIntent = new Intent()
					.setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.parse(mURL));
				browserIntent.setSelector(selectorIntent);
				// Any exception here, such as ActivityNotFoundException when no app can handle the
				// link, is swallowed and nothing opens.
				startActivity(browserIntent);
			} catch (Exception e) {}
		}
	}
	private void disableQuoteButton() {
		quoteButton.setEnabled(false);
		quoteButton.setBackgroundResource(R.drawable.button_exit);
	}
	private void enableQuoteButton() {
		quoteButton.setEnabled(true);
		quoteButton.setBackgroundResource(R.drawable.button_exit_invert);
	}
	/**
	 * Uses one index for both arrays, which are both nine long.
	 */
	private void clearValues() {
		try {
			for (int i=0;i<labelViewIds.length;i++) {
				TextView tv = findViewById(labelViewIds[i]);
				tv.setText("");
				TextView vv = findViewById(valueViewIds[i]);
				vv.setText("");
			}
		} catch (Exception e) {}
	}
	private void showBusyToast() {
		Toast.makeText(this, R.string.waiting, Toast.LENGTH_LONG).show();
	}
	@Override
	public void onBackPressed() {
		// A back press during a fetch only shows a toast; otherwise the caller gets
		// AppConfig.RESULT_BACK.
		if (loading) {
			showBusyToast();
			return;
		}
		setResult(AppConfig.RESULT_BACK);
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button9) {
			// A manual refresh resets the counter so it gets the full set of retries.
			retryCount =0;
			fetchQuote();
		} else if (v.getId() == R.id.button5) {
			disableQuoteButton();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("stockNumber",stockNumber);
			bundle.putString("stockName", stockName);
			bundle.putString("stockType", stockType);
			bundle.putInt("from", 0);
			intent.putExtras(bundle);
			intent.setClass(GooSingleActivity.this,StockNewsActivity.class);
			startActivity(intent);
			// A fetch still running keeps the button disabled until it ends.
			if (!loading)
				enableQuoteButton();
		} else if (v.getId() == R.id.button2) {
			showMoreMenu(v);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goo_single);
		ActionBarHelper.setup(this, R.id.llSingle);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Requires extras with a non-null stockNumber; a missing bundle or number throws here or
		// at the replace below.
		stockNumber = bundle.getString("stockNumber");
		stockName = bundle.getString("stockName");
		stockType = bundle.getString("stockType");
		stockId = bundle.getString("stockId");
		quoteEnabled = true;
		String[] cTypes = AppConfig.EXCLUDED_TYPES;
		for (int i=0;i<cTypes.length;i++) {
			if (cTypes[i].equals(stockType)) {
				quoteEnabled = false;
			}
		}
		// Only the title drops ".HK", so "0005.HK" displays as "0005"; the URLs use stockNumber as
		// stored.
		String cStockNumber = stockNumber.replace(".HK", "");
		TextView tvTitle = findViewById(R.id.textViewTitle);
		tvTitle.setText(cStockNumber + " " + stockName);
		// Must run before fetchQuote, because showLoading disables quoteButton.
		bindButtons();
		clearValues();
		// Created before the first fetch, because fetchQuote hands this handler to the thread.
		messageHandler = new MessageHandler(GooSingleActivity.this);
		retryCount = 0;
		fetchQuote();
		if (showAds) {
			AdBannerManager adBannerManager = new AdBannerManager(GooSingleActivity.this);
			adBannerManager.load();
		}
	}
	@Override
	public void onDestroy() {
		// Set before super so that any later failure message skips the retry.
		destroyed = true;
		super.onDestroy();
		hideProgress();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		destroyed = false;
		super.onResume();
	}
}
