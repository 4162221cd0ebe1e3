/*
 * Shows a list of stock index rows, builds a symbol list from them and fetches quotes on a
 * background QuoteFetcher thread. The rows come from a saved "@@"/";" text that prefs returns,
 * with DEFAULT_INDICES passed as the fallback. The thread replies through MainHandler on the main
 * looper, and message codes route to applyQuoteData, handleCidBundle, an error dialog or a retry
 * of refreshQuotes. stockItems, stockCodes and exchanges are parallel by position: item clicks and
 * quote matching index all three with the same i, so they are always rebuilt together. Each row's
 * "uiChange" is "1" while refreshing, "2" once quote data is written and "0" after stopRefresh,
 * and the list is saved back to prefs after each quote update and on destroy.
 */
package com.lorrilix.yourstock.y.internationalindices;

import quotes.QuoteFetchThread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.stock.AppConstants;
import app.stock.ExchangeMap;
import app.stock.StockPrefs;
import ads.AdBannerManager;
import adapter.StockListAdapter;
import quotes.QuoteFetcher;
import ui.ActionBarHelper;

import com.lorrilix.yourstock.y.R;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 各區股指數主介面
public class YStockIndicesMainActivity extends AppCompatActivity implements View.OnClickListener {

	// Default index list: exchange;code;name;price;change records separated by "@@"
	private static final String DEFAULT_INDICES = "INDEXHANGSENG;HSI;\u6052\u751f\u6307\u6578;-;-@@SHA;000001;\u4e0a\u8b49\u7d9c\u5408\u6307\u6578;-;-@@SHE;399001;\u6df1\u8b49\u6210\u4efd\u6307\u6578;-;-@@INDEXDJX;.DJI;\u9053\u74ca\u5de5\u696d;-;-@@INDEXNASDAQ;.IXIC;\u90a3\u65af\u9054\u514b;-;-@@INDEXSP;.INX;S&P500;-;-@@INDEXNIKKEI;NI225;\u65e5\u7d93\u6307\u6578;-;-@@KSC;^KS11;\u5357\u97d3\u7d9c\u5408;-;-@@INDEXFTSE;UKX;\u82f1\u570bFTSE 100;-;-@@INDEXDB;DAX;\u5fb7\u570bDAX;-;-@@INDEXEURO;PX1;\u6cd5\u570bCAC;-;-@@SGXINDEX;^STI;\u65b0\u52a0\u5761\u6d77\u5cfd\u6307\u6578;-;-@@INDEXASX;XAO;\u6fb3\u5927\u5229\u4e9eALL ORDS;-;-@@";

	private final String TAG = "StockIndicesActivity";

	/**
	 * Created in onCreate before any fetch starts; worker threads get it so their results are
	 * handled on the main thread.
	 */
	private MainHandler handler;

	private ListView listView;
	/**
	 * Raw list of String-to-String maps, one per row, keyed by the adapter field names plus
	 * "tvTime" and "uiChange"; row i belongs with stockCodes[i] and exchanges[i].
	 */
	private List stockItems;
	private StockListAdapter adapter;
	private Button refreshButton;

	private StockPrefs prefs;
	/**
	 * Theme value read from prefs; it picks the colour set in applyChartMode and is also handed to
	 * the adapter.
	 */
	private int chartMode;

	private int fetchRound = 0;
	private int fetchLimit = 0;
	/**
	 * Row i holds {code, name}; the size AppConstants.maxDigits caps how many saved records are
	 * read.
	 */
	private String[][] stockCodes = new String[AppConstants.maxDigits][2];
	private String[] exchanges = new String[AppConstants.maxDigits];
	private boolean refreshing = false;
	private boolean adsEnabled = AppConstants.showRatePrompt;
	private boolean configLoaded = false;
	private boolean restored = false;
	private boolean loading = false;
	private boolean destroyed = false;

	/**
	 * Counts retry messages; reset in onCreate and on a manual refresh, so the retry limit in
	 * MainHandler applies per user-started refresh.
	 */
	private int retryCount = 0;

	public String getStringById(int id) {
		return getString(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stockindices_main);
		ActionBarHelper.setup(this, R.id.disp_mode);
		handler = new MainHandler();
		refreshButton = findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(this);
		prefs = new StockPrefs(this);
		chartMode = prefs.getTheme();
		listView = findViewById(R.id.listView1);
		// applyChartMode sets dividers on listView, so listView must be looked up first.
		applyChartMode(chartMode);
		// Must run before refreshQuotes, which goes through updateStockCodes and notifies the
		// adapter created here.
		loadStockList();
		retryCount = 0;
		refreshQuotes();
		setupItemClick();

		if (adsEnabled) {
			AdBannerManager ad = new AdBannerManager(this);
			ad.load();
		}
	}

	@Override
	public void onDestroy() {
		// Set before anything else so a retry message that arrives after destruction stops instead
		// of starting another fetch.
		destroyed = true;
		super.onDestroy();
		hideProgress();
		saveStockList();
	}

	@Override
	public void onResume() {
		// Cleared on resume so retries work again while the screen is visible.
		destroyed = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Line mode (chartModeLine) gets white and blue headers and a yellow divider, and every other
	 * mode value gets the dark drawables and a grey divider.
	 */
	public void applyChartMode(int mode) {
		LinearLayout topLayout = findViewById(R.id.disp_mode);
		LinearLayout middleLayout = findViewById(R.id.col_header);
		LinearLayout bottomLayout = findViewById(R.id.header);
		TextView listHeader = findViewById(R.id.tvDisplayMode);
		int dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider_height);
		if (mode == AppConstants.chartModeLine) {
			topLayout.setBackgroundColor(Color.WHITE);
			middleLayout.setBackgroundResource(R.drawable.blue_gradient1);
			bottomLayout.setBackgroundResource(R.drawable.blue_med_gradient);
			listHeader.setTextColor(Color.WHITE);
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFCC00")));
			listView.setSelector(R.drawable.list_selector_yellow);
		} else {
			topLayout.setBackgroundColor(Color.BLACK);
			middleLayout.setBackgroundResource(R.drawable.background);
			listHeader.setTextColor(Color.WHITE);
			bottomLayout.setBackgroundResource(R.drawable.background_2);
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			listView.setSelector(R.drawable.list_selector);
		}
		// Applied after setDivider because ListView.setDivider replaces the height with the
		// drawable's own intrinsic height.
		listView.setDividerHeight(dividerHeight);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.refresh_button) {
			// A manual refresh restores the full retry budget and greys the rows right away;
			// refreshQuotes marks them again once it has reread the list.
			retryCount = 0;
			markRefreshing();
			refreshQuotes();
		}
	}

	@Override
	public void onBackPressed() {
		// While a fetch is running, back only shows a toast; otherwise the activity finishes with
		// requestNews as its result code.
		if (loading) {
			showBusyToast();
		} else {
			setResult(AppConstants.requestNews);
			super.onBackPressed();
		}
	}

	/**
	 * Reads each "@@" record as exchange;code;name;price;change. For example, "SHA;000001;N;-;-"
	 * gives exchanges[0]="SHA" and stockCodes[0]={"000001","N"}. Empty price or change fields are
	 * shown as "-", records past maxDigits are dropped, and each record needs all five fields
	 * because parts[4] is read directly.
	 */
	private void loadStockList() {
		int stockNum = 0;
		String code = "";
		String name = "";
		String price = "";
		String change = "";
		Map<String, String> map;
		stockNum = prefs.countIndexEntries(DEFAULT_INDICES);
		stockItems = new ArrayList();
		// Clears every slot so entries from an earlier, longer list can't linger past the new
		// count.
		for (int i = 0; i < AppConstants.maxDigits; i++) {
			stockCodes[i][0] = "";
			stockCodes[i][1] = "";
			exchanges[i] = "";
		}
		if (stockNum > 0) {
			String text = prefs.getStockIndexKey(DEFAULT_INDICES);
			// String.split drops trailing empty strings, so the final "@@" does not produce an
			// extra record.
			String[] records = text.split("@@");
			int idx = 0;
			for (String record : records) {
				if (idx >= AppConstants.maxDigits) {
					break;
				}
				String[] parts = record.split(";");
				String exchange = parts[0];
				code = parts[1];
				name = parts[2];
				price = parts[3];
				change = parts[4];
				if (price.equals("")) {
					price = "-";
				}
				if (change.equals("")) {
					change = "-";
				}
				stockCodes[idx][0] = code;
				stockCodes[idx][1] = name;
				exchanges[idx] = exchange;
				map = new HashMap();
				map.put("tvStockNumber", code);
				map.put("tvStockName", name);
				if (AppConstants.allowLegacyMode) {
					map.put("tvTime", "");
				} else {
					map.put("tvTime", "-");
				}
				map.put("tvStrikePrice", price);
				map.put("tvChange", change);
				// "0" is the idle row state; markRefreshing and applyQuoteData move it to "1" and
				// "2".
				map.put("uiChange", "0");
				map.put("tvChangePercent", "-");
				stockItems.add(map);
				idx++;
			}
		}
		adapter = new StockListAdapter(this, stockItems, R.layout.stocklist,
			new String[]{"tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange", "tvChangePercent"},
			new int[]{R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice, R.id.tvChange, R.id.ivUp, R.id.ivDown},
			chartMode);
		listView.setAdapter(adapter);
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The click position indexes the parallel arrays directly, which relies on the
				// list rows being in the same order as stockCodes and exchanges.
				openStockPage(exchanges[position], stockCodes[position][AppConstants.quoteSideBid]);
			}
		});
	}

	private void showBusyToast() {
		Toast.makeText(this, R.string.system_busy, Toast.LENGTH_LONG).show();
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getStringById(R.string.error));
		builder.setMessage(message).setCancelable(false).setPositiveButton(getStringById(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	private void showProgress(String title, String message) {
		// The loading flag gates back navigation until hideProgress clears it.
		loading = true;
		ProgressBar b = findViewById(R.id.progressBar01);
		b.setVisibility(View.VISIBLE);
		b.setIndeterminate(true);
	}

	private void hideProgress() {
		loading = false;
		ProgressBar b = findViewById(R.id.progressBar01);
		b.setVisibility(View.GONE);
	}

	private void markRefreshing() {
		refreshing = true;
		disableRefresh();
		// Bounded by both maxDigits and the list size, so a short list is never over-indexed.
		for (int i = 0; i < AppConstants.maxDigits && i < stockItems.size(); i++) {
			Map map = (Map) stockItems.get(i);
			map.put("uiChange", "1");
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void disableRefresh() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.refresh_button_disable);
	}

	private void enableRefresh() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.refresh_button);
	}

	private void saveStockList() {
		int stockNum = stockItems.size();
		if (prefs != null && stockNum > 0) {
			String updatedList = "";
			for (int i = 0; i < stockNum; i++) {
				Map map = (Map) stockItems.get(i);
				String exchange = exchanges[i];
				String code = (String) map.get("tvStockNumber");
				String name = (String) map.get("tvStockName");
				String price = (String) map.get("tvStrikePrice");
				String change = (String) map.get("tvChange");
				if (code.equals("")) {
					continue;
				}
				if (price.equals("")) {
					price = "-";
				}
				if (change.equals("")) {
					change = "-";
				}
				updatedList = updatedList + exchange + ";" + code + ";" + name + ";" + price + ";" + change + "@@";
			}
			prefs.saveStockIndexKey(updatedList);
		}
	}

	/**
	 * Rereads the list and then turns each code into a query symbol. A "/WS" or "~" suffix is cut
	 * first, so "ABC~1" becomes "ABC". In default mode, a mapped symbol ".X" becomes "^X"; other
	 * symbols have dots turned into "-" and get the exchange suffix from getYahooSuffix. In the
	 * other mode, "^" becomes "-", "/" becomes "." and the symbol is sent as "exchange:code".
	 * Symbols are joined with commas and no comma after the last, for example "A,B".
	 */
	private void refreshQuotes() {
		int stockNum = 0;
		String code = "";
		String exchange = "";
		String stockQuotes = "";
		stockNum = prefs.countIndexEntries(DEFAULT_INDICES);
		// With no saved entries there is nothing to fetch, so the button and rows go straight back
		// to idle.
		if (stockNum <= 0) {
			stopRefresh();
			return;
		}
		fetchRound = 0;
		updateStockCodes();
		markRefreshing();
		for (int i = 0; i < stockNum && i < AppConstants.maxDigits; i++) {
			int indexPos = 0;
			code = stockCodes[i][0];
			exchange = exchanges[i];
			if ((indexPos = code.indexOf("/WS")) > 0) {
				code = code.substring(0, indexPos);
			}
			if ((indexPos = code.indexOf("~")) > 0) {
				code = code.substring(0, indexPos);
			}
			if (AppConstants.useDefaultDisplayMode) {
				code = ExchangeMap.mapIndexSymbol(exchange, code);
				if (code.startsWith(".")) {
					code = "^" + code.substring(1, code.length());
				}
			} else {
				code = code.replace("^", "-");
				code = code.replace("/", ".");
			}
			if (AppConstants.useDefaultDisplayMode) {
				code = code.replace(".", "-");
				if (!code.startsWith("^")) {
					code = code + ExchangeMap.getYahooSuffix(exchange);
				}
				stockQuotes = stockQuotes + code;
				if (i < stockNum - 1) {
					stockQuotes = stockQuotes + ",";
				}
			} else {
				stockQuotes = stockQuotes + exchange + ":" + code;
				if (i < stockNum - 1) {
					stockQuotes = stockQuotes + ",";
				}
			}
		}
		requestQuotes(stockQuotes);
	}

	/**
	 * Passes both the V7 and the V6 quote URL to QuoteFetcher, and its reply arrives as a
	 * MainHandler message. An empty symbol list starts no thread and shows no progress.
	 */
	private void requestQuotes(String stockQuotes) {
		if (stockQuotes.length() > 0) {
			String yahooUrl = AppConstants.yahooQuoteUrlV7Basic + stockQuotes;
			String yahooUrl2 = AppConstants.yahooQuoteUrlV6Basic + stockQuotes;
			showProgress(getStringById(R.string.loading), getStringById(R.string.system_busy));
			QuoteFetcher t = new QuoteFetcher(handler, yahooUrl, AppConstants.sideBuy,
				AppConstants.detailCol6, yahooUrl2);
			t.start();
		}
	}

	/**
	 * Works like loadStockList but updates existing row maps in place, so the adapter keeps the
	 * same list object. New rows are appended with uiChange "1", and surplus rows at the end are
	 * removed. For example, 5 rows against 3 saved records leaves rows 0 to 2, and removal stops
	 * at the first null entry.
	 */
	private void updateStockCodes() {
		int stockNum = 0;
		String code = "";
		String name = "";
		String price = "";
		String change = "";
		String exchange = "";
		Map<String, String> map;
		stockNum = prefs.countIndexEntries(DEFAULT_INDICES);
		for (int i = 0; i < AppConstants.maxDigits; i++) {
			stockCodes[i][0] = "";
			stockCodes[i][1] = "";
			exchanges[i] = "";
		}
		int idx = 0;
		if (stockNum > 0) {
			String text = prefs.getStockIndexKey(DEFAULT_INDICES);
			String[] records = text.split("@@");
			for (String record : records) {
				if (idx >= AppConstants.maxDigits) {
					break;
				}
				String[] parts = record.split(";");
				exchange = parts[0];
				code = parts[1];
				name = parts[2];
				price = parts[3];
				change = parts[4];
				if (price.equals("")) {
					price = "-";
				}
				if (change.equals("")) {
					change = "-";
				}
				stockCodes[idx][0] = code;
				stockCodes[idx][1] = name;
				exchanges[idx] = exchange;
				if (idx >= stockItems.size()) {
					map = new HashMap();
					map.put("tvStockNumber", code);
					map.put("tvStockName", name);
					if (AppConstants.allowLegacyMode) {
						map.put("tvTime", "");
					} else {
						map.put("tvTime", "-");
					}
					map.put("tvStrikePrice", price);
					map.put("tvChange", change);
					map.put("uiChange", "1");
					stockItems.add(map);
				} else {
					map = (Map) stockItems.get(idx);
					map.put("tvStockNumber", code);
					map.put("tvStockName", name);
					map.put("tvStrikePrice", price);
					map.put("tvChange", change);
				}
				idx++;

			}
		}
		while (idx < stockItems.size()) {
			if (stockItems.get(idx) != null) {
				stockItems.remove(idx);
			} else {
				break;
			}
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * For each row, findStockPosition gives the row's index j in the reply, and fields are read
	 * under keys "j_" plus a label from quoteListFieldLabels. For example, a match at j=2 reads
	 * keys starting "2_". The labels pair as follows: sortByChange feeds tvTime, sortDescending
	 * feeds tvStrikePrice, sortByPrice feeds tvChangePercent and sortByChangePercent feeds
	 * tvChange. Empty values become "-", and a row with no match gets "-" in every field.
	 */
	private void applyQuoteData(Bundle b) {
		try {
			int sideIndex = AppConstants.quoteSideBid;
			String tempStr = "";
			int size = stockItems.size();
			for (int i = 0; i < size; i++) {
				int idx = findStockPosition(b, stockCodes[i][0], exchanges[i]);
				Map map = (Map) stockItems.get(i);
				map.put("tvStockNumber", stockCodes[i][0]);
				map.put("tvStockName", stockCodes[i][1]);
				// 100 means the code was not found in the response
				if (idx == 100) {
					if (AppConstants.allowLegacyMode) {
						map.put("tvTime", "");
					} else {
						map.put("tvTime", "-");
					}
					map.put("uiChange", "2");
					map.put("tvChangePercent", "-");
					map.put("tvStrikePrice", "-");
					map.put("tvChange", "-");
					continue;
				}
				String label = idx + "_";
				map = (Map) stockItems.get(i);
				map.put("uiChange", "2");

				tempStr = b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByChange][sideIndex]);
				if (tempStr.equals("")) {
					if (AppConstants.allowLegacyMode) {
						map.put("tvTime", "");
					} else {
						map.put("tvTime", "-");
					}
				} else {
					map.put("tvTime", b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByChange][sideIndex]));
				}
				tempStr = b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortDescending][sideIndex]);
				if (tempStr.equals("")) {
					map.put("tvStrikePrice", "-");
				} else {
					map.put("tvStrikePrice", b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortDescending][sideIndex]));
				}
				tempStr = b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByVolume][sideIndex]);
				tempStr = b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByPrice][sideIndex]);
				if (tempStr.equals("")) {
					map.put("tvChangePercent", "-");
				} else {
					map.put("tvChangePercent", b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByPrice][sideIndex]));
				}
				tempStr = b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByChangePercent][sideIndex]);
				if (tempStr.equals("")) {
					map.put("tvChange", "-");
				} else {
					map.put("tvChange", b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortByChangePercent][sideIndex]));
				}
			}
		} catch (Exception ex) {
			// skip
		}
		// Reached after the loop, or after an exception stops it part way, so the list is always
		// redrawn, saved and returned to idle.
		adapter.notifyDataSetChanged();
		saveStockList();
		stopRefresh();
		hideProgress();
	}

	/**
	 * Rebuilds the query symbol the same way refreshQuotes does and compares it with each reply
	 * entry's sortNone-labelled field for j from 0 to StockSize-1; the first match wins. The two
	 * conversions must stay identical, otherwise no row matches and every row shows "-".
	 */
	private int findStockPosition(Bundle b, String stockCode, String exchange) {
		int stockNum = b.getInt("StockSize");
		String label = "";
		int sideIndex = AppConstants.quoteSideBid;
		String tempCode = stockCode;
		int indexPos = tempCode.indexOf("/WS");
		if (indexPos > 0) {
			tempCode = tempCode.substring(0, indexPos);
		}
		indexPos = tempCode.indexOf("~");
		if (indexPos > 0) {
			tempCode = tempCode.substring(0, indexPos);
		}
		String yahooCode = null;
		if (AppConstants.useDefaultDisplayMode) {
			yahooCode = ExchangeMap.mapIndexSymbol(exchange, tempCode);
			if (yahooCode.startsWith(".")) {
				yahooCode = "^" + yahooCode.substring(1, yahooCode.length());
			}
			yahooCode = yahooCode.replace(".", "-");
			if (!yahooCode.startsWith("^")) {
				yahooCode = yahooCode + ExchangeMap.getYahooSuffix(exchange);
			}
		} else {
			yahooCode = tempCode.replace("^", "-");
			yahooCode = yahooCode.replace("/", ".");
		}
		for (int j = 0; j < stockNum; j++) {
			label = j + "_";
			if (b.getString(label + AppConstants.quoteListFieldLabels[AppConstants.sortNone][sideIndex]).equals(yahooCode)) {
				return j;
			}
		}
		// not found
		return 100;
	}

	/**
	 * Always uses the default-mode symbol conversion, whatever useDefaultDisplayMode is set to,
	 * and opens that symbol's quote page. When showNews is set, the page opens in the in-app
	 * browser activity with its options passed as extras. Otherwise an ACTION_VIEW intent with a
	 * selector whose data is a bare http URI limits the choice to browser apps, and a failed
	 * launch is caught silently.
	 */
	private void openStockPage(String exchange, String stockCode) {
		String code = ExchangeMap.mapIndexSymbol(exchange, stockCode);
		if (code.startsWith(".")) {
			code = "^" + code.substring(1);
		}
		code = code.replace(".", "-");
		if (!code.startsWith("^")) {
			code = code + ExchangeMap.getYahooSuffix(exchange);
		}
		String url = "https://hk.finance.yahoo.com/quote/" + code;
		if (AppConstants.showNews) {
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", "Yahoo");
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", false);
			i.putExtras(bundle);
			i.setClass(this, YNewsBrowserActivity.class);
			startActivity(i);
		} else {
			try {
				Intent defaultBrowser = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
				Intent browsableIntent = new Intent().setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
				browsableIntent.setSelector(defaultBrowser);
				startActivity(browsableIntent);
			} catch (Exception ex) {
				// skip
			}
		}
	}

	/**
	 * Every end path leads here: success, error codes, an empty list and used-up retries. It
	 * re-enables the button and resets every row to "0".
	 */
	private void stopRefresh() {
		refreshing = false;
		fetchRound = 0;
		enableRefresh();
		for (int i = 0; i < AppConstants.maxDigits && i < stockItems.size(); i++) {
			Map map = (Map) stockItems.get(i);
			map.put("uiChange", "0");
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null bundle or an empty id list ends the refresh; otherwise the ids are joined with a
	 * comma after each one, e.g. two ids give "a,b,", and the result is reported back to this
	 * same handler.
	 */
	private void handleCidBundle(Bundle b) {
		if (b == null) {
			stopRefresh();
			hideProgress();
			return;
		}
		int n = b.getInt("CidSize");
		if (n <= 0) {
			stopRefresh();
			hideProgress();
			return;
		}
		String cids = "";
		int i = 0;
		while (i < n) {
			cids = cids + b.getString(String.valueOf(i)) + ",";
			i++;
		}
		// The ids are appended to the yqlQuote string resource, and the thread's result comes back
		// to this same handler.
		String yahooUrl = getStringById(R.string.yqlQuote) + cids;
		QuoteFetchThread quoteFetchThread = new QuoteFetchThread(handler, yahooUrl, true);
		quoteFetchThread.start();
	}

	/**
	 * Bound to the main looper, so handleMessage can update views whatever thread posts to it.
	 */
	public class MainHandler extends Handler {
		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Either error code ends the refresh and shows an error dialog.
				case 103:
				case 101:
					hideProgress();
					stopRefresh();
					showErrorDialog(getStringById(R.string.unable_retrieve_stock_data));
					break;

				case 1:
					Bundle b = msg.getData();
					// Only replies whose QueryType is detailCol6, the type requestQuotes passes,
					// are applied to the rows.
					if (b.getInt("QueryType") == AppConstants.detailCol6) {
						applyQuoteData(b);
					}
					break;

				case 102:
					applyQuoteData(msg.getData());
					break;

				case 100:
					handleCidBundle(msg.getData());
					break;

				case 5:
				case 3:
				case 8:
					// Retries while the activity is alive and retryCount is 0 to 8. The counter
					// rises on every such message, so at count 8 one more retry runs, the count
					// becomes 9 and the next failure stops the refresh: at most nine retries per
					// manual refresh.
					if (!destroyed && retryCount < 9) {
						refreshQuotes();
					} else {
						stopRefresh();
						hideProgress();
					}
					retryCount++;
					break;
			}
		}
	}
}
