/*
 * Shows the stored holdings with cost, current value and profit. loadHoldings parses the records
 * into row maps with "-" in the quoted columns, then calls fetchQuotes, which sends all ids in one
 * StockQuoteTask. Replies arrive on QuoteHandler on the main looper: a success fills the rows and
 * totals through showQuotes, and a failure is retried. The retry count is shared state, reset by
 * each loadHoldings.
 */
package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import adapter.StockListAdapter;
import app.stock.AppConstants;
import portfolio.PortfolioAdapter;
import quote.StockQuoteTask;
import ui.ActionBarHelper;
import util.AppConfig;
import util.NumberParser;
import util.SettingsStore;

/**
 * Legacy holdings: the records StockPortfoliosSearchActivity appends through
 * SettingsStore.appendStockEntry (id;type;number;name;price;;quantity, then "@@" and the user
 * key), quoted by id through StockQuoteTask, with buy value, current value and profit per holding
 * and in total. Add opens the search screen; its RESULT_OK reloads the list.
 */
public class StockPortfoliosActivity extends AppCompatActivity implements View.OnClickListener {
	/** What 1 carries the quotes; 3, 5 and 8 retry the request. */
	public class QuoteHandler extends Handler {
		public QuoteHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					showQuotes(msg.getData());
					break;
				case 3:
				case 5:
				case 8:
					// retry a failed request up to five times
					if (!isFinishing() && retryCount < 5) {
						// The check runs before the increment, so five retries follow the first
						// request, six requests in all. After that the spinner is hidden and the
						// rows keep "-".
						retryCount++;
						fetchQuotes();
					} else {
						findViewById(R.id.portfolio_progress).setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	private SettingsStore settings;
	private int theme;
	private final List rows = new ArrayList();
	private PortfolioAdapter adapter;
	private TextView costView;
	private TextView valueView;
	private TextView profitView;
	private final Handler handler = new QuoteHandler();
	private int retryCount = 0;
	/**
	 * Uses default-locale symbols with grouping and two decimals; in an English locale, 1250
	 * formats as "1,250.00".
	 */
	private final NumberFormat moneyFormat = new DecimalFormat("#,###,###,###,##0.00");
	/**
	 * Registered in a field initialiser because registerForActivityResult must be called before
	 * the activity starts.
	 */
	private final ActivityResultLauncher<Intent> searchLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSearchResult);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SettingsStore(this);
		theme = settings.getTheme();
		setContentView(R.layout.stock_portfolios);
		ActionBarHelper.setup(this, R.id.portfolio_root);
		View root = findViewById(R.id.portfolio_root);
		root.setBackgroundColor(theme == AppConstants.chartModeLine ? 0xffffffff : 0xff000000);
		applyTextColor(root);
		costView = findViewById(R.id.portfolio_total_cost);
		valueView = findViewById(R.id.portfolio_total_value);
		profitView = findViewById(R.id.portfolio_total_profit);
		findViewById(R.id.portfolio_add_button).setOnClickListener(this);
		adapter = new PortfolioAdapter(this, rows, R.layout.stock_portfolios_row,
				new String[]{"tvStockNumber", "tvStockName", "tvStockPrice", "tvBuyQty1", "tvTotalBuyValue", "tvTotalCurrentValue", "tvTotalProfit"},
				new int[]{R.id.portfolio_row_number, R.id.portfolio_row_name, R.id.portfolio_row_price, R.id.portfolio_row_quantity,
						R.id.portfolio_row_cost, R.id.portfolio_row_value, R.id.portfolio_row_profit},
				theme);
		((ListView) findViewById(R.id.portfolio_list)).setAdapter(adapter);
		loadHoldings();
	}

	/** Plain text (not the buttons) takes the theme's colour. */
	private void applyTextColor(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				applyTextColor(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && !(view instanceof Button)) {
			((TextView) view).setTextColor(StockListAdapter.textColor(theme));
		}
	}

	/** Rebuilds the rows from the stored records and requests their quotes. */
	private void loadHoldings() {
		// Prices were written in the locale's number format (StockPortfoliosSearchActivity).
		String[] tag = settings.getLocaleTag().split("-");
		// The stored tag must have two parts joined by "-", language then country. A tag without a
		// country throws here.
		NumberFormat priceFormat = NumberFormat.getNumberInstance(new Locale(tag[0], tag[1]));
		rows.clear();
		// Pattern.quote makes the separator literal, so characters in the user key are not read as
		// regex syntax.
		for (String record : settings.getPortfolioList().split(Pattern.quote("@@" + settings.getUserKey()))) {
			String[] fields = record.split(";");
			try {
				// fields[5] is empty in stored records and unused. A record with too few fields,
				// or with an unparsable price or quantity, throws and is skipped.
				float price = priceFormat.parse(fields[4]).floatValue();
				long quantity = Long.parseLong(fields[6]);
				Map row = new HashMap();
				row.put("id", fields[0]);
				// Example: price 12.5 and quantity 100 give buyValue 1250 (a Float) and
				// tvTotalBuyValue "1,250.00". showQuotes casts these boxed values back, so they
				// must stay Float and Long.
				row.put("buyValue", price * quantity);
				row.put("quantity", quantity);
				row.put("tvStockNumber", fields[2]);
				row.put("tvStockName", fields[3]);
				row.put("tvBuyQty1", String.valueOf(quantity));
				row.put("tvTotalBuyValue", moneyFormat.format(price * quantity));
				row.put("tvStockPrice", "-");
				row.put("tvTotalCurrentValue", "-");
				row.put("tvTotalProfit", "-");
				rows.add(row);
			} catch (Exception e) {
				// an empty or malformed record shows no row
			}
		}
		adapter.notifyDataSetChanged();
		costView.setText("-");
		valueView.setText("-");
		profitView.setText("-");
		// A reload starts a fresh retry budget.
		retryCount = 0;
		fetchQuotes();
	}

	private void fetchQuotes() {
		String ids = "";
		for (Object row : rows) {
			ids += (ids.length() > 0 ? "|" : "") + ((Map) row).get("id");
		}
		// With no rows no request is sent, so the totals stay "-" and the spinner keeps its
		// current visibility.
		if (ids.length() > 0) {
			findViewById(R.id.portfolio_progress).setVisibility(View.VISIBLE);
			new StockQuoteTask(handler, ids).start();
		}
	}

	/**
	 * Rows are matched to the reply by id. A row without a price keeps "-" and counts in no
	 * total, so the totals compare cost and value of the same holdings.
	 */
	private void showQuotes(Bundle b) {
		findViewById(R.id.portfolio_progress).setVisibility(View.GONE);
		String priceKey = AppConfig.fieldKeys[AppConfig.priceField][AppConfig.sourceIndex];
		float totalCost = 0;
		float totalValue = 0;
		for (Object o : rows) {
			Map row = (Map) o;
			String last = "";
			for (int j = 0; j < b.getInt("StockSize"); j++) {
				// If several reply entries carry the same id, the last one's price wins. A row
				// with no match keeps an empty string.
				if (row.get("id").equals(b.getString(j + "_id"))) {
					last = b.getString(j + "_" + priceKey, "");
				}
			}
			float price = NumberParser.parse(last);
			if (price == 0) {
				continue;
			}
			float cost = (Float) row.get("buyValue");
			// Example: cost 1250, price 13 and quantity 100 give a value of 1300 and a profit of
			// "+50.00".
			float value = price * (Long) row.get("quantity");
			row.put("tvStockPrice", last);
			row.put("tvTotalCurrentValue", moneyFormat.format(value));
			row.put("tvTotalProfit", signed(value - cost));
			totalCost += cost;
			totalValue += value;
		}
		adapter.notifyDataSetChanged();
		costView.setText(moneyFormat.format(totalCost));
		valueView.setText(moneyFormat.format(totalValue));
		profitView.setText(signed(totalValue - totalCost));
		// The total's colour follows the sign of the profit, falling back to the plain text colour
		// when the profit is exactly 0.
		profitView.setTextColor(StockListAdapter.signColor(totalValue - totalCost, theme));
	}

	private String signed(float value) {
		// Negative values already carry the format's minus sign, so only positive values get a
		// prefix and 0 shows unsigned.
		return (value > 0 ? "+" : "") + moneyFormat.format(value);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.portfolio_add_button) {
			searchLauncher.launch(new Intent(this, StockPortfoliosSearchActivity.class));
		}
	}

	private void onSearchResult(ActivityResult result) {
		// A cancelled search leaves the list and quotes as they are.
		if (result.getResultCode() == Activity.RESULT_OK) {
			loadHoldings();
		}
	}
}
