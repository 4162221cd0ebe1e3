/*
 * Lets the user search for a stock, pick a match and append it with a price and quantity to the
 * stored portfolio string. The search button URL-encodes the query, shows a progress dialog and
 * starts a SearchTask with the main-Looper SearchHandler. The handler's messages either fill the
 * result list through loadResults or empty it through onSearchError. Results live in stockItems,
 * the map list the adapter shows, and in three index-aligned lists that the item click reads by
 * position. The save button runs validateAndSave, which checks quantity and price, resolves the
 * typed stock text against the current results and, when all checks pass, appends a record and
 * finishes with a result code.
 */
package com.lorrilix.yourstock.y.portfolios;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapter.StockAdapter;
import search.SearchTask;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import portfolio.PortfolioStore;
import ui.ActionBarHelper;

public class YStockPortfoliosSearchActivity extends AppCompatActivity implements View.OnClickListener {
	private final String logTag = "StockSearchActivity";

	/**
	 * Bound to the main Looper, so loadResults and onSearchError, which touch views and the
	 * adapter's list, run on the UI thread whichever thread posts the message. What 1 carries the
	 * result Bundle, 5 and 8 choose which toast onSearchError shows, and any other what is
	 * ignored.
	 */
	public class SearchHandler extends Handler {
		public SearchHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:

					Bundle bundle = msg.getData();
					loadResults(bundle);
					break;
				case 5:
					onSearchError(5);
					break;
				case 8:
					onSearchError(8);
					break;
			}
		}
	}

	private Button searchButton;
	private Button saveButton;
	private EditText searchInput;
	private EditText quantityInput;
	private EditText priceInput;
	private EditText stockNumberInput;
	/**
	 * Backing list of the adapter, created once in setupAdapter and afterwards only cleared and
	 * refilled, so the adapter keeps the same object. Each entry is a map with keys stock_number,
	 * stock_name and stock_type.
	 */
	private List stockItems;
	/**
	 * stockNumbers, stockNames and stockTypes hold the same rows as stockItems at the same
	 * indices, so the item click can read position i from each.
	 */
	private ArrayList stockNumbers;
	private ArrayList stockNames;
	private ArrayList stockTypes;
	private SearchHandler handler;
	private ListView listView;
	private ProgressDialog progressDialog;
	private StockAdapter adapter;
	private int themeMode;
	private PortfolioStore portfolioStore;
	private String[] symbols = new String[] { "ㄅ", "ㄆ", "ㄇ", "ㄈ", "ㄉ", "ㄊ", "ㄋ", "ㄌ", "ㄍ",
			"ㄎ", "ㄏ", "ㄐ", "ㄑ", "ㄒ", "ㄓ", "ㄔ", "ㄕ", "ㄖ", "ㄗ", "ㄘ", "ㄙ", "ㄧ", "ㄨ", "ㄩ", "ㄚ",
			"ㄛ", "ㄜ", "ㄝ", "ㄞ", "ㄟ", "ㄠ", "ㄡ", "ㄢ", "ㄣ", "ㄤ", "ㄥ", "ㄦ",
			"~", "!", "@", "#", "$", "^", "&", "*", "(", ")", "=", "|", "{", "}", "'", ":", ";", "/", "[", "?", "%", "+",
			"，", "、", "；", "：", "！", "？",
			"-", ".", ",", "。", "…", "（", "）", "”", "“" };
	private StockPrefs settings;

	/**
	 * Set by the item click and again by findStockNumber. appendRecord reads selectedType and
	 * selectedName, so they must describe the row that findStockNumber matched during the current
	 * save.
	 */
	private String selectedName;
	private String selectedNumber;
	private String selectedType;

	/**
	 * Handle a failed search.
	 */
	public void onSearchError(int msgId) {
		// Empties all four lists and refreshes the adapter, so rows from an earlier search don't
		// stay visible beside the error toast.
		dismissProgress();

		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		stockItems.clear();

		if (msgId == 5) {
			Toast.makeText(getApplicationContext(), getResString(2131689654), Toast.LENGTH_SHORT).show();
		} else if (msgId == 8) {
			Toast.makeText(getApplicationContext(), getResString(2131689655), Toast.LENGTH_SHORT).show();
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 點擊按鈕
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == 2131296397) { // searchButton
			String query = searchInput.getText().toString().trim();

			// A query that is empty after trimming only shows a toast, and no dialog or task is
			// started.
			if (query.length() <= 0) {
				Toast.makeText(getApplicationContext(), getResString(2131689670), Toast.LENGTH_SHORT).show();
			} else {

				String escape = "";
				// The dialog is shown before the task starts, and loadResults or onSearchError
				// dismisses it when the handler gets its message.
				showProgress(getResString(2131689736));

				try {
					// URLEncoder turns spaces into plus signs and non-ASCII characters into UTF-8
					// percent escapes, so "tencent holdings" is appended to googleCompleteUrl as
					// "tencent+holdings". If encoding throws, the raw query is appended instead.
					escape = URLEncoder.encode(query, "UTF-8");
					escape = AppConstants.googleCompleteUrl + escape;
				} catch (Exception ex) {
					// fail to encode char.
					escape = AppConstants.googleCompleteUrl + query;
				}
				new SearchTask(handler, escape).start();
			}
		} else if (v.getId() == 2131296368) { // save button
			validateAndSave();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check theme
		settings = new StockPrefs(this);
		// themeMode picks the layout here and is also passed to StockAdapter in setupAdapter.
		themeMode = settings.getTheme();

		if (themeMode == AppConstants.chartModeLine) {
			setContentView(2131492948);
		} else {
			setContentView(2131492949);
		}

		ActionBarHelper.setup(this, 2131296538);
		portfolioStore = new PortfolioStore(this);
		listView = this.findViewById(2131296663);
		// The three parallel lists must exist before setupAdapter runs, since it clears them.
		stockNumbers = new ArrayList();
		stockNames = new ArrayList();
		stockTypes = new ArrayList();
		handler = new SearchHandler();

		searchButton = findViewById(2131296397);
		searchButton.setOnClickListener(this);
		bindViews();
		setupAdapter();
		setupItemClick();

		saveButton = findViewById(2131296368);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Empties the result lists when the activity is destroyed; the stored portfolio string is
		// not touched.
		if (stockItems != null) {
			stockItems.clear();
		}

		if (stockNumbers != null) {
			stockNumbers.clear();
		}

		if (stockNames != null) {
			stockNames.clear();
		}

		if (stockTypes != null) {
			stockTypes.clear();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Appends one record to the whole stored string in the form type;number;name;price;;qty@@. For
	 * example, price 12.5 and qty 1000 give "...;12.50;;1000@@". The type and name come from the
	 * result row that findStockNumber matched. The US-locale NumberFormat groups digits, so
	 * 1234.5 becomes "1,234.50", whatever the device's locale.
	 */
	private void appendRecord(String stockNumber, float price, long qty) {
		String records = portfolioStore.getStocks();
		NumberFormat usPriceFormat = NumberFormat.getInstance(Locale.US);
		// With both the minimum and the maximum set to 2, 12 is written as "12.00" and 3.456 as
		// "3.46".
		usPriceFormat.setMaximumFractionDigits(2);
		usPriceFormat.setMinimumFractionDigits(2);
		records += selectedType + ";" + stockNumber + ";" + selectedName + ";" + usPriceFormat.format(price) + ";;" + String.valueOf(qty) + "@@";
		portfolioStore.saveStocks(records);
	}

	/**
	 * search stock name/number in result
	 */
	private String findStockNumber(String searchText) {
		// Looks for an exact stock-number match across all rows first, then for an exact name
		// match. Text that equals one row's number and another row's name therefore resolves to
		// the number match. Returns the matched number, or "" for null, empty or unmatched text,
		// and sets selectedType and selectedName only when a row matches.
		int size = stockItems.size();

		if (searchText != null && searchText.length() != 0) {
			for (int i = 0; i < size; i++) {
				Map item = (Map) stockItems.get(i);
				String num = item.get("stock_number").toString();
				if (num.equals(searchText)) {
					selectedType = item.get("stock_type").toString();
					selectedName = item.get("stock_name").toString();
					return searchText;
				}
			}

			// In the name pass, typing a row's full name returns that row's number rather than the
			// typed text.
			for (int i = 0; i < size; i++) {
				Map item = (Map) stockItems.get(i);
				String name = item.get("stock_name").toString();
				if (name.equals(searchText)) {
					selectedType = item.get("stock_type").toString();
					selectedName = item.get("stock_name").toString();
					return item.get("stock_number").toString();
				}
			}

			return "";
		} else {
			return "";
		}
	}

	/**
	 * Returns -1 for null or empty text and -2 when Float.parseFloat throws, so validateAndSave
	 * can tell the two cases apart. Any parsed value is returned as is.
	 */
	private float parsePrice(String price) {
		try {
			if (price == null || price.length() == 0) {
				return -1;
			}
			return Float.parseFloat(price);
		} catch (Exception ex) {
			return -2;
		}
	}

	/**
	 * Returns -1 for empty text and -2 for text Integer.parseInt rejects. That includes values
	 * past the int range such as "3000000000", even though the result is widened to long.
	 */
	private long parseQuantity(String quantity) {
		try {
			if (quantity == null || quantity.length() == 0) {
				return -1;
			}
			return Integer.parseInt(quantity);
		} catch (Exception ex) {
			return -2;
		}
	}

	/**
	 * 驗證用戶輸入的數據
	 */
	private void validateAndSave() {
		// The checks run in a fixed order: quantity, then price, then the stock lookup. The first
		// failure shows its toast and returns, so nothing is stored unless every check passes.
		String strQuantity = quantityInput.getText().toString().trim();
		String strPrice = priceInput.getText().toString().trim();
		String strStockNumber = stockNumberInput.getText().toString().trim();
		long quantity = parseQuantity(strQuantity);

		if (quantity == -1) { // -1:不可以為空,-2:非數字,0:不可以為0
			Toast.makeText(getApplicationContext(), getResString(2131689627), Toast.LENGTH_SHORT).show();
			return;
		} else if (quantity == -2) {
			Toast.makeText(getApplicationContext(), getResString(2131689624), Toast.LENGTH_SHORT).show();
			return;
		} else if (quantity == 0) {
			Toast.makeText(getApplicationContext(), getResString(2131689663), Toast.LENGTH_SHORT).show();
			return;
		}

		float price = parsePrice(strPrice);

		if (price == -1) {
			Toast.makeText(getApplicationContext(), getResString(2131689628), Toast.LENGTH_SHORT).show();
			return;
		} else if (price == -2) {
			Toast.makeText(getApplicationContext(), getResString(2131689625), Toast.LENGTH_SHORT).show();
			return;
		}

		// the input may be a stock number or a stock name
		String queryStockNumber = findStockNumber(strStockNumber);

		// An empty result means the text matched neither a number nor a name in the current
		// results, as happens after a search that returned no rows.
		if (queryStockNumber.equals("")) {
			Toast.makeText(getApplicationContext(), getResString(2131689626), Toast.LENGTH_SHORT).show();
			return;
		}

		// appendRecord must come after findStockNumber, because findStockNumber sets the type and
		// name that it writes.
		appendRecord(queryStockNumber, price, quantity);
		finishWithResult();
	}

	/**
	 * 全部數據檢測均通過, 返回上一界面
	 */
	private void finishWithResult() {
		// The caller receives AppConstants.requestSearch as the result code.
		setResult(AppConstants.requestSearch);
		finish();
	}

	/**
	 * dismiss progress bar
	 */
	private void dismissProgress() {
		// Nulling the field makes the next showProgress create a new dialog instead of reusing a
		// dismissed one. An exception from dismiss is swallowed.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
			// do nothing
		}
	}

	/**
	 * load the data to stock item
	 */
	private void loadResults(Bundle bundle) {
		Map item = null;
		String code = null;
		String name = null;
		String type = null;

		// Row i's fields are read under keys made of i, an underscore and a column label. Row 0's
		// number, for example, is under "0_" followed by the first label of searchFieldLabels at
		// index viewModeNone.
		int size = bundle.getInt("StockSize");

		// Clearing before refilling makes a new search replace the previous rows rather than add
		// to them.
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		stockItems.clear();

		for (int i = 0; i < size; i++) {
			item = new HashMap();

			code = bundle.getString(i + "_" + AppConstants.searchFieldLabels[AppConstants.viewModeNone][0]);
			name = bundle.getString(i + "_" + AppConstants.searchFieldLabels[AppConstants.viewModeChart][0]);
			type = bundle.getString(i + "_" + AppConstants.searchFieldLabels[AppConstants.viewModeList][0]);

			item.put("stock_number", code);
			// Decodes HTML entities, so "&amp;" becomes "&".
			name = Html.fromHtml(name).toString();
			item.put("stock_name", name);
			item.put("stock_type", type);

			stockItems.add(item);
			stockNumbers.add(code);
			stockNames.add(name);
			stockTypes.add(type);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		dismissProgress();
		// The dialog is dismissed even when there are zero rows; that case only adds a toast.
		if (size == 0) {
			Toast.makeText(getApplicationContext(), getResString(2131689660), Toast.LENGTH_SHORT).show();
		}
	}

	private void bindViews() {
		searchInput = findViewById(2131296459);
		stockNumberInput = findViewById(2131296551);
		quantityInput = findViewById(2131296469);
		priceInput = findViewById(2131296468);
	}

	private void setupAdapter() {
		// The adapter gets this list object, and later code only clears and refills it. The
		// parallel lists are cleared here so all four start empty and aligned.
		stockItems = new ArrayList();
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();

		adapter = new StockAdapter(this, stockItems, 2131492981, new String[] { "stock_number", "stock_name", "stock_type" },
				new int[] { 2131296669, 2131296668, 2131296670 }, themeMode);
		listView.setAdapter(adapter);
	}

	/**
	 * click listener
	 */
	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int size = stockNumbers.size();

				// Only positions inside stockNumbers are used. The click puts the number into the
				// stock field, so a later save resolves it through the number pass of
				// findStockNumber.
				if (position >= 0 && position < size) {
					String stockNumber = (String) stockNumbers.get(position);
					String stockName = (String) stockNames.get(position);

					stockNumberInput.setText(stockNumber);

					selectedType = (String) stockTypes.get(position);
					selectedName = stockName;
					selectedNumber = stockNumber;
				}
			}
		});
	}

	private void showProgress(String msg) {
		if (progressDialog == null) {
			// Creates a dialog only if none exists; otherwise it just changes the message of the
			// one already showing.
			progressDialog = ProgressDialog.show(this, getResString(2131689735), msg);
		} else {
			progressDialog.setMessage(msg);
		}
	}

	/**
	 * get res string by id
	 */
	public String getResString(int id) {
		return getString(id);
	}
}
