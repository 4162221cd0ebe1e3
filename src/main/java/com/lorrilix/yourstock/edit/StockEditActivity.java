/*
 * Edits the stored stock list of the page named by the "page" extra. The stored string is split
 * into two index-aligned lists: records, for writing back, and stockItems, for the lower list.
 * Every add or remove writes the stored string first, then loadStocks rebuilds both lists from it.
 * Searches run on a StockSearchThread whose messages reach SearchResultHandler on the main looper.
 * Back and the done button both go through finishEdit, so the result code reflects whether
 * anything was saved.
 */
package com.lorrilix.yourstock.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockAdapter;
import app.stock.AppConstants;
import search.StockSearchThread;
import ui.ActionBarHelper;
import util.AppConfig;
import util.SettingsStore;

/**
 * Edits one page of the legacy list: keyword search, a tapped result is appended as
 * id;type;number;name;-;-;-;-@@, a tapped stock of the page is removed. Finishes with RESULT_OK
 * when the page changed.
 */
public class StockEditActivity extends AppCompatActivity implements View.OnClickListener {

	private SettingsStore settings;
	private String pageName;
	/**
	 * Set by any saved add or remove and never cleared, so adding and then removing the same stock
	 * still returns RESULT_OK.
	 */
	private boolean changed = false;
	private EditText keywordEdit;
	private ProgressDialog progressDialog;
	private SearchResultHandler searchHandler;
	private List resultItems = new ArrayList();
	private List stockItems = new ArrayList();
	// Stored records index-aligned with stockItems.
	private List<String> records = new ArrayList<>();
	private StockAdapter resultAdapter;
	private StockAdapter stockAdapter;

	/**
	 * Enabled from the start, so back always ends through finishEdit and sets the result instead
	 * of just finishing.
	 */
	private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			finishEdit();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SettingsStore(this);
		int theme = settings.getTheme();
		setContentView(R.layout.stock_edit);
		ActionBarHelper.setup(this, R.id.edit_root);
		findViewById(R.id.edit_root).setBackgroundColor(theme == AppConstants.chartModeLine ? Color.WHITE : Color.BLACK);
		// Precondition: the launching intent carries extras, with the page name under "page".
		pageName = getIntent().getExtras().getString("page");
		((TextView) findViewById(R.id.edit_title)).setText(getString(R.string.edit_title, pageName));
		keywordEdit = findViewById(R.id.edit_keywords_input);
		findViewById(R.id.edit_search_button).setOnClickListener(this);
		findViewById(R.id.edit_done_button).setOnClickListener(this);
		searchHandler = new SearchResultHandler();

		String[] from = new String[] { "stock_number", "stock_name", "stock_type" };
		int[] to = new int[] { R.id.edit_row_number, R.id.edit_row_name, R.id.edit_row_type };
		ListView resultList = findViewById(R.id.edit_result_list);
		resultAdapter = new StockAdapter(this, resultItems, R.layout.edit_stock_row, from, to, theme);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position < resultItems.size()) addStock((Map) resultItems.get(position));
			}
		});
		ListView stockList = findViewById(R.id.edit_stock_list);
		stockAdapter = new StockAdapter(this, stockItems, R.layout.edit_stock_row, from, to, theme);
		stockList.setAdapter(stockAdapter);
		stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bound is records, the list removeStock indexes; it always has the same size
				// as stockItems.
				if (position >= 0 && position < records.size()) removeStock(position);
			}
		});
		loadStocks();
		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	private void loadStocks() {
		records.clear();
		stockItems.clear();
		// Records are kept verbatim, so fields past the fourth, such as the "-" placeholders,
		// survive a later removal. An empty stored list splits into one empty record with a single
		// field, which is skipped like any record with fewer than four fields.
		for (String record : settings.getStockList(pageName).split("@@")) {
			String[] data = record.split(";");
			if (data.length < 4) continue;
			Map<String, String> m = new HashMap<>();
			m.put("stock_id", data[0]);
			m.put("stock_type", data[1]);
			m.put("stock_number", data[2]);
			m.put("stock_name", data[3]);
			records.add(record);
			stockItems.add(m);
		}
		stockAdapter.notifyDataSetChanged();
	}

	private void addStock(Map item) {
		String stockId = (String) item.get("stock_id");
		String stockNumber = (String) item.get("stock_number");
		// A stock is matched by its id, which is what the list quotes by.
		for (Object row : stockItems) {
			if (stockId.equals(((Map) row).get("stock_id"))) {
				Toast.makeText(getApplicationContext(), stockNumber + " " + getString(R.string.edit_stock_exist), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// This appends to the stored string rather than to records, then reloads. The new record
		// is well formed only if the stored string is empty or ends in "@@". Example: id 5, type
		// T, number 0005 and name ABC become "5;T;0005;ABC;-;-;-;-@@".
		settings.saveStockList(pageName, settings.getStockList(pageName) + stockId + ";" + item.get("stock_type") + ";"
				+ stockNumber + ";" + item.get("stock_name") + ";-;-;-;-@@");
		changed = true;
		loadStocks();
		Toast.makeText(getApplicationContext(), stockNumber + " " + getString(R.string.edit_stock_added), Toast.LENGTH_SHORT).show();
	}

	private void removeStock(int position) {
		String stockNumber = (String) ((Map) stockItems.get(position)).get("stock_number");
		// The stored list is rebuilt from records, not from the stored string, which drops the
		// removed record. Records that loadStocks skipped are not in records, so they also vanish
		// from storage here.
		records.remove(position);
		String list = "";
		for (String record : records) {
			list += record + "@@";
		}
		settings.saveStockList(pageName, list);
		changed = true;
		loadStocks();
		Toast.makeText(getApplicationContext(), stockNumber + " " + getString(R.string.edit_stock_removed), Toast.LENGTH_SHORT).show();
	}

	private void finishEdit() {
		setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	private void showSearchResults(Bundle data) {
		dismissProgress();
		resultItems.clear();
		int size = data.getInt("StockSize");
		for (int i = 0; i < size; i++) {
			// The reply is flat: item i's values sit under keys prefixed "i_". A size of 2 gives,
			// for example, "0_id" and "1_id".
			String prefix = i + "_";
			Map<String, String> m = new HashMap<>();
			m.put("stock_id", data.getString(prefix + "id"));
			m.put("stock_number", data.getString(prefix + AppConfig.columnKeys[AppConfig.NUMBER_COLUMN][0]));
			// Html.fromHtml turns markup and entities in the name into plain text before it is
			// shown or stored.
			m.put("stock_name", Html.fromHtml(data.getString(prefix + AppConfig.columnKeys[AppConfig.NAME_COLUMN][0])).toString());
			m.put("stock_type", data.getString(prefix + AppConfig.columnKeys[AppConfig.TYPE_COLUMN][0]));
			resultItems.add(m);
		}
		resultAdapter.notifyDataSetChanged();
		if (size == 0) {
			Toast.makeText(getApplicationContext(), R.string.edit_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	private void showSearchError(int messageId) {
		dismissProgress();
		resultItems.clear();
		resultAdapter.notifyDataSetChanged();
		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Exceptions from dismiss are ignored so this can run from onDestroy or from a late reply. The
	 * field is cleared so the next search opens a fresh dialog.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}

	/* 1: search result, 5: unreadable reply, 8: network failure */
	public class SearchResultHandler extends Handler {
		public SearchResultHandler() {
			super(Looper.getMainLooper());
		}

		/**
		 * Any other what code is ignored, leaving the progress dialog and the results as they are.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showSearchResults(msg.getData());
			} else if (msg.what == 5) {
				showSearchError(R.string.edit_format_error);
			} else if (msg.what == 8) {
				showSearchError(R.string.edit_network_error);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.edit_search_button) {
			String keywords = keywordEdit.getText().toString().trim();
			if (keywords.length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.edit_empty_keywords, Toast.LENGTH_SHORT).show();
			} else {
				// A search started while another is running reuses the open dialog. Each thread
				// still posts its own reply, and the last reply handled decides the list.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(this, null, getString(R.string.edit_searching));
				}
				new StockSearchThread(searchHandler, keywords).start();
			}
		} else if (v.getId() == R.id.edit_done_button) {
			finishEdit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgress();
	}
}
