/*
 * Lists the stored currencies against the base currency held in StockPrefs. showRates rebuilds the
 * rows from the preferences and the kept rate string, and fetchRates asks QuoteFetcher for every
 * row's symbol at once. RateHandler, on the main looper, either stores the reply through
 * applyRates or retries. The loading flag is set by fetchRates and cleared by stopLoading; it
 * disables the refresh button and blocks row taps while a request is out.
 */
package com.lorrilix.yourstock.y.currency;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockAdapter;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import quotes.QuoteFetcher;
import ui.ActionBarHelper;

/**
 * Rates of the stored currencies against the base currency, fetched as "<BASE><ITEM>=X" quotes.
 * The last reply ("<BASE><ITEM>=X;rate@@" records) and its time are kept and shown on the next
 * open before refreshing. Tapping a row makes its currency the base.
 */
public class YExchangeRateActivity extends AppCompatActivity implements View.OnClickListener {

	private StockPrefs prefs;
	private String baseCurrency;
	private List rateItems = new ArrayList();
	private StockAdapter adapter;
	private RateHandler handler;
	private Button refreshButton;
	private boolean loading = false;
	private boolean destroyed = false;
	/**
	 * Counts failed attempts for the current request; every user-started fetch resets it.
	 */
	private int retryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new StockPrefs(this);
		int theme = prefs.getTheme();
		setContentView(R.layout.yexchange_activity);
		ActionBarHelper.setup(this, R.id.yexchange_root);
		findViewById(R.id.yexchange_root).setBackgroundColor(theme == AppConstants.chartModeLine ? Color.WHITE : Color.BLACK);
		handler = new RateHandler();
		refreshButton = findViewById(R.id.yexchange_refresh_button);
		refreshButton.setOnClickListener(this);
		ListView listView = findViewById(R.id.yexchange_list);
		adapter = new StockAdapter(this, rateItems, R.layout.yexchange_row,
				new String[] { "currency", "rate" },
				new int[] { R.id.yexchange_row_currency, R.id.yexchange_row_rate }, theme);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (loading) {
					Toast.makeText(getApplicationContext(), R.string.yexchange_busy, Toast.LENGTH_SHORT).show();
				} else if (position >= 0 && position < rateItems.size()) {
					// A new base changes every symbol, so the rows are rebuilt first and then
					// fetched with a fresh retry count.
					prefs.setExchangeCurrency((String) ((Map) rateItems.get(position)).get("currency"));
					showRates();
					retryCount = 0;
					fetchRates();
				}
			}
		});
		showRates();
		retryCount = 0;
		fetchRates();
	}

	/** One row per stored currency other than the base, with the kept rate for this base or "-". */
	private void showRates() {
		baseCurrency = prefs.getExchangeCurrency();
		// Prefixing "@@" lets the first record match the same "@@<symbol>;" pattern as the rest.
		String kept = "@@" + prefs.getExchangeRateData();
		rateItems.clear();
		for (String item : prefs.getExchangeItems()) {
			// Empty entries and the base itself get no row, since a rate from a currency to itself
			// is not fetched.
			if (item.length() == 0 || item.equals(baseCurrency)) continue;
			String symbol = baseCurrency + item + "=X";
			int at = kept.indexOf("@@" + symbol + ";");
			// Example: kept "@@USDEUR=X;0.92@@" and the 8-character symbol "USDEUR=X" give at = 0.
			// The rate starts at 11, after "@@", the symbol and ";", and ends at the next "@@" at
			// 15, giving "0.92". Every kept record must end in "@@" for the end search to succeed.
			String rate = at < 0 ? "-" : kept.substring(at + symbol.length() + 3, kept.indexOf("@@", at + 2));
			Map<String, String> row = new HashMap<>();
			row.put("currency", item);
			row.put("symbol", symbol);
			row.put("rate", rate);
			rateItems.add(row);
		}
		adapter.notifyDataSetChanged();
		((TextView) findViewById(R.id.yexchange_base)).setText(getString(R.string.yexchange_base, baseCurrency));
		((TextView) findViewById(R.id.yexchange_time)).setText(prefs.getExchangeDateTime());
	}

	private void fetchRates() {
		String symbols = "";
		for (Object row : rateItems) {
			symbols += (symbols.length() > 0 ? "," : "") + ((Map) row).get("symbol");
		}
		// With no rows nothing is sent and loading stays false, so the button stays enabled.
		if (symbols.length() == 0) return;
		loading = true;
		refreshButton.setEnabled(false);
		findViewById(R.id.yexchange_progress).setVisibility(View.VISIBLE);
		new QuoteFetcher(handler, AppConstants.yahooQuoteUrlV7Basic + symbols, AppConstants.sideBuy,
				AppConstants.detailCol6, AppConstants.yahooQuoteUrlV6Basic + symbols).start();
	}

	private void stopLoading() {
		loading = false;
		refreshButton.setEnabled(true);
		findViewById(R.id.yexchange_progress).setVisibility(View.GONE);
	}

	/** Fills the rows by symbol ("<n>_t") with the last price ("<n>_l") and keeps them. */
	private void applyRates(Bundle b) {
		int size = b.getInt("StockSize");
		String data = "";
		for (Object o : rateItems) {
			Map<String, String> row = (Map<String, String>) o;
			for (int n = 0; n < size; n++) {
				String last = b.getString(n + "_l");
				// An empty or missing price leaves the row's previous rate in place.
				if (row.get("symbol").equals(b.getString(n + "_t")) && last != null && last.length() > 0) {
					row.put("rate", last);
					data += row.get("symbol") + ";" + last + "@@";
				}
			}
		}
		// The time shown is the first reply entry's "0_lt"; an empty reply stores an empty time.
		String time = size > 0 ? b.getString("0_lt") : null;
		// The stored data is replaced by this reply's matches only. A rate shown from the old data
		// but missing from the reply is not kept for the next open.
		prefs.setExchangeRateData(data);
		prefs.setExchangeDateTime(time == null ? "" : time);
		((TextView) findViewById(R.id.yexchange_time)).setText(prefs.getExchangeDateTime());
		adapter.notifyDataSetChanged();
		stopLoading();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.yexchange_refresh_button) {
			retryCount = 0;
			fetchRates();
		}
	}

	@Override
	public void onDestroy() {
		// Queued failure messages stop retrying once the screen is gone.
		destroyed = true;
		super.onDestroy();
	}

	/** 1 carries the rates; 3, 5 and 8 are failed attempts, retried up to five times. */
	public class RateHandler extends Handler {
		public RateHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Only replies whose QueryType is detailCol6 are applied; others are ignored.
					if (msg.getData().getInt("QueryType") == AppConstants.detailCol6) {
						applyRates(msg.getData());
					}
					break;
				case 3:
				case 5:
				case 8:
					// The count is raised after the check. Failures with counts 0 to 4 refetch, so
					// five retries follow the first request, and the sixth failure stops loading
					// and shows the toast.
					if (!destroyed && retryCount < 5) {
						fetchRates();
					} else {
						stopLoading();
						Toast.makeText(getApplicationContext(), R.string.yexchange_failed, Toast.LENGTH_SHORT).show();
					}
					retryCount++;
					break;
			}
		}
	}
}
