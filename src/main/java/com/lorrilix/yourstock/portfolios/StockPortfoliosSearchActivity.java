/*
 * Lets the user find a stock and record a purchase of it into a stored portfolio list. A keyword
 * search runs on StockSearchThread, whose messages reach SearchResultHandler on the main thread;
 * showSearchResults then refills the parallel lists and the map list behind the result ListView.
 * Tapping a row copies its number into the number field. The confirm button runs saveStock, which
 * validates the input, matches the number against the current results, appends a
 * semicolon-separated entry through SettingsStore and finishes with RESULT_OK. onCreate builds the
 * result lists before wiring the buttons, so they exist before any search reply or confirm tap.
 */
package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapter.StockAdapter;

import search.StockSearchThread;

import ui.ActionBarHelper;
import util.AppConfig;
import util.SettingsStore;

public class StockPortfoliosSearchActivity extends AppCompatActivity implements View.OnClickListener
{	
	/**
	 * Created on the main looper in onCreate and handed to each search thread, so the results are
	 * applied on the UI thread.
	 */
	private SearchResultHandler searchHandler;
	/**
	 * Non-null only while a search dialog is up; dismissProgress sets it back to null so the next
	 * search creates a fresh dialog.
	 */
	private ProgressDialog progressDialog; 
		
	/* for stock search result */
	private ArrayList stockIds;
	/**
	 * These lists are filled in step by index from the same result row, so position i in each
	 * describes the same stock; row clicks read them by list position.
	 */
	private ArrayList stockNumbers;
	private ArrayList stockNames;
	private ArrayList stockTypes;
	private ArrayList stockExchanges;
	/**
	 * Maps keyed stock_id, stock_number, stock_name, stock_type and stock_exch_disp, one per
	 * result row; this list object is handed to StockAdapter, so it is only cleared and refilled
	 * and never reassigned after setup.
	 */
	private List stockItems;
	
	/**
	 * Locale-aware format that parses the typed price and writes it into the saved entry with at
	 * most two decimals, e.g. 12.3456 is written as "12.35", and with the locale's grouping, e.g.
	 * "1,234.5" in an English-US locale.
	 */
	private NumberFormat numberFormat;
	
	/* Widget in activity */
	private EditText keywordEdit;	
	private ListView listView;
	private Button searchButton;
	private Button confirmButton;
	
	private EditText stockNumberEdit;
	private EditText sharesEdit;
	private EditText priceEdit;
	
	private StockAdapter resultAdapter;
	
	private SettingsStore settings;
	
	/**
	 * Read by savePortfolioEntry, which relies on the matchStockNumber call in saveStock having
	 * just set them from the matched row.
	 */
	private String selectedStockNumber;
	private String selectedStockId;
	private String selectedStockType;
	private String selectedStockName;
	
	private int displayMode;
	
	private final String tag = "StockSearchActivity";
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		
    	settings = new SettingsStore(this);
    	displayMode = settings.getTheme();
    	
    	setContentView(R.layout.stock_portfolios_input);
    	    	
    	ActionBarHelper.setup(this, R.id.layout_root);
    	
		// Shows the stored keep-search-on preference; the listener added at the end of onCreate
		// writes each toggle back immediately.
		CheckBox keepSearchOn = StockPortfoliosSearchActivity.this.findViewById(R.id.keep_search_on_check);
		
		
		keepSearchOn.setChecked(settings.isKeepSearchOn());	
		
		// set number format locale from the saved locale tag
    	String localeTag = settings.getLocaleTag();
    	
    	// The saved tag needs both a language and a country part, e.g. "zh-HK" gives Locale("zh",
    	// "HK"); a tag without a hyphen splits into one element, and reading index 1 then throws.
    	String[] localeTagArr = localeTag.split("-");
    	
    	Locale appLocale = new Locale(localeTagArr[0], localeTagArr[1]);
    	
    	numberFormat = NumberFormat.getNumberInstance(appLocale);
		numberFormat.setMaximumFractionDigits(2);
    	
		LinearLayout searchPanel = StockPortfoliosSearchActivity.this.findViewById(R.id.stock_search);
		
		// simple search
		if (AppConfig.SHOW_SEARCH_PANEL)
		{
			searchPanel.setVisibility(View.VISIBLE);
		}
		else // input directly 
		{
			searchPanel.setVisibility(View.GONE);
		}				
	
		listView = this.findViewById(R.id.result_list);
		
		// These lists must exist before setupResultAdapter runs, because it clears them.
		stockIds = new ArrayList();
		stockNumbers = new ArrayList();
		stockNames = new ArrayList();
		stockTypes = new ArrayList();
		stockExchanges = new ArrayList();
		
		searchHandler = new SearchResultHandler();
    					
        /* Bind action on search button */
        searchButton = this.findViewById(R.id.search_button);
        
        searchButton.setOnClickListener(this);
        
        // Order matters: the views are bound and the adapter is built, which creates stockItems,
        // before the click listener and the confirm button can use them.
        this.bindInputViews();
        setupResultAdapter();
        setupItemClick();
        
        confirmButton = this.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
        
		CheckBox checkKeepSearchOn = StockPortfoliosSearchActivity.this.findViewById(R.id.keep_search_on_check);
		
		checkKeepSearchOn.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						boolean checked = ((CheckBox) v).isChecked();
						settings.setKeepSearchOn(checked);						
					}
				});        
	}
	
	
	private void saveStock()
	{
		String quantity = sharesEdit.getText().toString().trim();
		String price = priceEdit.getText().toString().trim();
		String stockNumberText = stockNumberEdit.getText().toString().trim();
		
		// Returns the count, or -1 for an empty field and -2 for text that is not an int; the
		// checks below turn these into messages.
		long shareCount = parseShares(quantity);
		
		int size = stockItems.size();
		// On a match this also sets the selected id, type and name from that row of the current
		// results.
		String stockNumber = matchStockNumber(stockNumberText);
		
		// An unmatched number gets one of two messages: "not found" when a search has produced
		// rows, or "enter a number" when the list is empty, as it is before any search.
		if (stockNumber.equals("") && (size > 0))
		{					 
			Toast.makeText(this, getResourceString(R.string.input_stock_not_found), Toast.LENGTH_SHORT).show();
		}
		else if (stockNumber.equals("") && (size == 0))
		{					
			Toast.makeText(this, getResourceString(R.string.input_stock_number), Toast.LENGTH_SHORT).show();
		}
		else if (shareCount == -1)
		{					
			Toast.makeText(this, getResourceString(R.string.input_buy_quant), Toast.LENGTH_SHORT).show();
		}
		else if (shareCount == -2)
		{					 
			Toast.makeText(this, getResourceString(R.string.input_positive_quantity), Toast.LENGTH_SHORT).show();
		}
		else if (shareCount == 0)
		{					
			Toast.makeText(this, getResourceString(R.string.input_nonzero_quantity), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The price is checked only after the number and the share count pass, so each tap
			// shows at most one message.
			float buyPrice = parsePrice(price);
		
			if (buyPrice == -1)
			{						
				Toast.makeText(this, getResourceString(R.string.input_buy_price), Toast.LENGTH_SHORT).show();
			}
			else if (buyPrice == -2)
			{					
				Toast.makeText(this, getResourceString(R.string.input_positive_price), Toast.LENGTH_SHORT).show();		 
			}
			else
			{
				// Id, type and name in the entry come from the result row that matchStockNumber found.
				savePortfolioEntry(stockNumber, buyPrice, shareCount);
																							
				finishWithResult();
			}
		}
	}
	

	private void savePortfolioEntry(String stockNumber, float buyPrice, long quantity)
	{
		String userKey = settings.getUserKey();
		
		String stockType = selectedStockType;
		String stockName = selectedStockName;
		String buyPriceText = numberFormat.format(buyPrice);
		String quantityText = String.valueOf(quantity);
		
		String entry = selectedStockId + ";" + stockType + ";" + stockNumber 
														+ ";" + stockName
														+ ";" + buyPriceText
														+ ";" + ""
														+ ";" + quantityText
														+ "@@" + userKey;
				
		settings.appendStockEntry(entry);		
	}
	
	/**
	 * Needs an exact, case-sensitive match with a number in stockItems. Returns the matched
	 * number, or "" for null, empty or unmatched text, and in that case leaves the selected fields
	 * unchanged.
	 */
	private String matchStockNumber(String number)
	{
		int size = stockItems.size();
		
		if ((number != null) && (number.length() > 0))
		{
			for (int i = 0; i < size; i++)
			{
				Map item = (Map) stockItems.get(i);
				
				String stockNumber = (String) item.get("stock_number");
				String stockId = (String) item.get("stock_id");
				String stockType = (String) item.get("stock_type");
				
				if (stockNumber.equals(number))
				{
					selectedStockId = stockId;
					selectedStockType = stockType;
					selectedStockName = (String) item.get("stock_name");
					return (String) item.get("stock_number");
				}
			}
		}
		
		return "";
	}
		
	/**
	 * NumberFormat.parse reads the longest valid leading part, so "12.5abc" gives 12.5, while
	 * "abc" throws and yields -2; an empty field gives -1.
	 */
	private float parsePrice(String priceText)
	{
		try
		{
			if ((priceText != null) && (priceText.length() != 0))
			{
				return numberFormat.parse(priceText).floatValue();
			}
			else
			{
				return -1;
			}
		}
		catch (Exception e)
		{
			
		}
		
		return -2;
	}
	
	
	/**
	 * Integer.parseInt accepts only a plain int, so "1.5", "abc" or a value above 2147483647
	 * throws and yields -2; an empty field gives -1.
	 */
	private long parseShares(String quantityText)
	{
		try
		{
			if ((quantityText != null) && (quantityText.length() != 0))
			{
				return Integer.parseInt(quantityText);
			}
			else
			{
				return -1;
			}
		}
		catch(Exception e)
		{
			
		}
		
		
		return -2;
		
	}
	
	private void finishWithResult()
	{
		setResult(Activity.RESULT_OK);
		
		finish();
	}
		
	private void dismissProgress()
	{
		try
		{
			// Any exception from dismiss is swallowed so the caller can carry on.
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{			
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Handles message 1. The bundle holds StockSize and, for each row i, strings under "i_" plus a
	 * column key from AppConfig.columnKeys, and under "i_id"; for example, row 0's id is stored
	 * under "0_id".
	 */
	private void showSearchResults(Bundle resultBundle)
	{
		int resultSize = resultBundle.getInt("StockSize");
                
        // Old results are dropped first, so the lists hold only this search and stay aligned by
        // index.
        stockIds.clear();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        stockItems.clear();
                
        for (int i = 0; i < resultSize; i++)
        {
			Map map = new HashMap();
        	
        	String index = String.valueOf(i);
        	
        	String indexPrefix = index + "_";
        	
        	String stockNumber = resultBundle.getString(indexPrefix + AppConfig.columnKeys[AppConfig.NUMBER_COLUMN][0]);					
			String stockName = resultBundle.getString(indexPrefix + AppConfig.columnKeys[AppConfig.NAME_COLUMN][0]);
			String stockType = resultBundle.getString(indexPrefix + AppConfig.columnKeys[AppConfig.TYPE_COLUMN][0]);					
			String stockExchDisp = resultBundle.getString(indexPrefix + AppConfig.columnKeys[AppConfig.EXCHANGE_COLUMN][0]);					
			
			String stockId = resultBundle.getString(indexPrefix + "id");														
			
			stockIds.add(stockId);
			stockNumbers.add(stockNumber);						
			// Names may carry HTML entities or tags, which are reduced to plain text, e.g.
			// "A&amp;B" becomes "A&B".
			stockNames.add(Html.fromHtml(stockName).toString());
			stockTypes.add(stockType);
			stockExchanges.add(stockExchDisp);
			
			map.put("stock_id", stockId);				
			map.put("stock_number", stockNumber);
			map.put("stock_name", Html.fromHtml(stockName).toString());
			map.put("stock_type", stockType);				
			map.put("stock_exch_disp", stockExchDisp);
			
			stockItems.add(map);						
		}
		
        // The adapter was built over stockItems, so it only needs to be told that the list
        // changed.
        if (resultAdapter != null)
        {
        	resultAdapter.notifyDataSetChanged();
        }
        		
		this.dismissProgress();
		
		// no stock be found in search result
		if (resultSize == 0)
		{
			Toast.makeText(this.getApplicationContext(), this.getResourceString(R.string.no_stock_be_found), Toast.LENGTH_SHORT).show();
		}
	}

	
	private void bindInputViews()
	{
		keywordEdit = StockPortfoliosSearchActivity.this.findViewById(R.id.keywords_input_edit);
		stockNumberEdit = StockPortfoliosSearchActivity.this.findViewById(R.id.stock_number_input_edit);
				
		sharesEdit = StockPortfoliosSearchActivity.this.findViewById(R.id.shares_input_edit);				
		priceEdit = StockPortfoliosSearchActivity.this.findViewById(R.id.price_input_edit);
	}
	
	/**
	 * Creates stockItems and binds it to the result list; each from key maps to the view at the
	 * same index, e.g. the stock_number value goes into stock_number_text.
	 */
	private void setupResultAdapter()
	{
		stockItems = new ArrayList();
		
		stockIds.clear();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
				
		int rowLayout = R.layout.stock_search_row;
        
        String from[] = new String[4];
        
        from[0] = "stock_number";
        from[1] = "stock_name";
        from[2] = "stock_type";
        from[3] = "stock_exch_disp";
                                      
        int to[] = new int[4];
        to[0] = R.id.stock_number_text;
        to[1] = R.id.stock_name_text;
        to[2] = R.id.stock_type_text;
        to[3] = R.id.stock_exch_disp_text;
                
        resultAdapter = new StockAdapter(this, stockItems, rowLayout, from, to, displayMode);
		        
		listView.setAdapter(resultAdapter);		
	}
	
	
	private void setupItemClick()
	{
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{																		
						int selectedItemIndex = position;

						int size = stockNumbers.size();
						
						// Ignores positions outside the current result lists, e.g. a click that
						// arrives just after an error has cleared them.
						if ((selectedItemIndex >= 0) && (selectedItemIndex < size))
						{
							String stockNumber = (String) stockNumbers.get(selectedItemIndex);
							
							String stockName = (String) stockNames.get(selectedItemIndex);
							String stockType = (String) stockTypes.get(selectedItemIndex);
							
							selectedStockNumber = stockNumber;
							
							selectedStockId = (String) stockIds.get(selectedItemIndex);
														
							// Filling the number field lets confirm find this row through
							// matchStockNumber, which sets the selected fields again from
							// stockItems.
							stockNumberEdit.setText(selectedStockNumber);
							
							selectedStockType = (String) stockTypes.get(selectedItemIndex);
							selectedStockName = stockName;							
						}
					}					
				});		
	}
		
	
	/* Show progress dialog with the given message */
	private void showProgress(String message)
	{
		// Reuses an open dialog by changing its message, so repeated searches never stack dialogs.
		if (progressDialog == null)
		{

			progressDialog = ProgressDialog.show(this, this.getResourceString(R.string.loading), message);
		}
		else
		{
			progressDialog.setMessage(message);
		}
	}	
	
		
	/* 1: search result, 5 and 8: search failures */
	public class SearchResultHandler extends Handler 
	{      
	   /**
	    * Bound to the main looper so handleMessage runs on the UI thread even though the search
	    * thread sends the messages.
	    */
	   public SearchResultHandler()
	   {
		   super(Looper.getMainLooper());
	   }
	   
	   @Override
	   public void handleMessage(Message msg) 
	   {
		   // Codes 5 and 8 go to showSearchError; all other codes are ignored.
		   switch (msg.what)
		   {
			   case 1:
			   {			   
				   showSearchResults(msg.getData());
			   }
			   break;
			   
			   case 5:
			   {
				   showSearchError(5);
			   }
			   break;
			   
			   case 8:
			   {
				   showSearchError(8);				   
			   }
			   break;
			   
			   default:
				   
		   }
	   }
	}
	
	public String getResourceString(int id) 
	{		   
	   return this.getString(id);		   
	}
		
	
	/**
	 * Empties the result lists so neither matchStockNumber nor row clicks can pick a stock from an
	 * earlier search. Code 5 shows a time-out toast, code 8 shows another message, and any other
	 * code only clears the lists.
	 */
	public void showSearchError(int errorCode)
	{
		this.dismissProgress();
		
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        stockItems.clear();
       
		if (errorCode == 5)
		{
			Toast.makeText(this.getApplicationContext(), this.getResourceString(R.string.loading_time_out), Toast.LENGTH_SHORT).show();						
		}
		else
		{
			if (errorCode == 8)
			{
				Toast.makeText(this.getApplicationContext(), this.getResourceString(2131689655), Toast.LENGTH_SHORT).show();
			}
		}
		
		if (resultAdapter != null)
		{
			resultAdapter.notifyDataSetChanged();			
		}		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Dismissing here keeps the dialog from outliving the activity if a search is still
		// running.
		dismissProgress();
		
		if (stockItems != null)
			stockItems.clear();
		
		if (stockIds != null)
			stockIds.clear();
		
		if (stockNumbers != null)
			stockNumbers.clear();
		
		if (stockNames != null)
			stockNames.clear();
		
		if (stockTypes != null)
			stockTypes.clear();
		
		if (stockExchanges != null)
			stockExchanges.clear();
		
	}


	@Override
	public void onClick(View view) 
	{
		// The search and confirm buttons share this listener and are told apart by view id.
		if (view.getId() == R.id.search_button)
		{
			String keywords = keywordEdit.getText().toString().trim();
			
			// The keywords are trimmed first, so input made only of spaces counts as empty.
			if (keywords.length() <= 0)
			{
				Toast.makeText(this.getApplicationContext(), this.getResourceString(R.string.input_keywords_tip), Toast.LENGTH_SHORT).show();
			}
			else
			{	
				this.showProgress(this.getResourceString(R.string.searching_keywords));
				// Each search starts a new thread; searchHandler applies its reply and closes the
				// progress dialog.
				new StockSearchThread(searchHandler, keywords).start();
			}
		}
		else
		{
			if (view.getId() == R.id.confirm_button)
			{
				saveStock();
			}				
		}
	}
}
