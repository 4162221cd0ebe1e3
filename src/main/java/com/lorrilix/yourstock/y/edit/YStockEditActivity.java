/*
 * Shows the stocks stored for the page named in the launching intent and rewrites that stored list
 * as the user edits it. loadStocks splits the stored string into records and adapter rows.
 * removeStock writes the remaining records back and then reloads, and a search result that added a
 * stock also reloads. Every path out, whether the back gesture or the done button, goes through
 * finishEdit, so the result code always reflects the changed flag.
 */
package com.lorrilix.yourstock.y.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.y.YStockSearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockAdapter;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import ui.ActionBarHelper;

/**
 * Edits one page of the Y list: a tap removes a stock, the add button opens the search screen.
 * Finishes with RESULT_OK when the page changed, so the list reloads; otherwise RESULT_CANCELED.
 */
public class YStockEditActivity extends AppCompatActivity implements View.OnClickListener {

	private StockPrefs store;
	private String pageName;
	/**
	 * Set by a removal or by a search that returns AppConstants.requestChart; finishEdit turns it
	 * into RESULT_OK.
	 */
	private boolean changed = false;
	// Stored records (exchange;code;name;-;-) index-aligned with the rows of stockItems.
	private List<String> records = new ArrayList<>();
	/**
	 * Raw map rows handed to the adapter; loadStocks clears and refills this same list rather than
	 * assigning a new one.
	 */
	private List stockItems = new ArrayList();
	private StockAdapter adapter;

	// YStockSearchActivity answers AppConstants.requestChart once it has appended a stock.
	ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> onSearchResult(result));

	/**
	 * Routes the back gesture through finishEdit, so leaving that way still reports whether the
	 * page changed.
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
		store = new StockPrefs(this);
		int theme = store.getTheme();
		setContentView(R.layout.yedit_activity);
		ActionBarHelper.setup(this, R.id.yedit_root);
		// A theme equal to AppConstants.chartModeLine gets a white background; any other theme
		// gets black.
		findViewById(R.id.yedit_root).setBackgroundColor(theme == AppConstants.chartModeLine ? Color.WHITE : Color.BLACK);
		// The launching intent must carry extras holding "page"; with no extras at all,
		// getExtras() returns null and this line throws.
		pageName = getIntent().getExtras().getString("page");
		((TextView) findViewById(R.id.yedit_title)).setText(getString(R.string.edit_title, pageName));
		findViewById(R.id.yedit_add_button).setOnClickListener(this);
		findViewById(R.id.yedit_done_button).setOnClickListener(this);

		ListView listView = findViewById(R.id.yedit_list);
		adapter = new StockAdapter(this, stockItems, R.layout.edit_stock_row,
				new String[] { "stock_number", "stock_name", "stock_type" },
				new int[] { R.id.edit_row_number, R.id.edit_row_name, R.id.edit_row_type }, theme);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// records and stockItems are filled together and have equal length, so a position
				// inside records is valid in both lists.
				if (position >= 0 && position < records.size()) {
					removeStock(position);
				}
			}
		});
		// This must run after the adapter is created, because loadStocks ends by calling
		// adapter.notifyDataSetChanged().
		loadStocks();
		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	private void loadStocks() {
		records.clear();
		stockItems.clear();
		// Each stored record is followed by "@@", and split drops the trailing empty piece. For
		// example, "TSE;1234;Abc;-;-@@" yields one record, and an empty store yields one empty
		// piece that the next check skips.
		for (String record : store.getStockList(pageName).split("@@")) {
			String[] fields = record.split(";");
			// A record with fewer than three fields is left out of both lists, which keeps them
			// aligned. The next removal saves only the kept records, so such a record is dropped
			// from the store.
			if (fields.length < 3) continue;
			Map<String, String> row = new HashMap<>();
			row.put("stock_type", fields[0]);
			row.put("stock_number", fields[1]);
			row.put("stock_name", fields[2]);
			records.add(record);
			stockItems.add(row);
		}
		adapter.notifyDataSetChanged();
	}

	private void removeStock(int position) {
		// The number is read before the removal so the toast can still name the stock.
		String number = (String) ((Map) stockItems.get(position)).get("stock_number");
		records.remove(position);
		// Rebuilds the stored string in the same "record@@" form. Removing the last record saves
		// "".
		String list = "";
		for (String record : records) {
			list += record + "@@";
		}
		store.saveStock(pageName, list);
		changed = true;
		// Reloads from the store so that the rows and records match the saved string again.
		loadStocks();
		Toast.makeText(getApplicationContext(), number + " " + getString(R.string.edit_stock_removed), Toast.LENGTH_SHORT).show();
	}

	private void onSearchResult(ActivityResult result) {
		// Only AppConstants.requestChart means a stock was appended; any other result code, such
		// as a plain back from the search screen, leaves the list untouched.
		if (result.getResultCode() == AppConstants.requestChart) {
			changed = true;
			loadStocks();
		}
	}

	private void finishEdit() {
		setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.yedit_add_button) {
			Intent it = new Intent(this, YStockSearchActivity.class);
			it.putExtra("page", pageName);
			searchLauncher.launch(it);
		} else if (v.getId() == R.id.yedit_done_button) {
			finishEdit();
		}
	}
}
