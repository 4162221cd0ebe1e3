/*
 * Shows a paged watch list of stocks kept in preferences, fetches live quotes for it, and sends
 * taps to the detail, edit, news, web and other screens. Each page's list is stored in
 * SettingsStore as one string of "@@"-separated records, each with eight ";"-separated fields.
 * loadStockList and loadStockListFromPrefs parse that string into maps that back the list adapter,
 * and saveStockList writes the maps back. A refresh marks the rows, disables the buttons and
 * starts a StockQuoteTask holding the main-looper MessageHandler, which either merges a quote
 * bundle through applyQuotes or retries within a small budget. A banner is loaded only once ads
 * may be requested and the ad container has been laid out.
 */
package com.lorrilix.yourstock;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.lorrilix.yourstock.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.y.currency.YExchangeRateActivity;
import com.lorrilix.yourstock.edit.StockEditActivity;
import com.lorrilix.yourstock.y.internationalindices.YStockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;
import com.lorrilix.yourstock.y.YStockMainActivity;
import com.lorrilix.yourstock.y.YStockWebSiteActivity;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import adapter.StockListAdapter;
import ads.AdBannerManager;
import ui.ActionBarHelper;
import util.AppConfig;
import util.ConsentManager;
import util.SettingsStore;
import quote.StockQuoteTask;

public class StockMainActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

	/**
	 * Number of rows built from preferences by the last loadStockListFromPrefs. Taps on rows at or
	 * beyond it are ignored, so before the first load every tap is ignored.
	 */
	private int visibleCount = 0;
	private ListView stockListView;
	private boolean loading = false;
	private boolean adsEnabled = AppConfig.SHOW_ADS;

	private StockListAdapter adapter;
	private List stockItems;
	
	private long lastClickTime = 0;
	private Toast toast = null;
	private Toast altToast = null;
	private Button refreshButton,editButton,portfolioButton,menuButton,page1Button,page2Button;
	
	private boolean initialized = true;
	/**
	 * True from showProgress until hideProgress. The back callback and the menu check it to refuse
	 * leaving while a request runs.
	 */
	private boolean busy = false;
	/**
	 * Set when leaving for the indices or exchange-rate screens and in onDestroy, and cleared in
	 * onResume. While it is set, a failure message stops retrying.
	 */
	private boolean paused = false;
	private boolean reloadPending = false;
	/**
	 * Failure messages counted since the last fresh request. It is reset to 0 by onCreate, the
	 * refresh button and a successful edit.
	 */
	private int retryCount = 0;
	private LinearLayout adContainer;
	private final AtomicBoolean adsInitStarted = new AtomicBoolean(false);
	private AtomicBoolean bannerLayoutReady = new AtomicBoolean(false);

	private MessageHandler handler;
	private SettingsStore prefs;

	private ConsentManager consentManager;
	private int theme;
	private int rateState;
	private AdBannerManager adManager;
	private String currentPage;
	/**
	 * False only on the redirect path in onCreate, where buttons, list and handler are never set
	 * up. onDestroy then skips hideProgress and saveStockList.
	 */
	private boolean stockLoaded = true;
	/**
	 * Registered in a field initializer, so registration happens before the activity starts, as
	 * androidx requires. Results go to onEditResult.
	 */
	androidx.activity.result.ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
		new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
		result -> onEditResult(result)
	);

	/**
	 * While a quote request is running, back shows a loading toast instead of closing the screen.
	 */
	private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			if (busy) {
				showBusyMessage();
			} else {
				finish();
			}
		}
	};

	/**
	 * Bound to the main looper, so replies posted by the quote task run on the UI thread and may
	 * touch views.
	 */
	public class MessageHandler extends Handler {
		public MessageHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			// Message 1 carries a quote bundle to merge. Codes 3, 5 and 8 all take the same retry
			// path.
			switch (msg.what){
				case 1:
					applyQuotes(msg.getData(),true,true);
					break;
				case 3:
				case 5:
				case 8:
					// retry a failed request up to five times
					if(!paused && retryCount < 5) {
						refreshQuotes();
					}else{
						resetQuotesView();
						hideProgress();
					}
					// The count grows after each failure, so failures at counts 0 to 4 retry and
					// the failure at count 5 resets the view.
					retryCount++;
					break;
			}
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_main);
		// Converts 6 dp to pixels, rounded half up. For example, density 2.0 gives 12.5, which
		// truncates to 12.
		AppConfig.defaultMargin = (int) ((6.0f * this.getResources().getDisplayMetrics().density) + 0.5f);
		ActionBarHelper.setup(this, R.id.main_top_layout);
		prefs = new SettingsStore(this);

		// Mode 2 sends the user straight on to the other stock screen. The return skips all setup
		// below, and stockLoaded stays false so onDestroy leaves the uninitialised fields alone.
		if (prefs.getMode() == 2) {
			stockLoaded = false;
			openYStock();
			return;
		}

		stockLoaded = true;
		initAds();
		initialized = true;
		handler = new MessageHandler();

		refreshButton = findViewById(R.id.main_refresh_button);
		refreshButton.setOnClickListener(this);

		editButton = findViewById(R.id.main_edit_button);
		editButton.setOnClickListener(this);

		portfolioButton = findViewById(R.id.main_portfolio_button);
		portfolioButton.setOnClickListener(this);

		menuButton = findViewById(R.id.main_menu_button);
		menuButton.setOnClickListener(this);
		
		page1Button = findViewById(R.id.main_page_1_button);
		page1Button.setOnClickListener(this);
		
		page2Button = findViewById(R.id.main_page_2_button);
		page2Button.setOnClickListener(this);

		rateState = prefs.getRateState();
		theme = prefs.getTheme();
		currentPage = prefs.getCurrentPage();
		
		stockListView = findViewById(R.id.main_stock_list_view);

		TextView header = findViewById(R.id.main_head_stock);
		header.setText(R.string.stock_head_stock);

		applyTheme(theme);
		
		// The adapter must exist before refreshQuotes, because loadStockListFromPrefs calls it
		// without a null check.
		loadStockList();
		setupItemClick();
		
		AppConfig.USE_WEBVIEW = false;
		retryCount = 0;
		refreshQuotes();
		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}
    
	/**
	 * Serialises each row with a non-empty id as
	 * "id;type;number;name;price;change;percent;time@@". An empty list returns early, so it never
	 * overwrites the stored string.
	 */
	private void saveStockList(){
		
		int listSize = 0, i= 0;
		if(stockItems != null){
			listSize = stockItems.size(); 
		}
		
		if(listSize == 0) {
			return;
		}
		
		String dataString = "";
		while (i < listSize) { 
			Map m = (Map)stockItems.get(i);		
			
			String stockCode = (String)m.get("tvStockId");
			String stockNumber = (String)m.get("tvStockNumber");
			String name = (String)m.get("tvStockName");
			String price = (String)m.get("tvStrikePrice");
			String change = (String)m.get("tvChange");	
			String type = (String)m.get("tvStockType");
			String changePercent = (String)m.get("tvChangePercent");
			String time = (String)m.get("tvTime");	

			if(!stockCode.equals("")){
				// Blank fields are stored as "-". String.split drops trailing empty fields, so a
				// blank time would leave fewer than eight parts and loadStockList would skip the
				// record.
				if("".equals(price)){
					price = "-";
				}
				if("".equals(change)){
					change = "-";
				}
				if("".equals(changePercent)){
					changePercent = "-";
				}
				if("".equals(time)){
					time = "-";
				}
				dataString += stockCode +";"+type+";"+stockNumber+";"+name+";"+price+";"+change+";"+changePercent+";"+time+"@@";
			}
			i++;
		}
		
		if(prefs != null) {
			prefs.saveStockList(currentPage, dataString);
		}
	}
	
    /**
     * Matches each row to the response by id and copies time, price, percent and change into it,
     * using the keys "<index>_" + fieldKeys[field][sourceIndex]. If any exception occurs, the rest
     * of the merge is abandoned, but the view reset at the end still runs.
     */
    private void applyQuotes(Bundle b,boolean updateView,boolean updateStock){
    	
    	try{
	    	int sourceIndex = AppConfig.sourceIndex;
	    	int index = 0;
	    	

	    	int stockSize = stockItems.size();
			while(index < stockSize){
				Map stockData = (Map)stockItems.get(index);
				String stockId = (String)stockData.get("tvStockId");
				int responseIndex = findStockIndex(b,stockId);

				// 100 is findStockIndex's marker for "not in this response". Such rows keep their
				// old values.
				if(responseIndex!=100){
					String headKey = responseIndex+"_";

					// A row's uiChange is "1" while a request is pending, "2" once a quote has
					// been applied, and "0" after resetQuotesView.
					stockData.put("uiChange","2");

					String dateTime = b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.timeField][sourceIndex]);
					if(dateTime.equals("")){
						stockData.put("tvTime","-");
					}else{
						stockData.put("tvTime",b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.timeField][sourceIndex]));
					}
					
					String lastPrice = b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.priceField][sourceIndex]);
					if(lastPrice.equals("")){
						stockData.put("tvStrikePrice","-");						
					}else{
						stockData.put("tvStrikePrice",b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.priceField][sourceIndex]));
					}
					
					String changePercent = b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.changePercentField][sourceIndex]);
					if(changePercent.equals("")){
						stockData.put("tvChangePercent","-");
					}else{
						stockData.put("tvChangePercent",b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.changePercentField][sourceIndex]));
					}

					String quoteChange = b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.changeField][sourceIndex]);

					if(quoteChange.equals("")){
						stockData.put("tvChange","-");
					}else{
						stockData.put("tvChange",b.getString(headKey+(AppConfig.fieldKeys)[AppConfig.changeField][sourceIndex]));
					}
				}
				index++;
			}
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
    		// Only a view-updating merge persists the new prices, so they survive a restart or a
    		// page switch.
    		if(updateView){
    			saveStockList();
    		}
			
		}catch(Exception e){
		
		}
		
		if(updateView){
			resetQuotesView();
			hideProgress();
			// The rate or reminder screen is only considered after a merge has completed.
			checkRateDialog();
		}
    } 
    
	private void fetchQuotes(String stockCodes,int stockCount){
		
		// An empty code string starts no request, so busy stays false.
		if(stockCodes.length() > 0){
			String title = loadString(R.string.progressing_title);
			String text = loadString(R.string.page_loading);
			showProgress(title, text);
			// The handler passed in is the main-looper MessageHandler, so handleMessage processes
			// its messages on the UI thread.
			new StockQuoteTask(handler,stockCodes).start();
		}
	}
	
	/**
	 * Builds a new list and adapter from the stored string for the current page. It keeps at most
	 * AppConfig.maxStocks records and drops any record that does not split into exactly eight
	 * fields.
	 */
	private void loadStockList(){
		
		int stockCount = prefs.getStockCount(currentPage);
		stockItems = new ArrayList();
		
		int countIndex=0;
		if(stockCount > 0){
		
			String storedList = prefs.getStockList(currentPage);	
			String[] stockList = storedList.split("@@");
			for (String stock : stockList) {
				if(countIndex<AppConfig.maxStocks){
					String data[] = stock.split(";");
					if(data.length == 8){
						String stockCode = data[0];
						String stockType = data[1];
						String stockNumber = data[2];
						String stockName = data[3];
						String change = data[5];
						String strikePrice = data[4];
						String changePercent = data[6];	
						String time = data[7];	

						if("".equals(change)){
							change = "-";
						}
						if("".equals(strikePrice)){
							strikePrice = "-";
						}
						if("".equals(changePercent)){
							changePercent = "-";
						}
						if("".equals(time)){
							time = "-";
						}
						
						
						Map m = new HashMap();
						m.put("tvStockId", stockCode);						
						m.put("tvStockType", stockType);
						m.put("tvStockNumber", stockNumber);		
						m.put("tvStockName", stockName);
						m.put("tvStrikePrice", strikePrice);			
						m.put("tvChange", change);
						// Rows start as "0", the not-updating state.
						m.put("uiChange", "0");
						m.put("tvChangePercent", changePercent);	
						m.put("tvTime", time);							
						stockItems.add(m);
						countIndex++;
					}
				}
			}
		}
		
	   	// Each key is bound to the view id at the same position. tvStockId and tvTime are kept in
	   	// the map but not bound to a view here.
	   	adapter = new StockListAdapter(this, stockItems,R.layout.stock_main_listview,new String[]{"tvStockNumber","tvStockType","tvStockName","tvStrikePrice","tvChange","tvChangePercent"},new int[]{R.id.stock_code_h,R.id.stock_line_h,R.id.stock_name_h,R.id.stock_large_price_h,R.id.stock_change_h,R.id.stock_percentage_h},theme);
	    stockListView.setAdapter(adapter);	
	}
	
	private void setupItemClick(){
		
		stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Rows past visibleCount are ignored.
				if(position >= visibleCount){
					return;
				}
				// Saves first so the latest quotes survive while another screen is in front.
				saveStockList();
				Map m = (Map)stockItems.get(position);
				String stockType = (String)m.get("tvStockType");
				String stockNumber = (String)m.get("tvStockNumber");

				// Types starting with "INDEX" have no detail screen. They open a web search for
				// "type: number" instead.
				if(isIndexCode(stockType)){
					openGoogleSearch(stockType,stockNumber);
					return;
				}
				
				openStockDetail(position);
			}
        });
	}

	/**
	 * The current page's button shows its selected image and is disabled, so tapping it again does
	 * nothing. The other page's button stays active.
	 */
	private void updatePageButtons(){
		
		if(currentPage.equals("1")){
			page1Button.setBackgroundResource(R.drawable.ic_page_1_s);		
			page1Button.setEnabled(false);
		}else{
			page1Button.setBackgroundResource(R.drawable.ic_page_1);		
			page1Button.setEnabled(true);
		}
		
		if(currentPage.equals("2")){
			page2Button.setBackgroundResource(R.drawable.ic_page_2_s);		
			page2Button.setEnabled(false);
		}else{
			page2Button.setBackgroundResource(R.drawable.ic_page_2);		
			page2Button.setEnabled(true);
		}
	}
	
	/**
	 * Opens the detail screen with the row's id, number, name, type and the current page. It does
	 * nothing when the list is empty.
	 */
	private void openStockDetail(int position){
	
		int listSize = 0;
		if(stockItems != null){
			listSize = stockItems.size();
		}
		
		if(listSize == 0) {
			 return;
		}
		Map item = (Map)stockItems.get(position);
		
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockId", (String)item.get("tvStockId"));
		bundle.putString("stockNumber", (String)item.get("tvStockNumber"));
		bundle.putString("stockName", (String)item.get("tvStockName"));
		bundle.putString("stockType", (String)item.get("tvStockType"));
		bundle.putString("page", currentPage);
		
		mIntent.putExtras(bundle);
		mIntent.setClass(this,GooSingleActivity.class);
		startActivity(mIntent);
	}
	
	private void openEdit(){
	
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("page", currentPage);
		
		mIntent.putExtras(bundle);
		mIntent.setClass(this,StockEditActivity.class);		
		// Uses the launcher so a RESULT_OK from the edit screen triggers a fresh quote request.
		editLauncher.launch(mIntent);
	}

	private void showBusyMessage(){
		Toast.makeText(
			this,
			R.string.page_loading,
			Toast.LENGTH_LONG
		).show();
	}
	
	private void openPortfolios(){
		
		Intent mIntent = new Intent();
		mIntent.setClass(this,StockPortfoliosActivity.class);
		startActivity(mIntent);
	}

	private void showMenu(View anchorView) {
		PopupMenu popup = new PopupMenu(this, anchorView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.main_options_menu, popup.getMenu());
		MenuItem privacyItem = popup.getMenu().findItem(R.id.main_privacy_options_item);
		// The privacy-options item is shown only when the consent manager reports that it is
		// required.
		privacyItem.setVisible(consentManager.isPrivacyOptionsRequired());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.main_auto_invest_item) {
					openBlog();
					return true;
				}
				if (itemId == R.id.main_privacy_options_item) {
					showPrivacyOptions();
					return true;
				}
				if (itemId == R.id.main_y_stock_item) {
					if (busy) {
						showBusyMessage();
					} else {
						openYStock();
					}
					return true;
				}
				if (itemId == R.id.main_hkex_calendar_item) {
					openHkexCalendar();
					return true;
				}
				if (itemId == R.id.main_world_news_item) {
					openWorldNews();
					return true;
				}
				if (itemId == R.id.main_hang_seng_futures_item) {
					openHangSengFutures();
					return true;
				}
				if (itemId == R.id.main_indices_item) {
					if (busy) {
						showBusyMessage();
					} else {
						// Pausing before leaving makes any failure reply that arrives while away
						// stop instead of retrying. onResume clears the flag.
						paused = true;
						openIndices();
					}
					return true;
				}
				if (itemId == R.id.main_more_website_item) {
					openWebsite();
					return true;
				}
				if (itemId == R.id.main_exchange_rate_item) {
					if (busy) {
						showBusyMessage();
					} else {
						paused = true;
						openExchangeRate();
					}
					return true;
				}
				// Ids with no branch above are still reported as handled.
				return true;
			}
		});
		popup.show();
	}

	private void showPrivacyOptions() {
		consentManager.showPrivacyForm(this, result -> showConsentError(result));
	}
	
	/**
	 * The first completed load with rateState below 111 opens the reminder, which sets the state
	 * to 111. Every later load goes to showRateDialog, which shows the rate screen only when
	 * prefs.isRateDue() agrees.
	 */
	private void checkRateDialog(){
		
		if(rateState < 111){
			openRateReminder();
		}else{
			showRateDialog();
		}
	}
	
	/**
	 * The title and text are not displayed. The call sets busy and shows an indeterminate spinner
	 * until hideProgress.
	 */
	private void showProgress(String title,String text){
		busy = true;
		ProgressBar mProgressbar = findViewById(R.id.main_loading);
		mProgressbar.setVisibility(View.VISIBLE);
		mProgressbar.setIndeterminate(true);
	}
	
	private void openYStock(){
		// Mode 2 is persisted, so the next onCreate redirects immediately. finish removes this
		// screen from the back stack.
		prefs.setMode(2);
		
		Intent intent = new Intent(this, YStockMainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void openExchangeRate(){
		
		Intent mIntent = new Intent();
		mIntent.setClass(this,YExchangeRateActivity.class);
		startActivity(mIntent);
	}	
	
	private void openBlog(){
		
		Intent mIntent = new Intent();
		mIntent.setClass(this,BlogActivity.class);
		startActivity(mIntent);
	}	
	
	private void openHkexCalendar(){
		String url;
		// Any default locale whose name starts with "zh", such as "zh_TW", gets the Chinese page.
		// Every other locale gets the English one.
		if (Locale.getDefault().toString().startsWith("zh")) {
			url = "https://www.hkex.com.hk/News/HKEX-Calendar?sc_lang=zh-HK";
		} else {
			url = "https://www.hkex.com.hk/News/HKEX-Calendar?sc_lang=en";
		}
		openUrl(url, "香港交易所");
	}
	
	private void openWorldNews(){
		
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockNumber", "world");
		bundle.putString("stockName", getString(R.string.world_news));
		bundle.putString("stockType", "world");
		bundle.putInt("from",1);
		
		mIntent.putExtras(bundle);
		mIntent.setClass(this,StockNewsActivity.class);
		startActivity(mIntent);
	}
	
	private void openHangSengFutures(){
		openUrl("https://www.hkex.com.hk/Products/Listed-Derivatives/Equity-Index/Hang-Seng-Index-(HSI)/Hang-Seng-Index-Futures?sc_lang=zh-HK#&product=HSI", "香港交易所");
	}	

	private void openGoogleSearch(String type, String number){
		// Builds the query without encoding. For example, type "INDEXA" and number "123" give
		// "...?q=INDEXA:+123".
		String url = "https://www.google.com.hk/search?q="+type+":+"+number;
		
		if (AppConfig.USE_WEBVIEW){
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", "Google");
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);	
			bundle.putBoolean("buttonLayoutVisibility", false);
			
			mIntent.putExtras(bundle);
			mIntent.setClass(this,YNewsBrowserActivity.class);
			startActivity(mIntent);
			
		}else{
			openUrl(url, "Google");
		}	
	}	
	
	private void openIndices(){
		
		Intent mIntent = new Intent();
		mIntent.setClass(this,YStockIndicesMainActivity.class);
		startActivity(mIntent);
	}
	
	private void openWebsite(){
		
		Intent mIntent = new Intent();
		mIntent.setClass(this,YStockWebSiteActivity.class);
		startActivity(mIntent);
	}	

	/**
	 * Opens the URL either in the in-app browser activity, with ads, JavaScript and button layout
	 * flags, or through an external browsable intent.
	 */
	private void openUrl(String url,String company){
		
		if (AppConfig.USE_WEBVIEW){
			
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", company);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);	
			bundle.putBoolean("buttonLayoutVisibility", false);
			
			mIntent.putExtras(bundle);
			mIntent.setClass(this,YNewsBrowserActivity.class);
			startActivity(mIntent);
						
			
		}else{
			// If starting the intent throws, for example because no app can handle it, the
			// exception is swallowed and the tap does nothing.
			try{
				// the selector restricts the chooser to browser apps
				Intent browserSelector = new Intent();
				browserSelector.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.fromParts("http", "", null));			
				
				Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.parse(url));
				viewIntent.setSelector(browserSelector);
				startActivity(viewIntent);		
			}catch(Exception e){
			
			}
		}
	}	

	/**
	 * Stores the chosen page before loading, so the helpers read that page's data. An empty page
	 * just clears the rows and updates the buttons. A non-empty page goes through refreshAll to
	 * fetch quotes.
	 */
	private void switchPage(String page){		
		int count = prefs.getStockCount(page);
		prefs.setCurrentPage(page);
		currentPage = page;
		if(count <= 0){
			loadStockListFromPrefs();

			updatePageButtons();
		}else{
			refreshAll();
		}
	}
	
	/**
	 * Restores all five navigation buttons, including both page buttons. resetQuotesView then
	 * calls updatePageButtons to disable the current page's button again.
	 */
	private void enableButtons(){
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.ic_refresh);
		editButton.setEnabled(true);
		editButton.setBackgroundResource(R.drawable.ic_edit);
		portfolioButton.setEnabled(true);
		portfolioButton.setBackgroundResource(R.drawable.ic_portfolio);
			
		page1Button.setEnabled(true);
		page1Button.setBackgroundResource(R.drawable.ic_page_1);
		page2Button.setEnabled(true);
		page2Button.setBackgroundResource(R.drawable.ic_page_2);
	}
	
	private void hideProgress(){
		busy = false;
		ProgressBar mProgressbar = findViewById(R.id.main_loading); 
		mProgressbar.setVisibility(View.GONE);
	}
	
	/**
	 * Disables editing, portfolios and page switching while a request runs, so the list cannot
	 * change until the reply is handled.
	 */
	private void disableButtons(){
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.ic_refresh_s);		
		editButton.setEnabled(false);
		editButton.setBackgroundResource(R.drawable.ic_edit_s);		
		portfolioButton.setEnabled(false);
		portfolioButton.setBackgroundResource(R.drawable.ic_portfolio_s);	
	
		page1Button.setEnabled(false);
		page1Button.setBackgroundResource(R.drawable.ic_page_1_s);			
		page2Button.setEnabled(false);
		page2Button.setBackgroundResource(R.drawable.ic_page_2_s);	
	}
	
	/**
	 * Returns the rows to the "0" state and re-enables the controls. It is used after a merge,
	 * after the final retry and when there is nothing to fetch.
	 */
	private void resetQuotesView(){
		loading = false;
		enableButtons();
		updatePageButtons();
		
		int index = 0;
		int bound = AppConfig.maxStocks;
	
		while(index < bound){
			if(index < stockItems.size()){
				Map stockData = (Map)stockItems.get(index);
				stockData.put("uiChange","0");
			}
			index++;
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * Re-reads the current page from preferences, then requests quotes for every row. A page with
	 * no stocks only empties the list and resets the controls, without a network call.
	 */
	private void refreshQuotes(){
		
		int stockCount = prefs.getStockCount(currentPage);
		
		if(stockCount <= 0){
			
			loadStockListFromPrefs();
			
			resetQuotesView();
			return;
		}
		
		loadStockListFromPrefs();
		
		int listSize = 0;
		if(stockItems != null){
			listSize = stockItems.size();
		}

		if(listSize == 0) {
			return;
		}
		
		// Marking before the request disables the buttons for the whole round trip.
		markLoading();
		String stockCodes = "";
		
		// Joins the ids with "|". For example, ids A, B and C give "A|B|C".
		for(int i = 0; i < listSize; i++) {
			stockCodes=stockCodes+(String)((Map)stockItems.get(i)).get("tvStockId");			
			if(i < (listSize-1)){
				stockCodes=stockCodes+"|";
			}
		}
		fetchQuotes(stockCodes,listSize);
	}
	 
	// returns 100 when the stock is not in the response
	private int findStockIndex(Bundle b,String stockId){
		
		// Scans entries 0 to StockSize-1 for the one whose "<j>_id" equals stockId. For example,
		// with StockSize 3 and a match at "1_id", it returns 1.
		int size = b.getInt("StockSize");
		String headKey = "";
		
		for (int j=0; j<size; j++) {
			headKey = j+"_";
			if(stockId.equals(b.getString(headKey+"id"))){
				return j;
			} 
		}
		return 100;
	}
	
	/**
	 * Refreshes the rows from preferences in place, reusing existing maps and appending new ones.
	 * The adapter keeps a reference to this same list object. Every touched row is set to uiChange
	 * "1".
	 */
	private void loadStockListFromPrefs(){
		String storedList = "";		

		int stockCount = prefs.getStockCount(currentPage);

		int countIndex=0;

		if(stockCount > 0){

			storedList = prefs.getStockList(currentPage);
			String[] stockList = storedList.split("@@");

			for (String stock : stockList) {
				if(countIndex<AppConfig.maxStocks){
					String data[] = stock.split(";");
					
					String stockCode = data[0];
					String stockType = data[1];
					String stockNumber = data[2];
					String stockName = data[3];
					String change = data[5];
					String strikePrice = data[4];
					String changePercent = data[6];	
					String time = data[7];	

					if("".equals(change)){
						change = "-";
					}
					if("".equals(strikePrice)){
						strikePrice = "-";
					}
					if("".equals(changePercent)){
						changePercent = "-";
					}
					if("".equals(time)){
						time = "-";
					}
					Map m;
					
					// When the stored list is longer than the current rows, new maps are appended.
					// Otherwise the existing map at that position is overwritten.
					if(countIndex >= stockItems.size()){
						m = new HashMap();
						m.put("tvStockId", stockCode);						
						m.put("tvStockType", stockType);
						m.put("tvStockNumber", stockNumber);		
						m.put("tvStockName", stockName);
						m.put("tvTime", time);
						m.put("tvStrikePrice", strikePrice);			
						m.put("tvChange", change);
						m.put("uiChange", "1");
						m.put("tvChangePercent", changePercent);	
						stockItems.add(m);
					}else{
						m = (Map)stockItems.get(countIndex);
						m.put("tvStockId", stockCode);						
						m.put("tvStockType", stockType);
						m.put("tvStockNumber", stockNumber);		
						m.put("tvStockName", stockName);
						m.put("tvTime", time);
						m.put("tvStrikePrice", strikePrice);			
						m.put("tvChange", change);
						m.put("uiChange", "1");
						m.put("tvChangePercent", changePercent);	
					}	
					countIndex++;
				}
			}
		}

		// drop rows left over from a longer list
		while(countIndex < stockItems.size()){
			// Removing the row at the same index shifts the next row into it. For example, 5 rows
			// with 3 stored records leaves rows 0 to 2. The loop stops early if it meets a null
			// row.
			if((Map)stockItems.get(countIndex) != null){
				stockItems.remove(countIndex);
			} else {
				break;
			}
		}
		// Only rows rebuilt from the stored records count as tappable.
		visibleCount = countIndex;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks for consent and checks at once whether ads may already be requested. It also waits for
	 * the ad container's first layout pass before any banner is loaded.
	 */
	private void initAds(){
		
		adContainer = findViewById(R.id.main_ad_container); 
		consentManager = ConsentManager.getInstance(getApplicationContext());
		consentManager.requestConsentInfo(
			this,
			result -> onConsentUpdate(result)
		);
		if (consentManager.canRequestAds()) {
			startAds();
		}

		// The global layout listener fires on every layout pass. The flag in onLayoutReady makes
		// only the first pass act.
		adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
			() -> onLayoutReady()
		);
	}

	/**
	 * Reached from initAds and from the consent callback. getAndSet lets only the first caller
	 * proceed.
	 */
	private void startAds() {
		if (adsInitStarted.getAndSet(true)) {
			return;
		}

		MobileAds.a(
			this,
			status -> onAdsInitialized(status)
		);

		// Covers the case where layout finished before ads were allowed. In that case
		// onLayoutReady skipped the banner.
		if (bannerLayoutReady.get()) {
			loadBanner();
		}
	}

	
	
	private boolean isIndexCode(String code){
		
		if(code.startsWith("INDEX")) {
			return true;
		}
		return false;
	}

	private void onConsentUpdate(T1.e_2 result) {
		if (consentManager.canRequestAds()) {
			startAds();
		}
	}

	private void onLayoutReady() {
		// Only the first layout pass is handled. A banner is loaded only if ads may already be
		// requested; otherwise startAds loads it later.
		if (bannerLayoutReady.getAndSet(true)) {
			return;
		}
		if (consentManager.canRequestAds()) {
			loadBanner();
		}
	}

	private static void onAdsInitialized(f1.b_2 status) {
	}

	/**
	 * Cancelled or failed edits leave the list and retry count unchanged.
	 */
	private void onEditResult(androidx.activity.result.ActivityResult result) {
		// The retry budget restarts for a fresh request.
		if (result.getResultCode() == RESULT_OK) {
			retryCount = 0;
			refreshQuotes();
		}
	}

	private void showConsentError(T1.e_2 result) {
		if (result != null) {
			// A toast appears only for a non-null result.
			Toast.makeText(this, result.a(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates and loads the banner manager at most once, and only when ads are enabled in
	 * AppConfig. onPause, onResume and onDestroy forward to it.
	 */
	private void loadBanner() {
		if (!adsEnabled) {
			return;
		}
		if (adManager == null) {
			adManager = new AdBannerManager(this);
			adManager.load();
		}
	}
	
	/**
	 * Sets loading, disables the buttons and sets uiChange to "1" on up to AppConfig.maxStocks
	 * rows, then redraws.
	 */
	private void markLoading(){
		loading = true;		
		disableButtons();
		int index = 0;
		int bound = AppConfig.maxStocks;
		while(index < bound){
			if(index < stockItems.size()){
				Map stockData = (Map)stockItems.get(index);
				stockData.put("uiChange","1");
			}
			index++;
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();	
		}
	}	
	
	/**
	 * Marks and reloads the rows before refreshQuotes, which reloads and marks them again before
	 * fetching.
	 */
	private void refreshAll(){
		markLoading();
		loadStockListFromPrefs();
		refreshQuotes();
	}
		
	 
	/**
	 * Sets fixed header and page-bar colours, a solid divider whose height comes from the
	 * row-height dimension, and the list selector.
	 */
	public void applyTheme(int n){
		
		LinearLayout topLayout = findViewById(R.id.main_top_layout);
		LinearLayout headLayout = findViewById(R.id.main_stock_head_layout);
		LinearLayout pageLayout = findViewById(R.id.main_page_layout);
		TextView headName = findViewById(R.id.main_head_stock);
				
		int listviewHeight = this.getResources().getDimensionPixelSize(R.dimen.stock_listview_row_height);
		topLayout.setBackgroundColor(Color.WHITE);
		headLayout.setBackgroundResource(R.color.blog_selector);
		pageLayout.setBackgroundResource(R.color.ic_fun_info);
		headName.setTextColor(Color.WHITE);
		
		stockListView.setDivider(new ColorDrawable(Color.parseColor("#FFFFCC00")));
		stockListView.setDividerHeight(listviewHeight);
		stockListView.setSelector(R.drawable.s_selector);
	}
	
	public void showRateDialog(){
		if(prefs != null && prefs.isRateDue()){
			Intent mIntent = new Intent();
			mIntent.setClass(this,RateActivity.class);
			startActivity(mIntent);
		}
	}

	/**
	 * Setting 111 both in memory and in preferences means checkRateDialog goes to showRateDialog
	 * from then on. The reminder screen opens only when prefs exists.
	 */
	public void openRateReminder(){
		
		rateState = 111;
		if(prefs != null){
			prefs.setRateState(111);
			Intent mIntent = new Intent();
			mIntent.setClass(this,RemindingActivity.class);
			startActivity(mIntent);
		}
	}
		
	
	@Override
	public void onClick(View v) {
		
		// A manual refresh starts a fresh retry budget.
		if(v.getId() == R.id.main_refresh_button){
			retryCount=0;
			markLoading();
			refreshQuotes();
		} else if(v.getId() == R.id.main_portfolio_button){
			openPortfolios();
		} else if(v.getId() == R.id.main_edit_button){
			// Saves before leaving or switching, so the edit screen and the page reload see the
			// latest quotes.
			saveStockList();
			openEdit();
		} else if(v.getId() == R.id.main_page_1_button){
			saveStockList();
			switchPage("1");
		} else if(v.getId() == R.id.main_page_2_button) {
			saveStockList();
			switchPage("2");
		} else if(v.getId() == R.id.main_menu_button) {
			showMenu(v);
		}
	}
	
	@Override
	public void onPause() {
		if (adsEnabled && adManager != null) {
			adManager.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Cleared on return, so failure replies may retry again.
		paused = false;
		super.onResume();
		if (adsEnabled && adManager != null) {
			adManager.resume();
		}
	}

	@Override 
	public void onDestroy() {
		if (adsEnabled && adManager != null) {
			adManager.destroy();
		}
        // Stops any late failure reply from starting another request. The list is saved only when
        // onCreate completed full setup.
        paused = true;
		super.onDestroy();
		
        if(stockLoaded){
        	hideProgress();
        	saveStockList();
        }	
	}
	
	public String loadString(int id){
		return this.getString(id);
	}
}
