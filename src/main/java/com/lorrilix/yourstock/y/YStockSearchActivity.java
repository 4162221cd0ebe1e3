/*
 * Lets the user search stocks by keyword and add one to the saved list of a named page. The search
 * button turns the trimmed query into a URL and starts a SearchTask. The task answers through
 * SearchHandler on the main looper. Message 1 carries a Bundle that showResults copies into three
 * parallel lists and the adapter's map list. Messages 5 and 8 clear the results and show a format
 * or network error. Tapping a row checks StockPrefs for a duplicate; if there is none, the entry
 * is appended to the page's stored string and the activity finishes with a result code.
 */
package com.lorrilix.yourstock.y;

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

import adapter.StockAdapter;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import search.SearchTask;
import ui.ActionBarHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide a search screen for obtaining stock name and code by given a query
 * keyword.
 * 
 */
public class YStockSearchActivity extends AppCompatActivity implements View.OnClickListener {

	private final String TAG = "StockSearchActivity";

	// Bopomofo and punctuation symbols.
	private String[] symbols = new String[] { "\u3105", "\u3106", "\u3107", "\u3108", "\u3109", "\u310a",
			"\u310b", "\u310c", "\u310d", "\u310e", "\u310f", "\u3110", "\u3111", "\u3112", "\u3113", "\u3114",
			"\u3115", "\u3116", "\u3117", "\u3118", "\u3119", "\u3127", "\u3128", "\u3129", "\u311a", "\u311b",
			"\u311c", "\u311d", "\u311e", "\u311f", "\u3120", "\u3121", "\u3122", "\u3123", "\u3124", "\u3125",
			"\u3126", "~", "!", "@", "#", "$", "^", "&", "*", "(", ")", "=", "|", "{", "}", "'", ":", ";", "/",
			"[", "?", "%", "+", "\uff0c", "\u3001", "\uff1b", "\uff1a", "\uff01", "\uff1f", "-", ".", ",",
			"\u3002", "\u2026", "\uff08", "\uff09", "\u201d", "\u201c" };

	/**
	 * Theme value read from StockPrefs; it picks the layout in onCreate and is passed to the
	 * adapter.
	 */
	private int displayMode;

	private EditText searchInput;
	private StockAdapter resultAdapter;

	private ListView resultList;

	private Button searchButton;

	private SearchHandler handler;

	private ProgressDialog progressDialog;

	/**
	 * stockNumbers, stockNames, stockTypes and resultItems are parallel: index i in each describes
	 * list row i. They are filled and cleared together, so a click position can index all of them.
	 */
	private ArrayList stockNumbers;
	private ArrayList stockNames;
	private ArrayList stockTypes;
	private List resultItems;

	/**
	 * Taken from the intent extra "page"; it keys which stored stock list is checked and extended.
	 */
	private String pageName;
	private StockPrefs store;


	public String resString(int resId) {
		return YStockSearchActivity.this.getString(resId);
	}

	private void setupItemClick() {
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// A position outside the current lists, for example after an error cleared them,
				// is ignored.
				int total = stockNumbers.size();
				if (position >= 0 && position < total) {
					String stockNumber = (String) stockNumbers.get(position);
					String stockName = (String) stockNames.get(position);
					String stockType = (String) stockTypes.get(position);
					// A duplicate is matched by type, number and page; in that case only a toast
					// is shown and the screen stays open.
					if (store.containsStock(stockType, stockNumber, pageName)) {
						Toast.makeText(getApplicationContext(),
								stockNumber + " " + resString(R.string.alert_stock_exist),
								Toast.LENGTH_SHORT).show();
					} else {
						saveStock(position);
						Toast.makeText(getApplicationContext(),
								stockNumber + " " + resString(R.string.alert_stock_added),
								Toast.LENGTH_SHORT).show();
						// The activity closes only after a new stock was actually added.
						finishWithResult();
					}
				}
			}

		});
	}

	private void saveStock(int position) {
		String stockList = store.getStockList(pageName);
		String stockNumber = (String) stockNumbers.get(position);
		String stockName = (String) stockNames.get(position);
		String stockType = (String) stockTypes.get(position);
		// Entries use ";" between fields and end with "@@", and the last two fields are filled
		// with "-". For example, type "A", number "123" and name "B" append "A;123;B;-;-@@" after
		// the existing entries.
		stockList += stockType + ";" + stockNumber + ";" + stockName
				+ ";-;-@@";
		store.saveStock(pageName, stockList);
	}

	private void finishWithResult() {
		// The caller receives AppConstants.requestChart as the result code.
		setResult(AppConstants.requestChart);
		finish();
	}

	private void bindSearchInput() {
		searchInput = findViewById(R.id.ysearch_input);
	}

	private void setupResultAdapter() {
		// The adapter keeps this same list object. showResults and showSearchError change it in
		// place and call notifyDataSetChanged, so it must not be replaced later.
		resultItems = new ArrayList();
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		resultAdapter = new StockAdapter(this, resultItems,
				R.layout.ysearch_result_item_view,
				new String[] { "stock_number", "stock_name", "stock_type" },
				new int[] { R.id.ysearch_result_item_number,
						R.id.ysearch_result_item_name,
						R.id.ysearch_result_item_type },
				displayMode);
		resultList.setAdapter(resultAdapter);
	}

	private void showProgress(String text) {
		// An open dialog is reused for a new search. dismissProgress nulls the field, so the next
		// search creates a fresh dialog.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, text);
		} else {
			progressDialog.setMessage(text);
		}
	}

	private void showResults(Bundle data) {
		// Result i is stored under keys made of "i_" plus a label from
		// AppConstants.searchFieldLabels. For example, the second result's number is read from
		// "1_" plus the label at [viewModeNone][0].
		int stockSize = data.getInt("StockSize");
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		resultItems.clear();

		// Build the result lists.
		for (int i = 0; i < stockSize; i++) {
			Map stockMap = new HashMap();
			String memberPrefix = i + "_";

			String stockNumber = data.getString(memberPrefix + AppConstants.searchFieldLabels[AppConstants.viewModeNone][0]);
			String stockName = data.getString(memberPrefix + AppConstants.searchFieldLabels[AppConstants.viewModeChart][0]);
			String stockCategory = data.getString(memberPrefix + AppConstants.searchFieldLabels[AppConstants.viewModeList][0]);
			stockMap.put("stock_number", stockNumber);
			// The name may contain HTML markup or entities; it is turned into plain text before it
			// is shown and saved.
			stockName = Html.fromHtml(stockName).toString();
			stockMap.put("stock_name", stockName);
			stockMap.put("stock_type", stockCategory);

			resultItems.add(stockMap);
			stockNumbers.add(stockNumber);
			stockNames.add(stockName);
			stockTypes.add(stockCategory);
		}

		if (resultAdapter != null) {
			resultAdapter.notifyDataSetChanged();
		}
		dismissProgress();
		// With zero results the lists stay empty and only a not-found toast appears.
		if (stockSize == 0) {
			Toast.makeText(getApplicationContext(),
					resString(R.string.alert_stock_not_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread and may update the list,
	 * dialog and toasts.
	 */
	public class SearchHandler extends Handler {

		public SearchHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			int type = msg.what;
			Bundle data = null;

			// Codes: 1 means results, 5 a format error, 8 a network error. Any other code is
			// ignored and leaves the progress dialog showing.
			switch (type) {
			case 1:
				data = msg.getData();
				showResults(data);
				break;

			case 5:
				showSearchError(5);
				break;

			case 8:
				showSearchError(8);
				break;
			}
		}
	}

	/**
	 * Empties all result lists so the list view shows nothing after a failure. Error types other
	 * than 5 and 8 clear the list without a toast.
	 */
	public void showSearchError(int errorType) {
		String errorText;
		dismissProgress();
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		resultItems.clear();
		if (errorType == 5) {
			errorText = resString(R.string.alert_format_error);
			Toast.makeText(getApplicationContext(), errorText,
					Toast.LENGTH_SHORT).show();
		} else if (errorType == 8) {
			errorText = resString(R.string.alert_network_error);
			Toast.makeText(getApplicationContext(), errorText,
					Toast.LENGTH_SHORT).show();
		}
		if (resultAdapter != null) {
			resultAdapter.notifyDataSetChanged();
		}
	}

	private void dismissProgress() {
		// Any exception from dismiss is swallowed so it never reaches the caller.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ysearch_button) {
			String queryKeyWords = searchInput.getText().toString().trim();
			// Empty or whitespace-only input starts no search and shows a toast instead.
			if (queryKeyWords.length() > 0) {
				showProgress(resString(R.string.ysearch_progress));
				String url;
				try {
					// The keywords are URL-encoded as UTF-8, so "ab cd" becomes "ab+cd". If
					// encoding throws, the raw text is appended instead.
					url = AppConstants.googleCompleteUrl
							+ URLEncoder.encode(queryKeyWords, "UTF-8");
				} catch (Exception e) {
					url = AppConstants.googleCompleteUrl + queryKeyWords;
				}
				// The handler is passed in so the task can post its result or error codes back to
				// this activity.
				SearchTask searchTask = new SearchTask(handler, url);
				searchTask.start();
			} else {
				Toast.makeText(getApplicationContext(),
						resString(R.string.alert_empty_search),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		store = new StockPrefs(this);
		displayMode = store.getTheme();

		// chartModeLine selects the light layout; any other theme value selects the dark one.
		if (displayMode == AppConstants.chartModeLine) {
			setContentView(R.layout.ysearch_dialog_activity);
		} else {
			setContentView(R.layout.ydark_ysearch_dialog_activity);
		}
		ActionBarHelper.setup(this, R.id.main_root);
		pageName = getIntent().getExtras().getString("page");
		store = new StockPrefs(this);
		resultList = findViewById(R.id.ysearch_result_list);

		stockNumbers = new ArrayList();
		stockNames = new ArrayList();
		stockTypes = new ArrayList();
		handler = new SearchHandler();
		searchButton = findViewById(R.id.ysearch_button);
		searchButton.setOnClickListener(this);

		// Order matters: resultList and the three lists must exist before setupResultAdapter
		// clears them and attaches the adapter, and setupItemClick needs resultList.
		bindSearchInput();
		setupResultAdapter();
		setupItemClick();
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any open progress dialog so it is not left attached to a destroyed activity.
		dismissProgress();
		if (resultItems != null) {
			resultItems.clear();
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

}
