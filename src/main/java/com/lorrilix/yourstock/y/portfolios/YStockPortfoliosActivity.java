/*
 * Shows a stored stock portfolio as a list and fills each row with price, change, cost, current
 * value and profit from fetched quotes, with portfolio totals in four header views. The portfolio
 * lives in PortfolioStore as one string. loadStocks parses it into stockRows and into parallel
 * arrays that share the row index, and both saveEdit and removeSelectedStocks rebuild the whole
 * string, save it and call refreshList. refreshList builds one symbol request and starts a
 * fetcher, whose results come back as Messages to UiHandler on the main looper. UiHandler hands
 * them to updateQuotes, fetchQuotes or clearQuotes, or retries. Because the arrays are read by row
 * position, loadStocks must run before anything that indexes them.
 */
package com.lorrilix.yourstock.y.portfolios;

import com.lorrilix.yourstock.R;

import portfolio.PortfolioAdapter;
import portfolio.PortfolioStore;
import quotes.QuoteFetchThread;
import quotes.QuoteFetcher;
import ads.AdBannerManager;
import ui.ActionBarHelper;
import app.stock.AppConstants;
import app.stock.ExchangeMap;
import app.stock.StockPrefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for the refresh, add and delete buttons, and keeps all list, quote
 * and dialog state in instance fields that the handler and callbacks below share.
 */
public class YStockPortfoliosActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Bound to the main looper, so fetch threads can post to it and every view update it makes
     * runs on the UI thread. It tells messages apart only by message.what.
     */
    public class UiHandler extends Handler {
        public UiHandler() {
            super(Looper.getMainLooper());
        }

        @Override public void handleMessage(Message message) {
            switch (message.what) 
            {
                // Codes 1 and 102 take the same path: the bundle holds numbered quote fields,
                // which updateQuotes matches to rows by symbol.
                case 1: {
                    Bundle bundle = message.getData();
                    hideProgress();
                    updateQuotes(bundle);
                    break;
                }

                // Code 100 carries a list of symbols rather than quotes, and fetchQuotes turns it
                // into a second request that reports back to this same handler.
                case 100: {
                    fetchQuotes(message.getData());
                    break;
                }

                // Codes 101 and 103 end loading and reset every row to placeholders, keeping only
                // the cost worked out from stored data.
                case 101:
                case 103: {
                    hideProgress();
                    clearQuotes();
                    break;
                }
        		
        		case 102: {
                    Bundle bundle = message.getData();
                    hideProgress();
                    updateQuotes(bundle);
                    break;
        		}

                case 3:
                case 5:
                case 8: {
                    // retry the request a limited number of times
                    if (!destroyed && retryCount < 9) {
                    	refreshList();
                    }
                    else
                    {
                        hideProgress();
                    }
                    // The counter grows on every failure message, including those that give up, so
                    // it stays at 9 or more until one of the resets sets it back to 0.
                    retryCount++;
                    break;
                }
            }
        }
    }

    
    private final String tag = "StockPortfoliosActivity";
    private StockPrefs settings;
    private ListView listView;
    /**
     * Row maps for the adapter, keyed by the tv names bound in setupAdapter. Row i lines up with
     * index i of the parallel arrays below.
     */
    private List stockRows;
    /**
     * Theme read from StockPrefs. Comparing it with AppConstants.chartModeLine picks the light
     * layouts, the dialog style and the profit text colors.
     */
    private int themeMode;
    private TextView profitView;
    private TextView profitPercentView;
    private TextView costView;
    private TextView valueView;
    private Button refreshButton;
    private Button addButton;
    private Button deleteButton;
    private PortfolioAdapter adapter;
    private PortfolioStore store;
    private Handler handler;
    private PopupWindow editPopup;
    /**
     * Position of the row last tapped. saveEdit writes the typed price and quantity into this
     * position when it rebuilds the stored string.
     */
    private int selectedIndex;
    private boolean adsEnabled = AppConstants.showRatePrompt;
    private boolean pendingRefresh = false;
    /**
     * Set in onDestroy and cleared in onResume. UiHandler reads it so that failure messages
     * arriving after destruction do not start new refreshes.
     */
    private boolean destroyed = false;
    private int retryCount = 0;
    /**
     * Parallel arrays sized to the portfolio limit. loadStocks fills them from the store, and the
     * display, edit and save methods index them by row position.
     */
    private String[] areaCodes =   new String[AppConstants.maxNameLength];
    private String[] stockNumbers = new String[AppConstants.maxNameLength];
    private String[] stockNames =   new String[AppConstants.maxNameLength];
    private float[] buyPrices =    new float[AppConstants.maxNameLength];
    private float[] buyCounts =    new float[AppConstants.maxNameLength];
    private int[] quantities =     new int[AppConstants.maxNameLength];
	/**
	 * True between showProgress and hideProgress. onBackPressed refuses to leave the screen while
	 * it is set.
	 */
	private boolean loading = false;
	protected CharSequence[] stockChoices;
    /**
     * Keys of rows checked in the delete dialog, each made of the row index followed by the stock
     * number. For example, row 2 with number 1234 gives "21234", so equal numbers in different
     * rows get different keys.
     */
    private ArrayList selectedStocks = new ArrayList();
    /**
     * Grouping separators with no fraction digits. For example, 12500 shares format as "12,500".
     */
    private NumberFormat quantityFormat = new DecimalFormat("#,###,###,###,###");
    
	/**
	 * Marks a fetch as in progress. It sets loading, switches the three buttons to their busy
	 * backgrounds and shows the centered indeterminate bar. The two text arguments do not reach
	 * any view here.
	 */
	private void showProgress(String message, String subtitle) 
	{
        loading = true;
        setButtonsBusy();
		
		ProgressBar progressBar = findViewById(R.id.center_progress);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
	}
	
	/**
	 * Undoes showProgress. During one fetch it can run several times, because updateQuotes calls
	 * it for each processed row and the handler calls it as well.
	 */
	private void hideProgress() 
	{
		loading = false;
		setButtonsIdle();
		ProgressBar progressBar = findViewById(R.id.center_progress);
		progressBar.setVisibility(View.GONE);
	}
    
    /**
     * Resets every row to the no-quote placeholders: "-" for price, current value and profit, and
     * "e" for both change fields. Cost is still worked out from the stored price times the
     * quantity. For example, 10.50 × 200 shows "2,100.00".
     */
    private void clearQuotes() 
    {
        int rowCount = stockRows.size();
        Map row;    	
    	// Always two decimals with grouping, so 2100 formats as "2,100.00" and 0 as "0.00".
    	NumberFormat priceFormat = new DecimalFormat("#,###,###,###,##0.00");
    	NumberFormat qtyFormat = new DecimalFormat("#,###,###,###,###");
    	
    	for (int i = 0; i < rowCount; i++) {
            row = (Map) stockRows.get(i);
            
            float buyValue = buyPrices[i] * quantities[i];
            
            row.put("tvStockNumber", stockNumbers[i]);            
            row.put("tvStockPrice", "-");
            row.put("tvStockChange", "e");
            row.put("tvTotalBuyValue", priceFormat.format(buyValue));
            row.put("tvTotalCurrentValue", "-");
            row.put("tvProfitChange", "e");
            row.put("tvTotalProfit", "-");
            row.put("tvBuyQty1", qtyFormat.format(quantities[i]));
    	}
        
        adapter.notifyDataSetChanged();
    }
    
	/**
	 * Matches each stored row to a quote in the bundle through findStockIndex. It fills the row's
	 * price, change, cost, current value and profit, and keeps running totals of cost and profit
	 * over the rows that got a price. Rows with no match or an empty price get the same
	 * placeholders as clearQuotes and add nothing to the totals. Any exception stops the loop,
	 * resets all rows and shows a parse error toast. A missing key makes Bundle.getString return
	 * null, and a price that does not parse also throws.
	 */
	private void updateQuotes(Bundle bundle) 
	{
		// Bundle keys are the quote position, an underscore, then a label from
		// quoteListFieldLabels in this column. The label row chosen by sortDescending gives the
		// price field, and the one chosen by sortByChangePercent gives the change field.
		int sourcePosition = AppConstants.quoteSideBid;
		float totalBuyValue = 0;
		float totalProfit = 0;
		
		NumberFormat.getInstance().setMinimumFractionDigits(2);
        
		Map row;
		int rowCount = stockRows.size();
		String stockNumber;
		String areaCode;

		float lastPrice;
		float buyValue;
		float profitValue;

		String quoteId;
		String ratePart;
		String valuePart;
		String totalBuyStr;
		String totalProfitStr;
		String profitPercentStr;

    	NumberFormat priceFormat = new DecimalFormat("#,###,###,###,##0.00");
    	// Default-locale format with exactly two decimals, used for each row's profit percentage.
    	NumberFormat percentFormat = NumberFormat.getInstance();
    	percentFormat.setMaximumFractionDigits(2);
    	percentFormat.setMinimumFractionDigits(2);
    	
		for (int i = 0; i < rowCount; i++) 
		{
			try 
			{
	            stockNumber = stockNumbers[i];
	            areaCode = areaCodes[i];
				
				// A result of 100 means that no quote symbol field in the bundle equalled this
				// row's converted symbol.
				int index = findStockIndex(bundle, stockNumber, areaCode);
				
	    		row = (Map) stockRows.get(i);
	          
	            // Number and name are written before the branches, so every outcome below shows
	            // them.
	            row.put("tvStockNumber", stockNumbers[i]);
	            row.put("tvStockName", stockNames[i]);
	            
				if (index == 100) 
				{
					buyValue = buyPrices[i] * quantities[i];

					row.put("tvStockNumber", stockNumbers[i]);
					row.put("tvStockPrice", "-");
					row.put("tvStockChange", "e");
					row.put("tvTotalBuyValue", priceFormat.format(buyValue));
					row.put("tvTotalCurrentValue", "-");
					row.put("tvProfitChange", "e");
					row.put("tvTotalProfit", "-");
					row.put("tvBuyQty1", quantityFormat.format(quantities[i]));
				}
				else 
				{
					// Key prefix for the matched quote. For example, position 3 gives "3_" and
					// then "3_" plus the field label.
					quoteId = index + "_";
					valuePart = quoteId + AppConstants.quoteListFieldLabels[AppConstants.sortDescending][sourcePosition];
					String lastPriceStr = bundle.getString(valuePart);
					
					// no price returned for this stock
					if (lastPriceStr.equals("")) 
					{
						buyValue = buyPrices[i] * quantities[i];

						row.put("tvStockNumber", stockNumbers[i]);
						row.put("tvStockPrice", "-");
						row.put("tvStockChange", "e");
						row.put("tvTotalBuyValue", priceFormat.format(buyValue));
						row.put("tvTotalCurrentValue", "-");
						row.put("tvProfitChange", "e");
						row.put("tvTotalProfit", "-");
						row.put("tvBuyQty1", quantityFormat.format(quantities[i]));						
						// continue skips the totals, the header update and the adapter
						// notification for this row.
						continue;
					}
					else
					{
						// Grouping commas are removed only for the calculation. For example,
						// "1,234.50" parses as 1234.5, while the row still shows the bundle's text
						// unchanged.
						lastPriceStr = lastPriceStr.replace(",", "");
						lastPrice = Float.parseFloat(lastPriceStr);

						valuePart = quoteId + AppConstants.quoteListFieldLabels[AppConstants.sortDescending][sourcePosition];
						row.put("tvStockPrice", bundle.getString(valuePart));

						ratePart = quoteId + AppConstants.quoteListFieldLabels[AppConstants.sortByChangePercent][sourcePosition];
						valuePart = bundle.getString(ratePart);
						// An empty change field is shown as "e" instead of a blank cell.
						if (valuePart.equals("")) 
						{
							row.put("tvStockChange", "e");
						} 
						else 
						{
							row.put("tvStockChange", bundle.getString(ratePart));
						}
					}

					// Worked example: a stored price of 10.00, a quote of 12.50 and 200 shares
					// give a cost of 2,000.00, a current value of 2,500.00 and a profit of 500.00,
					// shown as "+500.00" and "+25.00%", since 500 × 100 / 2000 = 25.
					buyValue = buyPrices[i] * quantities[i];
					profitValue = lastPrice * quantities[i]
							- buyPrices[i] * quantities[i];
					totalBuyValue = totalBuyValue + buyValue;
					totalProfit = totalProfit + profitValue;

					row.put("tvTotalBuyValue", priceFormat.format(buyValue));
					row.put("tvTotalCurrentValue", priceFormat.format(lastPrice * quantities[i]));
					row.put("tvBuyQty1", quantityFormat.format(quantities[i]));
					
					// The sign is written by hand and the number is formatted from its absolute
					// value, so a gain shows "+", a loss "-" and zero no sign at all.
					if (profitValue > 0) 
					{
						totalProfitStr = "+" + priceFormat.format(Math.abs(profitValue));
						profitPercentStr = "+" + percentFormat.format(Math.abs(profitValue * 100 / buyValue)) + "%";
						
					} 
					else if (profitValue < 0) 
					{
						totalProfitStr = "-" + priceFormat.format(Math.abs(profitValue));
						profitPercentStr = "-" + percentFormat.format(Math.abs(profitValue * 100 / buyValue)) + "%";
					} 
					else 
					{
						totalProfitStr = priceFormat.format(Math.abs(profitValue));
						profitPercentStr = percentFormat.format(Math.abs(profitValue * 100 / buyValue)) + "%";
					}
					row.put("tvTotalProfit", totalProfitStr);
					row.put("tvProfitChange", profitPercentStr);
				}

				// The totals and header views are rewritten after each row that reaches this
				// point, so the last priced row leaves the full totals. The ratio's minus sign is
				// stripped and the result is put in brackets: for example, -150 over 3,000 gives
				// "(5.00%)". The color and the sign on profitView carry the direction.
				float profitRatio = 100.0f * totalProfit / totalBuyValue;
				profitPercentStr = "(" + (priceFormat.format(profitRatio) + "%").replace("-", "") + ")";
				totalBuyStr = priceFormat.format(totalBuyValue);
				// The figure shown as current value is total cost plus total profit, which equals
				// the summed market value of the priced rows.
				totalProfitStr = priceFormat.format(totalBuyValue + totalProfit);

				costView.setText(totalBuyStr);
				valueView.setText(totalProfitStr);

				// The light theme and the other theme use their own ARGB text colors for gain,
				// loss and zero. Zero gets a "+" prefix like a gain, and a loss relies on the
				// formatter's own minus sign.
				if (themeMode == AppConstants.chartModeLine) 
				{
					if (totalProfit > 0) 
					{
						profitView.setTextColor(0xff008000);
						profitPercentView.setTextColor(0xff008000);
						profitView.setText("+" + priceFormat.format(totalProfit));
						profitPercentView.setText(profitPercentStr);
					} 
					else if (totalProfit < 0) 
					{
						profitView.setTextColor(0xffff4000);
						profitPercentView.setTextColor(0xffff4000);
						profitView.setText(priceFormat.format(totalProfit));
						profitPercentView.setText(profitPercentStr);
					} 
					else 
					{
						profitView.setTextColor(0xff000000);
						profitPercentView.setTextColor(0xff000000);
						profitView.setText("+" + priceFormat.format(totalProfit));
						profitPercentView.setText(profitPercentStr);
					}
				}
				else 
				{
					if (totalProfit > 0) 
					{
						profitView.setTextColor(0xff00ff00);
						profitPercentView.setTextColor(0xff00ff00);
						profitView.setText("+" + priceFormat.format(totalProfit));
						profitPercentView.setText(profitPercentStr);
					} 
					else if (totalProfit < 0) 
					{
						profitView.setTextColor(0xffff0000);
						profitPercentView.setTextColor(0xffff0000);
						profitView.setText(priceFormat.format(totalProfit));
						profitPercentView.setText(profitPercentStr);
					} 
					else 
					{
						profitView.setTextColor(0xffffffff);
						profitPercentView.setTextColor(0xffffffff);
						profitView.setText("+" + priceFormat.format(totalProfit));
						profitPercentView.setText(profitPercentStr);
					}
				}

				// Notification also happens inside the loop, so the list redraws after each row
				// that reaches here.
				adapter.notifyDataSetChanged();
				hideProgress();	
			}
			catch(Exception e)
			{
				hideProgress();
				// clearQuotes resets every row, including rows already filled in this pass, and
				// break then stops further matching.
				clearQuotes();
				Toast.makeText(getApplicationContext(), this.getLocalizedString(R.string.parse_error), Toast.LENGTH_LONG).show();
				break;
			}
		}
	}    
    
    /**
     * Checks the quantity before the price and shows one toast for the first problem it finds. A
     * quantity is refused when empty (-1), when not an int (-2) or when it is 0. A price is
     * refused when empty (-1) or when not a float (-2).
     */
    private boolean validateInput(String quantityValue, String priceValue) 
    {
        long q = parseQuantity(quantityValue);
        if (q == -1) {
            Toast.makeText(getApplicationContext(), this.getLocalizedString(R.string.empty_transaction_quantity), Toast.LENGTH_SHORT).show();
            return false;
        } 
        else if (q == -2) {
            Toast.makeText(getApplicationContext(), this.getLocalizedString(R.string.invalid_transaction_quantity), Toast.LENGTH_SHORT).show();
            return false;
        } 
        else if (q == 0) {
            Toast.makeText(getApplicationContext(), this.getLocalizedString(R.string.invalid_transaction_quantity_length), Toast.LENGTH_SHORT).show();
            return false;
        }

        float p = parsePrice(priceValue);
        if (p == -1) {
            Toast.makeText(getApplicationContext(), this.getLocalizedString(R.string.empty_transaction_price), Toast.LENGTH_SHORT).show();
            return false;
        } 
        else if (p == -2) {
            Toast.makeText(getApplicationContext(), this.getLocalizedString(R.string.invalid_transaction_price), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the parsed float, -1 for null or empty text, and -2 when Float.parseFloat throws.
     * For example, "12.5" gives 12.5 and "12,5" gives -2.
     */
    private float parsePrice(String value) {
        try {
            if (value == null || value.length() == 0) {
                return -1;
            } else {
                return Float.parseFloat(value);
            }
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Parses with Integer.parseInt and widens the result to long. Values beyond int range, such as
     * "3000000000", and decimals such as "1.5" throw and return -2.
     */
    private long parseQuantity(String value) {
        try {
            if (value == null || value.length() == 0) {
                return -1;
            } else {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            return -2;
        }
    }
    
    private void onDeleteClicked() 
    {
    	showDeleteDialog();
    }

    /**
     * Keeps all three buttons enabled and only swaps their backgrounds to the busy drawables;
     * setButtonsIdle swaps them back.
     */
    private void setButtonsBusy()
	{
		refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.x_theme_refresh_button);
		
		addButton.setEnabled(true);
        addButton.setBackgroundResource(R.drawable.btn_sort_add_green_default);
		
		deleteButton.setEnabled(true);
        deleteButton.setBackgroundResource(R.drawable.btn_sort_delete_red_default);
	}

    private void setButtonsIdle() 
    {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.x_theme_refresh_button_default);

		addButton.setEnabled(true);
        addButton.setBackgroundResource(R.drawable.btn_sort_add_green_white);

		deleteButton.setEnabled(true);
        deleteButton.setBackgroundResource(R.drawable.btn_sort_delete_red_white);
    }

    /**
     * Builds a follow-up request from a handler message. "CidSize" gives the count, and keys "0",
     * "1" and so on hold the symbols, each followed by a comma: for example, two symbols A and B
     * give "A,B,". The list is appended to the query string resource, and QuoteFetchThread reports
     * back to the same handler. A null bundle or a count of zero or less ends loading without
     * sending any request.
     */
    private void fetchQuotes(Bundle bundle) 
    {
    	if(bundle == null)
    	{
			hideProgress();
			return;
    	}
    	int size = bundle.getInt("CidSize");
    	if(size <= 0)
    	{
			hideProgress();
			return;
    	}

		String symbolList = "";
    	for(int i=0; i<size; i++)
    	{
        	symbolList += bundle.getString("" + i) + ",";
    	}
    	String url = this.getLocalizedString(R.string.yahoo_query_v7_basic) + symbolList;
    	QuoteFetchThread thread = new QuoteFetchThread(handler, url, true);
    	thread.start();    	
    }

    // returns the position of the symbol in the quote data, or 100 if it is missing
    private int findStockIndex(Bundle bundle, String symbol, String areaCode) 
    {
        // "StockSize" gives how many numbered quotes the bundle holds. If the key is absent,
        // Bundle.getInt returns 0, the loop does not run and the result is 100.
        int size = bundle.getInt("StockSize");
        int sourcePosition = AppConstants.quoteSideBid;
        
        String quoteId;
        String fieldLabel;
        String fieldKey;
        String fieldValue;
        String sym;

        int position;
        sym = symbol;
		// Converts the stored number the same way refreshList does for its request, so that it can
		// equal a quote's symbol field. Text from "/WS" or "~" onward is cut only when the marker
		// is not at the start: for example, "ABC~1" becomes "ABC".
		if(AppConstants.useDefaultDisplayMode == true)
		{
			position = symbol.indexOf("/WS");
			if(position > 0)
				sym = sym.substring(0, position);
			
			position = sym.indexOf("~");
			if(position > 0)
				sym = sym.substring(0, position);
			
			// In this mode, index symbols are mapped through ExchangeMap, a leading "." becomes
			// "^", other dots become "-", and any symbol not starting with "^" gets the exchange
			// suffix for its area code.
			sym = ExchangeMap.mapIndexSymbol(areaCode, sym);
			if(sym.startsWith(".") == true)
			{
				sym = "^" + sym.substring(1, sym.length());
			}
			
			symbol = sym.replace(".", "-");
			if(symbol.startsWith("^") == false)
			{
				symbol += ExchangeMap.getYahooSuffix(areaCode);
			}
		}
		else
		{
			position = symbol.indexOf("/WS");
			if(position > 0)
				sym = sym.substring(0, position);
			
			position = sym.indexOf("~");
			if(position > 0)
				sym = sym.substring(0, position);
			
			symbol = sym;
			// In the other mode no suffix is added: "^" becomes "-" and "/" becomes ".".
			symbol = symbol.replace("^", "-");
			symbol = symbol.replace("/", ".");		
		}
		
        for (int i = 0; i < size; i++) 
        {
            quoteId = i + "_";
            fieldLabel = AppConstants.quoteListFieldLabels[AppConstants.sortNone][sourcePosition];
            fieldKey = quoteId + fieldLabel;
            fieldValue = bundle.getString(fieldKey);
            // The first quote whose symbol field exactly equals the converted symbol wins, so the
            // comparison is case-sensitive. A missing field yields null and throws here, and
            // updateQuotes catches that.
            if (fieldValue.equals(symbol))
            {
                return i;
            }
        }
        return 100;
    }

    /**
     * Rebuilds stockRows and the parallel arrays from the stored string, reading at most
     * maxNameLength entries. The string arrays are blanked in every slot first, while the number
     * arrays are only overwritten for entries that are read. With an empty store it returns before
     * clearing stockRows.
     */
    private void loadStocks() 
    {
		try 
		{
	        String stockNumber, stockName, buyPrice, buyCount, areaCode, quantity;
	        
	        int count = store.count();
	        for (int i = 0; i < AppConstants.maxNameLength; i++)
	        {
	        	stockNumbers[i] = "";
	        	areaCodes[i] = "";
	        	stockNames[i] = "";
	        }
	        if (count <= 0)
	        {
	            return;
	        }
	
	        Map row;
	        String item;
	        String result = store.getStocks();
	        // Stored format: entries are separated by "@@" and fields by ";", in the order area
	        // code, number, name, price, buy count, quantity. An entry with fewer than six fields
	        // throws, and the catch then keeps the rows read so far.
	        String[] items = result.split("@@");
	        int size = items.length;
	        stockRows.clear();
	
	        // i walks the stored entries and j the array slot. They advance together, so entry i
	        // always lands in slot i and lines up with row i of stockRows.
	        for (int i = 0, j = 0; i < size && j < AppConstants.maxNameLength; i++, j++) 
	        {
	            row = new HashMap();
	
	            item = items[i];
	            String[] parts = item.split(";");
	            areaCode = parts[0];
	            stockNumber = parts[1];
	            stockName = parts[2];
	            buyPrice = parts[3];
	            buyCount = parts[4];
	            quantity = parts[5];
	            
	            areaCodes[j] = areaCode;
	            stockNumbers[j] = stockNumber;
	            stockNames[j] = stockName;
	            
	            // An empty price or buy count is stored as 0 instead of failing. An empty quantity
	            // has no such check: Integer.valueOf throws, and loading ends at that entry.
	            if(buyPrice.length() <= 0)
	            {
	            	buyPrices[j] = 0;
	            }
	            else
	            {
	            	String temp = buyPrice.replace(",", "");
	            	// Prices are written with NumberFormat.getInstance(Locale.US), which can add
	            	// grouping separators such as "1,234.50". The commas must be stripped before
	            	// Float.valueOf.
	            	buyPrices[j] = Float.valueOf(temp);
	            }
	            if(buyCount.length() <= 0)
	            {
	            	buyCounts[j] = 0;
	            }
	            else
	            {
	            	buyCounts[j] = Integer.valueOf(buyCount).intValue();
	            }
	            quantities[j] = Integer.valueOf(quantity);
	            
	            // Quote fields start blank until updateQuotes or clearQuotes fills them. Only the
	            // quantity is formatted now.
	            row.put("tvStockNumber", stockNumber);            
	            row.put("tvStockPrice", "");
	            row.put("tvStockChange", "");
	            row.put("tvTotalBuyValue", "");
	            row.put("tvTotalCurrentValue", "");
	            row.put("tvTotalProfit", "");
	            row.put("tvProfitChange", "");
	            row.put("tvStockName", stockNames[j]);
	            row.put("tvBuyQty1", quantityFormat.format(quantities[j]));
	            
	            stockRows.add(row);
	        }
		}		
		catch(Exception e)
		{
			// Any malformed entry or unparsable number lands here. The rows read before it are
			// shown and the stored portfolio is left as it is.
		}
	}

	/**
	 * Refreshes only when the search screen returns the result code requestSearch; any other code
	 * leaves the list unchanged. The retry counter is reset first, so the new request gets a full
	 * set of retries.
	 */
	private void onSearchResult(ActivityResult result) 
    {
    	if(result.getResultCode() == AppConstants.requestSearch)
   		{
    		retryCount = 0;
    		refreshList();
    	}
    }

	/**
	 * Rewrites the store with every row whose key is not in selectedStocks, using the six-field
	 * layout that loadStocks reads, then refreshes. The buy-count field is written empty, which
	 * loadStocks reads back as 0. Prices go through a US-locale two-decimal format, so 1234.5 is
	 * stored as "1,234.50", and loadStocks strips the comma again.
	 */
	private void removeSelectedStocks() 
    {
        int rowCount = stockRows.size();
        StringBuilder builder = new StringBuilder();
        Map row;
        NumberFormat usPriceFormat = NumberFormat.getInstance(Locale.US);
    	usPriceFormat.setMaximumFractionDigits(2);
    	usPriceFormat.setMinimumFractionDigits(2);

        String key;
        for (int i = 0; i < rowCount; i++) {
            row = (Map) stockRows.get(i);
            key = i + (String) row.get("tvStockNumber");
            if (!selectedStocks.contains(key)) {
                builder.append(areaCodes[i] + ";");
                builder.append(stockNumbers[i] + ";");
                builder.append(stockNames[i] + ";");
                builder.append(usPriceFormat.format(buyPrices[i]) + ";");
                builder.append(";");
                builder.append(String.valueOf(quantities[i]) + "@@");
            }
        }
        store.saveStocks(builder.toString());
        store.count();
        refreshList();
    }

	/**
	 * Lists the stock numbers as checkable items, all unchecked, and records each toggle in
	 * selectedStocks with the same index-plus-number key that removeSelectedStocks tests. Clearing
	 * selectedStocks first keeps ticks from an earlier dialog from carrying over. Nothing is
	 * removed until Remove is pressed, and with no rows no dialog appears.
	 */
	protected void showDeleteDialog() 
	{
        
		AlertDialog.Builder builder;
        AlertDialog alertDialog;
        boolean checkedItems[];

        int rowCount = stockRows.size();
        if (rowCount <= 0) {
            return;
        }
        
        checkedItems = new boolean[rowCount];
        stockChoices = new CharSequence[rowCount];
        selectedStocks.clear();
        Map row;
        String stockNumber;
        for (int i = 0; i < rowCount; i++) {
            row = (Map) stockRows.get(i);
            stockNumber = (String) row.get("tvStockNumber");
            stockChoices[i] = stockNumber;
        }

        DialogInterface.OnMultiChoiceClickListener listener =
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which,
                                        boolean isChecked) {
                        Map row = (Map) stockRows.get(which);
                        String selectionKey = which + (String) row.get("tvStockNumber");

                        if (isChecked) {
                            selectedStocks.add(selectionKey);
                        } 
                        else {
                            selectedStocks.remove(selectionKey);
                        }
                    }
                };

        int theme = R.style.AlertThemeDarkDialog;
        if(themeMode == AppConstants.chartModeLine)
        {
        	theme = R.style.AlertThemeLightDialog;
        }
        
        builder = new AlertDialog.Builder(this, theme);
        // Because the dialog is not cancelable, back or a tap outside it does not close it; only
        // the Remove and Cancel buttons do.
        builder.setTitle(this.getLocalizedString(R.string.remove_title))
                .setMultiChoiceItems(stockChoices, checkedItems, listener)
                .setCancelable(false)

                .setPositiveButton(this.getLocalizedString(R.string.remove),
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int id) {
                                           removeSelectedStocks();
                                           dialog.dismiss();
                                       }
                                   })

                .setNegativeButton(this.getLocalizedString(R.string.cancel),
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int id) {
                                           dialog.dismiss();
                                       }
                                   });
        alertDialog = builder.create();
        alertDialog.show();
	}
    
    /**
     * Starts a QuoteFetcher with a main URL and an alternate URL built from the same symbol list,
     * and shows progress. Its results arrive at UiHandler. With an empty list no fetch starts and
     * the progress state stays as it was.
     */
    private void startQuoteTask(String symbols, int count) {
        if (symbols.length() > 0) 
        {
        	String url7 = AppConstants.yahooQuoteUrlV7Basic + symbols;
        	String url6 = AppConstants.yahooQuoteUrlV6Basic + symbols;
        	
        	showProgress(this.getLocalizedString(R.string.loading_title), this.getLocalizedString(R.string.busy));
            QuoteFetcher fetcher = new QuoteFetcher(handler, url7, AppConstants.sideBuy, AppConstants.detailCol6, url6);
            fetcher.start();
        } 
    }

    private void showBusyToast() {
        Toast.makeText(this, R.string.busy, Toast.LENGTH_LONG).show();
    }

    /**
     * Tapping a row opens the edit popup with that row's name, price and quantity. Taps at or past
     * the stored count are ignored. The tapped position is saved in selectedIndex for saveEdit.
     */
    private void setupItemClick() {
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView,
                                            View view, int i, long l) {
                        if (i >= store.count()) {
                            return;
                        }
                        selectedIndex = i;
                        showEditPopup(stockNames[i], buyPrices[i], quantities[i]);
                    }
                });
    }

    /**
     * Creates stockRows and the adapter once, from the stored string, with blank quote fields and
     * only the number in each row. Names, quantities and the arrays are filled by loadStocks when
     * refreshList runs right after this in onCreate.
     */
    private void setupAdapter() 
    {
        Map row;
        stockRows = new ArrayList();
        
        String stockNumber, stockName, buyPrice, buyCount, areaCode, quantity;

        String rawStocks = store.getStocks();
        String[] stockEntries = rawStocks.split("@@");

        int rowCount = stockEntries.length;
        // Splitting an empty string yields one empty element, so this check is what makes an empty
        // store produce zero rows instead of failing on parts[1].
        if (rawStocks.length() <= 0)
        {
            rowCount = 0;
        }

        for (int i = 0; i < rowCount && i < AppConstants.maxNameLength; i++) 
        {
            row = new HashMap();

            String entry = stockEntries[i];
            String[] parts = entry.split(";");
            areaCode = parts[0];
            stockNumber = parts[1];
            stockName = parts[2];
            buyPrice = parts[3];
            buyCount = parts[4];
            quantity = parts[5];

            row.put("tvStockNumber", stockNumber);
            
            row.put("tvStockPrice", "");
            row.put("tvStockChange", "");
            row.put("tvTotalBuyValue", "");
            row.put("tvTotalCurrentValue", "");
            row.put("tvTotalProfit", "");
            row.put("tvProfitChange", "");
            
            stockRows.add(row);
        }
        adapter = new PortfolioAdapter(this, stockRows, R.layout.transaction_list_item,
                new String[]{
                		"tvStockNumber",
                		"tvStockPrice", 
                		"tvStockChange", 
                		"tvTotalBuyValue",
                		"tvTotalCurrentValue",
                		"tvTotalProfit",
                		"tvProfitChange",
                		"tvBuyQty1",
                		"tvBuyQty2",
                		},
                new int[]{
                		R.id.item_name, 
                		R.id.item_last, 
                		R.id.item_change,            
                		R.id.item_buy_quantity_total_price,
            			R.id.item_buy_quantity_current_price,
            			R.id.item_buy_profit_total_profit},
                 themeMode);
        listView.setAdapter(adapter);
    }

    /**
     * Shows the row count against the limit: with a limit of L, seven rows show "7/L". Before
     * setupAdapter has run, stockRows is null and nothing is shown.
     */
    private void updateCountText() 
    {
    	if(stockRows != null)
    	{
    		TextView headerText = findViewById(R.id.logo_text);
    		headerText.setText(stockRows.size() + "/" + AppConstants.maxNameLength);
    	}
    }

    public String getLocalizedString(int res) {
        return this.getString(res);
    }

    /**
     * While a fetch is loading, back only shows a busy toast. Otherwise it sets the result code
     * requestNews for the caller before closing.
     */
    @Override
    public void onBackPressed() {
        if (loading) 
        {
            showBusyToast();
        } 
        else
        {
            YStockPortfoliosActivity.this.setResult(AppConstants.requestNews);
            super.onBackPressed();
        }
    }

    /**
     * Refresh resets the retry counter before refreshing. Add opens search only when the store
     * holds fewer than maxNameLength entries, and otherwise shows a toast stating the limit.
     * Delete opens the removal dialog.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.transaction_button_refresh) 
        {
        	retryCount = 0;
            refreshList();
        } 
        else if (view.getId() == R.id.transaction_button_add) 
        {
            if (store.count() >= AppConstants.maxNameLength) 
            {
                Toast.makeText(getApplicationContext(),
                		this.getString(R.string.search_load_warning) + " " + AppConstants.maxNameLength,                		
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                openSearch();
            }
        }
         else if (view.getId() == R.id.transaction_button_delete) 
        {
            onDeleteClicked();
        }    	
    }

    /**
     * Launches the search screen through searchLauncher, whose result goes to onSearchResult.
     */
    private void openSearch()
    {
        Intent i = new Intent();
        i.setClass(this, YStockPortfoliosSearchActivity.class);
        searchLauncher.launch(i);
    }
    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> searchLauncher =
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      this::onSearchResult
    );

    /**
     * The order of steps matters. The theme-specific layout must be set before any findViewById,
     * and handler and store must exist before setupAdapter. The buttons must be found before
     * refreshList, which can reach setButtonsBusy through startQuoteTask and showProgress.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        settings = new StockPrefs(this);
		themeMode = settings.getTheme();
		if(themeMode == AppConstants.chartModeLine)
		{
            setContentView(R.layout.activity_portfolios);
            
		}
		else
		{
            setContentView(R.layout.dark_activity_portfolios);
		}
        ActionBarHelper.setup(this, R.id.content_root);
        profitView = findViewById(R.id.transaction_profit_value);
        profitPercentView = findViewById(R.id.transaction_profit_percent);
        costView = findViewById(R.id.transaction_current_cost);
        valueView = findViewById(R.id.transaction_current_value);

        listView = findViewById(R.id.content_list);
        listView.setDividerHeight(0);
        handler = new UiHandler();
        store = new PortfolioStore(this);

        setupAdapter();
        refreshButton = findViewById(R.id.transaction_button_refresh);
        refreshButton.setOnClickListener(this);
        addButton = findViewById(R.id.transaction_button_add);
        addButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.transaction_button_delete);
        deleteButton.setOnClickListener(this);
        setupItemClick();
        updateCountText();

        // The first load gets a full set of retries. Ads load only when adsEnabled, taken from
        // AppConstants.showRatePrompt, is true.
        retryCount = 0;
        refreshList();
        if (adsEnabled) 
        {
        	new AdBannerManager(this).load();
        }
    }
    
    @Override
    public void onDestroy() {
        // After this, UiHandler stops retrying failed requests. onResume clears the flag again.
        destroyed = true;
        super.onDestroy();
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

    /**
     * Shows a centered popup with the name, the quantity and the stored price in two decimals with
     * grouping commas removed, so 1234.5 appears as "1234.50". A tap while the popup is showing is
     * ignored. Save strips commas, validates and, on success, writes through saveEdit and drops
     * the popup; Cancel only dismisses it.
     */
    private void showEditPopup(String name, float price, int quantity) 
    {
        if (editPopup != null && editPopup.isShowing()) {
            return;
        }

		View editView;
		
		if(themeMode == AppConstants.chartModeLine)
		{
	        editView = getLayoutInflater().inflate(R.layout.transaction_edit, null);
		}
		else
		{
	        editView = getLayoutInflater().inflate(R.layout.dark_transaction_edit, null);
		}
        
        final EditText priceInput = editView.findViewById(R.id.transaction_price);
        final EditText quantityInput = editView.findViewById(R.id.transaction_quantity);
        final TextView nameText = editView.findViewById(R.id.transaction_name);
        
		Button saveButton = editView.findViewById(R.id.transaction_save_button);
		Button cancelButton = editView.findViewById(R.id.transaction_cancel_button);

    	NumberFormat usPriceFormat = NumberFormat.getInstance(Locale.US);
    	usPriceFormat.setMaximumFractionDigits(2);
    	usPriceFormat.setMinimumFractionDigits(2);

		quantityInput.setText(String.valueOf(quantity));
		priceInput.setText(usPriceFormat.format(price).replace(",", ""));
		nameText.setText(name);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String quantityStr = quantityInput.getText().toString().trim();
				String priceStr = priceInput.getText().toString().trim();
				if(priceStr != null && priceStr.length() > 0)
				{
					priceStr = priceStr.replace(",", "");					
				}
				if (validateInput(quantityStr, priceStr)) 
				{
					saveEdit(quantityStr, priceStr);
					editPopup.dismiss();
					editPopup = null;
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPopup.dismiss();
			}
		});

        // On API level 24 the popup is created to fill its parent instead of wrapping its content.
        if(android.os.Build.VERSION.SDK_INT == 24)
        {
            editPopup = new PopupWindow(editView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        }
        else
        {
            editPopup = new PopupWindow(editView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        }

        editPopup.showAtLocation(editView, Gravity.CENTER, 0, 0);
        // Focusability is changed after the popup is shown, so update() is needed for it to take
        // effect. Without focus the EditTexts cannot take keyboard input.
        editPopup.setFocusable(true);
        editPopup.update();
    }

    /**
     * Rewrites the whole stored string, taking the typed price and quantity for selectedIndex and
     * reformatting every other row from the arrays, then refreshes so that loadStocks reads the
     * values back. The typed price is stored as entered: "12.5" stays "12.5", while untouched rows
     * become "12.50". The buy-count field is written empty.
     */
    private void saveEdit(String quantityStr, String priceStr) 
    {
        int rowCount = stockRows.size();
        StringBuilder builder = new StringBuilder();
        String priceToStore = null;
        String quantityToStore = null;
        String stockNumber;
        String areaCode;
        String stockName;
        
    	NumberFormat usPriceFormat = NumberFormat.getInstance(Locale.US);
    	usPriceFormat.setMaximumFractionDigits(2);
    	usPriceFormat.setMinimumFractionDigits(2);

        for (int i = 0; i < rowCount; i++) 
        {
            areaCode = areaCodes[i];
            stockNumber = stockNumbers[i];
            stockName = stockNames[i];

            if (i == selectedIndex) 
            {
                priceToStore = priceStr;
                quantityToStore = quantityStr;
            } 
            else 
            {
            	priceToStore = usPriceFormat.format(buyPrices[i]);
            	quantityToStore = String.valueOf(quantities[i]);
            }
            builder.append(areaCode + ";");
            builder.append(stockNumber + ";");
            builder.append(stockName + ";");
            builder.append(priceToStore + ";");
            builder.append(";");
            builder.append(quantityToStore + "@@");            
        }
        store.saveStocks(builder.toString());
		refreshList();
    }
    
    /**
     * Clears the four header totals, then either empties the list when the store is empty or
     * reloads the rows and sends one quote request covering all of them. Each number is cut at
     * "/WS" or "~" and converted as in findStockIndex. For example, in the non-default mode,
     * entries "AAA" and "BBB~2" with area code X give "X:AAA,X:BBB".
     */
    private void refreshList() 
    {
        String symbol;
        String request = "";

        int count = store.count();
        if (count <= 0) 
        {
        	profitView.setText("");
        	profitPercentView.setText("");
        	costView.setText("");
        	valueView.setText("");
        	
        	// With an empty store, loadStocks is skipped and so never clears the rows, so they are
        	// cleared here directly.
        	stockRows.clear();
            adapter.notifyDataSetChanged();
            updateCountText();
            return;
        }
        else
        {
        	profitView.setText("");
        	profitPercentView.setText("");
        	costView.setText("");
        	valueView.setText("");        	
        }
        loadStocks();        
        // Symbols are taken from the arrays that loadStocks just filled, up to the store count and
        // never past maxNameLength slots.
        for (int i = 0; i < count; i++) 
        {
            if (i >= AppConstants.maxNameLength )
            {
                break;
            }
            String rawValue, areaCode;
            areaCode = areaCodes[i];
            rawValue = stockNumbers[i];
            symbol = rawValue;
            
            int position;

			position = rawValue.indexOf("/WS");
			if(position > 0)
				symbol = symbol.substring(0, position);
			
			position = symbol.indexOf("~");
			if(position > 0)
				symbol = symbol.substring(0, position);
			
			if(AppConstants.useDefaultDisplayMode == true)
			{
				symbol = ExchangeMap.mapIndexSymbol(areaCode, symbol);
				if(symbol.startsWith(".") == true)
				{
					symbol = "^" + symbol.substring(1, symbol.length());
				}
				
				symbol = symbol.replace(".", "-");
				if(symbol.startsWith("^") == false)
				{
					symbol += ExchangeMap.getYahooSuffix(areaCode);
				}
			}
			else
			{
	            symbol = symbol.replace("^", "-");
	            symbol = symbol.replace("/", ".");
			}
			
			if(AppConstants.useDefaultDisplayMode == true)
			{
		        // Default mode joins bare symbols with commas, while the other mode prefixes each
		        // symbol with its area code and a colon.
		        request = request + symbol;
		        if (i < count - 1) 
		        {
		            request = request + ",";
		        }
			}
			else
			{
		        request = request + areaCode +":"+ symbol;
		        if (i < count - 1) 
		        {
		            request = request + ",";
		        }
				
			}
        }

		// When neither default mode nor legacy mode is on, the fixed index symbol is put at the
		// front of the request if it is not already present.
		if(AppConstants.useDefaultDisplayMode != true && AppConstants.allowLegacyMode != true)
		{
			String diSymbol = "INDEXDJX:.DJI";
	        if (request.indexOf(diSymbol) < 0)
	        {
	        	request = diSymbol + "," + request;
	        }
		}

        // updateCountText runs after the fetch starts, so the header count reflects the rows that
        // loadStocks just read.
        startQuoteTask(request, count);
        updateCountText();
    }
}
