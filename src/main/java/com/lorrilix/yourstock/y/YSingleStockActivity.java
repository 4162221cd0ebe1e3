/*
 * Shows a full quote for one stock from a list saved under a page key, and lets the user step
 * through that list, refresh, switch display mode, and open charts, news or web pages. onCreate
 * reads the code, name, type and page from the intent extras, loads the list through StockPrefs
 * and calls loadQuote. loadQuote builds a Yahoo symbol and starts a QuoteFetcher, which reports
 * back through StockHandler on the main looper. The handler fills the views through displayQuote,
 * retries loadQuote on failure codes, or stops the spinner. stockCode, stockName and stockType
 * hold the current stock for every action, and the loading flag blocks back navigation while a
 * request runs.
 */
package com.lorrilix.yourstock.y;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdBannerManager;
import quotes.QuoteFetcher;
import app.stock.AppConstants;
import app.stock.ExchangeMap;
import app.stock.StockPrefs;
import ui.ActionBarHelper;
import util.NumberParser;

import com.lorrilix.yourstock.y.combinechart.YCombineChartActivity;
import com.lorrilix.yourstock.y.rss.YStockNewsActivity;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import java.util.ArrayList;

public class YSingleStockActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener
{
    private TextView priceLabel, changeLabel;
    private Button modeButton, refreshButton, nextButton, previousButton, newsButton;
    /**
     * Parallel lists built by loadStockList: one index gives the type, code and name of the same
     * saved entry.
     */
    private ArrayList<String> stockCodes, stockNames, stockTypes;
    /**
     * The stock now on screen; onCreate sets it from the extras and previous/next navigation
     * replaces it.
     */
    private String stockCode, stockName, stockType;
    private final String TAG = "SingleStockActivity";
    private int themeMode;
    private StockPrefs stockStore;
    /**
     * Counts automatic reloads after failure messages; each user action that starts a new load
     * resets it to 0.
     */
    private int retryCount;
    private boolean useWebView = AppConstants.showRatePrompt;
    private boolean flagY, flagX;
    /**
     * Set in onDestroy and cleared in onResume, so late failure messages stop retrying once the
     * activity is gone.
     */
    private boolean destroyed;
    private boolean showAds = AppConstants.showAds;
    private StockHandler handler;
    /**
     * Key passed to StockPrefs to choose which saved list the previous/next buttons walk.
     */
    private String pageArg;
    /**
     * True from showLoading until hideProgress; onBackPressed refuses to leave while it is set.
     */
    private boolean loading;

    /**
     * With showNews on, the URL opens in the in-app browser with JavaScript enabled and ads and
     * the button row turned off; otherwise it goes to an external browser.
     */
    private void openWebPage(String url, String company) {
        if (AppConstants.showNews) {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putString("url", url);
            b.putString("company", company);
            b.putBoolean("enableAdmob", false);
            b.putBoolean("isJavaScript", true);
            b.putBoolean("buttonLayoutVisibility", false);
            i.putExtras(b);
            i.setClass(this, YNewsBrowserActivity.class);
            startActivity(i);
        }
        else {
            // The selector's empty http URI makes Android resolve the intent among http browsers,
            // while the real URL is still delivered; any failure, such as no matching activity, is
            // swallowed silently.
            try {
                Intent schemeIntent = new Intent();
                schemeIntent.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent httpIntent = new Intent().setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                httpIntent.setSelector(schemeIntent);

                startActivity(httpIntent);
            } catch (Exception e) {}
        }
    }
    /**
     * Greys out refresh, previous and next while a request runs, so a second load cannot start on
     * top of it; the news and mode buttons stay active.
     */
    private void disableButtons()
    {
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.tran);
        previousButton.setEnabled(false);
        previousButton.setBackgroundResource(R.drawable.gg_left1_yalpha);
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.gg_right1_yalpha);
    }
    /**
     * Ends a load: clears the loading flag, restores the three buttons and hides the spinner.
     * displayQuote, the handler's stop paths and onDestroy all call it.
     */
    private void hideProgress()
    {
        loading = false;
        enableButtons();
        ProgressBar progressBar = findViewById(R.id.singleStockProgressBar1);
        progressBar.setVisibility(View.GONE);
    }
    private void enableButtons()
    {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.refresh24x24_yalpha);
        previousButton.setEnabled(true);
        previousButton.setBackgroundResource(R.drawable.gg_left1_y);
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.gg_right1_y);
    }
    /**
     * Finds the current code in stockCodes and returns the index before it, wrapping from the
     * first entry to the last; with 4 codes and the current one at 0 it returns 3. 100 is the
     * not-found result, and that includes an empty list.
     */
    private int findPreviousIndex()
    {
        int ret = 100;
        int stockCodesSize = stockCodes.size();
        for( int row=0; row < stockCodesSize; row++ )
        {
            if (stockCodes.get(row).equals(stockCode))
            {
                if (row == 0)
                    ret = stockCodesSize -1;
                else
                    ret = row-1;
                break;
            }
        }
        return ret;
    }
    /**
     * Returns the index after the current code, wrapping to 0: with 4 codes and the current one at
     * 3, row + 1 = 4 >= 4 gives 0. 100 means the code was not found.
     */
    private int findNextIndex()
    {
        int ret = 100;
        int stockCodesSize = stockCodes.size();
        for( int row=0; row < stockCodesSize; row++ )
        {
            if (stockCodes.get(row).equals(stockCode))
            {
                ret = row + 1;
                if (ret >= stockCodesSize)
                    ret = 0;
                break;
            }
        }
        return ret;
    }
    /**
     * The locals and the parameter shadow the fields of the same names, so only the three lists
     * change. The stored string holds entries separated by "@@", each written as "type;code;name",
     * and every entry needs at least three ';' parts. When the count is 0 the lists stay empty,
     * and navigation then does nothing.
     */
    private void loadStockList(String pageArg)
    {
        String[] codesAndNames;
        String stockCode, stockName, stockType;
        StockPrefs stockStore = new StockPrefs(this);
        int stockNumber = stockStore.countStockEntries(pageArg);
        stockTypes = new ArrayList<String>();
        stockCodes = new ArrayList<String>();
        stockNames = new ArrayList<String>();
        if (stockNumber > 0)
        {
            String codesAndNamesStr = stockStore.getStockList(pageArg);
            codesAndNames = codesAndNamesStr.split("@@");
            for (String entry : codesAndNames) //get the code, name and type
            {
                String[] splits = entry.split(";");
                stockType = splits[0];
                stockCode = splits[1];
                stockName = splits[2];
                stockTypes.add(stockType);
                stockCodes.add(stockCode);
                stockNames.add(stockName);
            }
        }
    }
    /**
     * Must run after setContentView, because it looks the views up in the inflated layout; this
     * activity becomes the click listener for all five buttons.
     */
    private void bindViews()
    {
        priceLabel = findViewById(R.id.theBigFont2);
        changeLabel = findViewById(R.id.theBigFont3);
        modeButton = findViewById(R.id.stockSingleChartModeButton);
        modeButton.setOnClickListener(this);
        refreshButton = findViewById(R.id.stockSingleRefreshButton);
        refreshButton.setOnClickListener(this);
        newsButton = findViewById(R.id.newsButton);
        newsButton.setOnClickListener(this);
        previousButton = findViewById(R.id.previousButton);
        previousButton.setOnClickListener(this);
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
    }
    /**
     * Moves to the previous saved stock, updates the title and starts a new quote load; a 100
     * result leaves the current stock unchanged.
     */
    private void showPreviousStock()
    {
        int index = findPreviousIndex();
        if (index != 100)
        {
            stockCode = stockCodes.get(index);
            stockName = stockNames.get(index);
            stockType = stockTypes.get(index);
            showTitle(stockCode, stockName);
            loadQuote(stockCode, stockType);
        }
    }
    /**
     * Same as showPreviousStock, but moving forward with wrap-around.
     */
    private void showNextStock()
    {
        int index = findNextIndex();
        if (index != 100)
        {
            stockCode = stockCodes.get(index);
            stockName = stockNames.get(index);
            stockType = stockTypes.get(index);
            showTitle(stockCode, stockName);
            loadQuote(stockCode, stockType);
        }
    }
    /**
     * An empty code starts nothing. Otherwise the zone and code become one Yahoo symbol, and both
     * the V7 and the V6 quote URLs go to QuoteFetcher, which runs on its own thread and posts its
     * results to handler.
     */
    private void loadQuote(String code, String stockExchangeZone)
    {
        if (code.length() > 0)
        {
            String symbol = ExchangeMap.mapIndexSymbol(stockExchangeZone, code);
            // A leading "." becomes "^" and every other "." becomes "-", so ".ABC" turns into
            // "^ABC" and "BRK.B" into "BRK-B" before the exchange suffix is added. As in the
            // chart and profile links, "^" symbols get no suffix.
            String theCode = symbol.startsWith(".") ? ("^" + symbol.substring(1, symbol.length())) : symbol;
            theCode = theCode.replace(".", "-");
            String yahooLoc = ExchangeMap.getYahooSuffix(stockExchangeZone);
            if (theCode.startsWith("^") == false)
                theCode += yahooLoc;
            String theLinkV7Full = AppConstants.yahooQuoteUrlV7Full + theCode;
            String theLinkV6Full = AppConstants.yahooQuoteUrlV6Full + theCode;

            // The spinner and disabled buttons are set before the thread starts, so the handler's
            // reply always finds loading already true.
            showLoading(getStringById(R.string.pleaseWait));
            (new QuoteFetcher(handler, theLinkV7Full, AppConstants.sideSell, AppConstants.detailCol6, theLinkV6Full)).start();
        }
    }

    /**
     * Each value is read from the bundle under "1_" plus the label at
     * quoteDetailFieldLabels[field][bid side], and an empty string is shown as "-". Any exception,
     * such as a missing key that gives null to equals, still re-enables the buttons and hides the
     * spinner.
     */
    private void displayQuote(Bundle bundle) {
        int quoteSide = AppConstants.quoteSideBid;
        try {
            String[][] addedQuoteFieldLabels = AppConstants.quoteDetailFieldLabels;
            String theValue;
            TextView theBigFont;

            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexHigh][quoteSide]);
            theBigFont = findViewById(R.id.theBigFont_S_High);
            theValue = theValue.equals("") ? "-" : theValue;
            theBigFont.setText(theValue);

            // Change colours: a leading "+" shows dark green on the line theme or bright green on
            // the bar theme, a leading "-" keeps red, and anything else (for example "0.00") uses
            // the theme default, black or white. The percentage label reuses the same colour.
            int defaultColor = Color.RED;
            int color = defaultColor;
            String change = "";
            if (themeMode == AppConstants.chartModeLine) {
                change = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexChange][quoteSide]);
                defaultColor = Color.BLACK;
                if (change.equals("")) {
                    change = "-";
                    color = defaultColor;
                } else if (change.startsWith("+"))
                    color = Color.rgb(0, 128, 0);
                else if (!change.startsWith("-"))
                    color = defaultColor;
            } else {
                change = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexChange][quoteSide]);
                defaultColor = Color.WHITE;
                if (change.equals("")) {
                    change = "-";
                    color = defaultColor;
                } else if (change.startsWith("+"))
                    color = Color.GREEN;
                else if (!change.startsWith("-"))
                    color = defaultColor;
            }

            theBigFont = findViewById(R.id.theBigFont_S_Change);
            theBigFont.setTextColor(color);
            theBigFont.setText(change);

            //+ the last price
            String lastPrice = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexLast][quoteSide]);
            theBigFont = findViewById(R.id.theBigFont_S_Last);
            lastPrice = lastPrice.equals("") ? "-" : lastPrice;
            theBigFont.setText(lastPrice);

            theBigFont = findViewById(R.id.theBigFont_S_ChangePercent);
            theBigFont.setTextColor(color);
            String percentage = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexChangePercent][quoteSide]);
            // The "%" sign is added here, so the stored percentage is expected without it; "1.5"
            // shows as "1.5%".
            if (percentage.equals(""))
                theBigFont.setText("-");
            else theBigFont.setText(percentage + "%");

            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexExtra][quoteSide]);
            theBigFont = findViewById(R.id.theFont_S_Extra);
            theValue = theValue.equals("") ? "-" : theValue;
            theBigFont.setText(theValue);

            theBigFont = findViewById(R.id.theFont_S_Low);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexLow][quoteSide]);
            // From here on, a null value skips the dash check and is passed to setText as it is.
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            theBigFont.setText(theValue);

            theBigFont = findViewById(R.id.theFont_S_Volume);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexVolume][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            String dateTime = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexDateTime][quoteSide]);
            dateTime = dateTime != null && dateTime.length() == 0 ? "-" : dateTime; // dateTime
            // Volume and quote time share one label, joined by "~".
            theBigFont.setText(theValue + "~" + dateTime);

            theBigFont = findViewById(R.id.theFont_S_High52);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexHigh52][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            String openPrice = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexOpen][quoteSide]);
            openPrice = openPrice != null && openPrice.length() == 0 ? "-" : openPrice;
            // The 52-week high and the open price share one label, joined by "~".
            theBigFont.setText(theValue + "~" + openPrice);

            // EPS
            theBigFont = findViewById(R.id.theFont_S_EPS);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexEps][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            theBigFont.setText(theValue);

            // P/E
            theBigFont = findViewById(R.id.theFont_S_PE);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexPe][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            theBigFont.setText(theValue);

            // 52-week Low
            theBigFont = findViewById(R.id.theFont_S_Low52);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexLow52][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            theBigFont.setText(theValue);

            // Company
            theBigFont = findViewById(R.id.theFont_S_Company);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexCompany][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            theBigFont.setText(theValue);

            // Shares
            theBigFont = findViewById(R.id.theFont_S_Shares);
            theValue = bundle.getString("1_" + addedQuoteFieldLabels[AppConstants.indexShares][quoteSide]);
            theValue = theValue != null && theValue.length() == 0 ? "-" : theValue;
            theBigFont.setText(theValue);

            enableButtons();
            hideProgress();
        } catch (Exception e) {
            enableButtons();
            hideProgress();
        }
    }
    /**
     * Writes the code and name into the header text views; navigation calls it before starting
     * each load.
     */
    private void showTitle(String code, String name)
    {
        ((TextView) findViewById(R.id.stockCodeText)).setText(code);
        ((TextView) findViewById(R.id.stockNameText)).setText(name);
    }
    /**
     * The code is always given the ":HK" suffix in the Bloomberg URL, whatever stockType is.
     */
    private void openBloomberg()
    {
        // An all-digit code loses its leading zeros, so "0005" becomes "5"; any other code stays as it is.
        String theStockNumber = stockCode.replaceFirst("^0+(?=\\d+$)", "");
        String theLink = "https://www.bloomberg.com/quote/" + theStockNumber + ":HK";
        openWebPage(theLink, "Bloomberg");
    }
    /**
     * Cuts the code at "/WS", then at "~", before mapping; "ABC/WS~1" becomes "ABC". A marker at
     * position 0 is not cut, because both checks need pos > 0. The symbol rules then match
     * loadQuote.
     */
    private void openYahooChart()
    {
        String tempCode = stockCode;
        String type = stockType;

        int pos1 = tempCode.indexOf("/WS");
        if (pos1 > 0)
            tempCode = tempCode.substring(0, pos1);
        int pos2 = tempCode.indexOf("~");
        String theCode = pos2 > 0 ? tempCode.substring(0, pos2) : tempCode;
        theCode = ExchangeMap.mapIndexSymbol(type, theCode);
        theCode = theCode.startsWith(".") ? ("^" + theCode.substring(1, theCode.length())) : theCode;
        theCode = theCode.replace(".", "-");
		if (theCode.startsWith("^") == false)
        {
            String yahooLoc = ExchangeMap.getYahooSuffix(type);
			theCode += yahooLoc;
        }

        // The symbol appears twice in the chart URL: in the path and as the p query value.
        String theLink = AppConstants.yahooChartUrl + theCode + "?p=" + theCode + "&.tsrc=fin-srch";
        openWebPage(theLink, "Yahoo");
    }
    /**
     * Builds the same symbol as openYahooChart, but links to the quote page URL.
     */
    private void openYahooProfile()
    {
        String tempCode = stockCode;
        String type = stockType;
        int pos1 = tempCode.indexOf("/WS");
        if (pos1 > 0)
            tempCode = tempCode.substring(0, pos1);
        int pos2 = tempCode.indexOf("~");
        String theCode = pos2 > 0 ? tempCode.substring(0, pos2) : tempCode;
        theCode = ExchangeMap.mapIndexSymbol(type, theCode);
        theCode = theCode.startsWith(".") ? ("^" + theCode.substring(1, theCode.length())) : theCode;
        theCode = theCode.replace(".", "-");
		if (theCode.startsWith("^") == false)
        {
            String yahooLoc = ExchangeMap.getYahooSuffix(type);
			theCode += yahooLoc;
        }

        String theLink = AppConstants.yahooQuotePageUrl + theCode;
        openWebPage(theLink, "Yahoo");
    }

    public String getStringById(int resId)
    {
        return getString(resId);
    }
    /**
     * Long toast shown when back is pressed during a load.
     */
    private void showToast()
    {
        Toast.makeText(this, R.string.pleaseWait, Toast.LENGTH_LONG).show();
    }
    /**
     * Chart menu with Bloomberg, Yahoo chart, Yahoo profile and combined-chart items; the listener
     * returns true for every click, so each click counts as handled, even for unknown IDs.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.chart_popup_menu, popupMenu.getMenu());
        // Set a listener so we are notified if a menu item is clicked
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.chartPopupBloomberg:
                        openBloomberg();
                        break;

                    case R.id.chartPopupYahooChart:
                        openYahooChart();
                        break;

                    case R.id.chartPopupYahooProfile:
                        openYahooProfile();
                        break;

                    case R.id.combineTechAnalMenuID:
                        openCombineChart();
                        break;

                }

                return true;
            }
        });

        // Show the menu
        popupMenu.show();
    }

    /**
     * The parameter is not shown anywhere. Sets loading, disables navigation and shows an
     * indeterminate spinner until hideProgress.
     */
    private void showLoading(String s)
    {
        loading = true;
        disableButtons();
        ProgressBar progressBar = findViewById(R.id.singleStockProgressBar1);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }
    
    /**
     * Builds the symbol with the same stripping and Yahoo mapping as openYahooChart and opens the
     * combined chart for page "0". The last price and the Extra field are parsed back from the
     * text on screen, so they carry whatever displayQuote last wrote, "-" included.
     */
    public void openCombineChart()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        String tempCode = stockCode;
        String type = stockType;

        int pos1 = tempCode.indexOf("/WS");
        if (pos1 > 0)
            tempCode = tempCode.substring(0, pos1);
        int pos2 = tempCode.indexOf("~");
        String theCode = pos2 > 0 ? tempCode.substring(0, pos2) : tempCode;
        theCode = ExchangeMap.mapIndexSymbol(type, theCode);
        theCode = theCode.startsWith(".") ? ("^" + theCode.substring(1, theCode.length())) : theCode;
        theCode = theCode.replace(".", "-");
		if (theCode.startsWith("^") == false)
        {
            String yahooLoc = ExchangeMap.getYahooSuffix(type);
			theCode += yahooLoc;
        }

        bundle.putString("stockNumber", theCode);

        bundle.putString("stockName", stockName);
        bundle.putString("stockType", stockType);
        String zeroPage = "0";
        bundle.putString("page", zeroPage);
        
        TextView lastView = findViewById(R.id.theBigFont_S_Last);
        float lastPrice = NumberParser.parse(lastView.getText().toString());
        TextView extraView = findViewById(R.id.theFont_S_Extra);
        float yesterdayPrice = NumberParser.parse(extraView.getText().toString());
        bundle.putFloat("tvStrikePrice", lastPrice);
        bundle.putFloat("mYesterdayPrice", yesterdayPrice);
        
        intent.putExtras(bundle);
        intent.setClass(this, YCombineChartActivity.class);
        startActivity(intent);   
    }
	
    ////////////////////override methods
    @Override
    public void onBackPressed()
    {
        if (loading)
        {
            showToast();
        }
        else
        {
            setResult(AppConstants.requestNews);
            super.onBackPressed();
        }
    }
	@Override
	public void onClick(View v)
	{
	    if(v.getId() == R.id.stockSingleChartModeButton)
        {
            if (AppConstants.useDefaultDisplayMode)
            {
                showPopupMenu(v);
            }
            else
            {
                int currentMode = stockStore.getStockDisplayMode();
                int otherMode;
                if (currentMode == AppConstants.defaultDisplayMode)
                    otherMode = AppConstants.alternateDisplayMode;
                else
                    otherMode = AppConstants.defaultDisplayMode;

                stockStore.setStockDisplayMode(otherMode);
                retryCount = 0;
                loadQuote(stockCode, stockType);
            }
        }
	    else if(v.getId() == R.id.stockSingleRefreshButton)
        {
            retryCount = 0;
            loadQuote(stockCode, stockType);
        }
	    else if(v.getId() == R.id.nextButton)
        {
            retryCount = 0;
            showNextStock();
        }
	    else if(v.getId() == R.id.previousButton)
        {
            retryCount = 0;
            showPreviousStock();
        }
	    else if(v.getId() == R.id.newsButton)
        {
              // The news code drops everything from "~" and turns "/" into "."; "BRK/B~x" becomes
              // "BRK.B".
              String stockNo = stockCode;
              int posx = stockNo.indexOf("~");
              stockNo = posx > 0 ? stockNo.substring(0, posx) : stockNo;
              stockNo = stockNo.replace("/", ".");
              // With ads enabled, news opens in the in-app news activity; otherwise it opens as a
              // finance search URL built from "type:code" in an external viewer.
              if (AppConstants.adsEnabled)
              {
                  Intent intent = new Intent();
                  Bundle bundle = new Bundle();
                  bundle.putString("stockNumber", stockNo);
                  bundle.putString("stockName", stockName);
                  bundle.putString("stockType", stockType);
                  int from = 0;
                  bundle.putInt("from", from);
                  intent.putExtras(bundle);
                  intent.setClass(this, YStockNewsActivity.class);
                  startActivity(intent);
              }
              else
              {
                  Uri uri = Uri.parse("https://www.google.com/finance/company_news?q=" + stockType + ":" + stockNo);
                  Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(webIntent);
              }
        }
	}
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        stockStore = new StockPrefs(this);
        int displayMode = stockStore.getStockDisplayMode();
        themeMode = stockStore.getTheme();
        if (themeMode == AppConstants.chartModeLine)
            setContentView(R.layout.y_stock_single_line);
        else setContentView(R.layout.y_stock_single_bar);
        ActionBarHelper.setup(this, R.id.singleStockToolbar);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        bindViews();
        stockCode = b.getString("stockNumber");
        stockCode = stockCode.trim();
        stockName = b.getString("stockName");
        stockType = b.getString("stockType");
        pageArg = b.getString("page");
        handler = new StockHandler();

        loadStockList(pageArg);
        showTitle(stockCode, stockName);
        retryCount = 0;
        loadQuote(stockCode, stockType);

        if (showAds)
        {
            AdBannerManager adsLoader = new AdBannerManager(this);
            adsLoader.load();
        }
    }
	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
        hideProgress();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	public void onResume()
	{
		destroyed = false;
		super.onResume();
	}


    ////////////////////handler
    public class StockHandler extends Handler {
        public StockHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries the quote bundle, messages 3, 5 and 8 are failures that trigger a
            // retry, and message 14 only ends the load. Other codes are ignored and leave the
            // spinner running.
            switch (msg.what) {
                case 1: // from quoteFetcher
                    {
                        Bundle bundle = msg.getData();
                        displayQuote(bundle); // just load the bundle into the display
                    }
                    break;

                case 3:
                case 5:
                case 8:
                {
                    // retryCount starts at 0, so failures reload while it is 0 to 8: that is up to
                    // 9 automatic retries, and the next failure, at 9, stops the load.
                    if (destroyed || retryCount >= 9)
                    { // max repeat at 9.
                        enableButtons();
                        hideProgress();
                    }
                    else
                    {
                        loadQuote(stockCode, stockType);
                    }
                    // The count rises on the stopping path too, so it stays at 9 or above until a
                    // user action resets it.
                    retryCount++;
                }
                break;

                case 14:
                    enableButtons();
                    hideProgress();
                    break;
            }
        }
    } // end of handler
   /////////////////////////////////////////////////////////////
}
