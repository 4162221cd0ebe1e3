/*
 * Shows a news list for one stock, or a general finance RSS feed, and opens tapped articles.
 * onCreate reads the stock number, name, type and a from flag from the intent, builds the feed URL
 * and starts a NewsLoader or RssLoader on it. The loader reports through NewsHandler, which hides
 * the progress bar or shows an error dialog that closes the activity. A row tap asks the loader
 * for the article URL and source, then opens the article in YNewsBrowserActivity or in an external
 * browser, depending on AppConfig.USE_WEBVIEW.
 */
package com.lorrilix.yourstock.rss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import ads.AdBannerManager;

import rss.NewsLoader;
import rss.RssLoader;

import ui.ActionBarHelper;
import util.AppConfig;
import util.SettingsStore;
import app.stock.ExchangeMap;

public class StockNewsActivity extends AppCompatActivity
{		
    private ListView newsList;
    private NewsLoader newsAdapter;
    private NewsHandler newsHandler;
    
    private String stockNumber;
    private String stockName;
    private String stockType;
    
    private boolean showAds = AppConfig.SHOW_ADS;    
    private SettingsStore settings;    
    private int displayMode;
    
    
    /**
     * True when the feed category is the stock number plus an exchange suffix; false for the types
     * listed in AppConfig.SPECIAL_TYPES.
     */
    private boolean useSimpleUrl = true;
        
	@Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        settings = new SettingsStore(this);    	    	    	    	
        displayMode = settings.getTheme();
        
        setContentView(R.layout.stock_news);
        
        ActionBarHelper.setup(this, R.id.layout_root);
        
 
        /* retrieve arguments from bundle */
        Bundle bundle = this.getIntent().getExtras();	
    	
        // The intent must carry extras with a non-null stockNumber, because trim is called on it
        // directly.
        stockNumber = bundle.getString("stockNumber").trim();	
        stockName = bundle.getString("stockName");	                     
        stockType = bundle.getString("stockType");
        
        /* from equals 0 loads the stock's news feed, otherwise the general RSS feed */
        int from = bundle.getInt("from");
        
        TextView detailNameText = this.findViewById(R.id.detail_name_text);
        detailNameText.setText(stockName);
        
        newsList = this.findViewById(R.id.news_result_list);
        newsList.setSelector(R.drawable.none_color);
        
        setupItemClick();
        
        newsHandler = new NewsHandler();
        
        // The bar stays visible until NewsHandler receives one of its handled message codes.
        this.showProgress(this.getResourceString(R.string.loading_stock_news));
        
        String newsUrl = "";
                
        if (from == 0)//load yahoo news
        {
        	newsAdapter = new NewsLoader(newsList, this, newsHandler, displayMode);
        	
        	useSimpleUrl = true;
            
        	// Types listed in SPECIAL_TYPES use the path built by ExchangeMap.mapIndexSymbol instead
        	// of number plus suffix.
        	String[] types = AppConfig.SPECIAL_TYPES;
            
            // The loop does not stop at a match; any equal entry turns the flag off.
            for (String type : types) 
            {
    			if (type.equals(stockType))
    			{
    				useSimpleUrl = false;
    			}
    		}
        	        
        	String stockNumberCopy = stockNumber;
        	String urlPart = "";
        	
        	if (useSimpleUrl == true)
        	{
        		// Dots become hyphens before the suffix is added, e.g. "AB.C" becomes "AB-C",
        		// followed by the suffix ExchangeMap gives for the type.
        		if (stockNumberCopy.contains("."))
        		{
        			stockNumberCopy = stockNumberCopy.replace(".", "-");
        		}
        		
        		urlPart = stockNumberCopy;
        		
        		String urlSuffix = ExchangeMap.getYahooSuffix(stockType);
        		
        		urlPart = urlPart + urlSuffix;
        	}
        	else
        	{
        		urlPart = ExchangeMap.mapIndexSymbol(stockType, stockNumberCopy);
        	}
        	
        	// Only the category parameter varies, carrying urlPart; the other query values are
        	// fixed.
        	newsUrl = "https://finance.mobile.yahoo.com/dp/newsfeed?all_content=1&category="
  			  + urlPart + "&device_os=2&region=HK&lang=zh-HK";
        }
        else
        {        	
        	newsAdapter = new RssLoader(newsList, this, newsHandler, displayMode);
        	newsUrl = "https://hk.finance.yahoo.com/rss/";
        }
        	          	
       	// The loader was given newsList and newsHandler when it was built, and it reports back
       	// through that handler once loading ends.
       	newsAdapter.execute(newsUrl);	
    
       	// show ads at bottom of screen
    	if (showAds)
    	{
    		AdBannerManager adManager = new AdBannerManager(this);
    		adManager.load();    	
    	}
    }    
    
    
	private void setupItemClick()
	{
		newsList.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {									
											
						// Both values come from the loader by row position; an empty URL makes the
						// tap do nothing.
						String newsLink = newsAdapter.getUrl(position);
						String newsSource = newsAdapter.getCompany(position);
												
					// open detail link by webview or system web browser
						if (newsLink.equals("") == false)
						{						
							openLink(newsLink, newsSource);
						}
					}
				}
		);	
	}
			
	
	private void openLink(String url, String company)
	{
		if (AppConfig.USE_WEBVIEW)
		{
			Intent intent = new Intent();
			
			Bundle bundle = new Bundle();								
			
		 	// These extras give YNewsBrowserActivity the URL and source to show, with ads on,
		 	// JavaScript off and the button row hidden.
		 	bundle.putString("url", url);
		 	bundle.putString("company", company);
		 	bundle.putBoolean("enableAdmob", true);
		 	bundle.putBoolean("isJavaScript", false); // means don't support javascript
		 	bundle.putBoolean("buttonLayoutVisibility", false);
		 	
		 	intent.putExtras(bundle);
	         
			intent.setClass(this, YNewsBrowserActivity.class);				
			startActivity(intent);		
		}
		else
		{
			try
			{
				// The selector holds only a bare http URI, so the system resolves the intent among
				// apps that handle ordinary web links, while browserIntent still delivers the real
				// article URL.
				Intent selectorIntent = new Intent();
				
				selectorIntent.setAction(Intent.ACTION_VIEW)
			            .addCategory(Intent.CATEGORY_BROWSABLE)
			            .setData(Uri.fromParts("http", "", null));
				
			    Intent browserIntent = new Intent()
			            .setAction(Intent.ACTION_VIEW)
			            .addCategory(Intent.CATEGORY_BROWSABLE)
			            .setData(Uri.parse(url));
			    			    
			    browserIntent.setSelector(selectorIntent);
			    
			    // Any failure here, such as having no app for the link, is swallowed, so the tap
			    // has no effect.
			    startActivity(browserIntent);
			}
			catch(Exception e)
			{
				
			}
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
		
        hideProgress();
	}
		
	/* 1: news loaded, 5 and 15: loading failures */
	public class NewsHandler extends Handler 
	{      
		   /**
		    * Runs on the main looper so the loader's replies can change views and show dialogs.
		    */
		   public NewsHandler()
		   {
			   super(Looper.getMainLooper());
		   }
		   
		   @Override
		   public void handleMessage(Message msg) 
		   {
			   // A reply that arrives after onDestroy has no window left to show a dialog in.
			   if (isDestroyed())
				   return;
			   // Code 1 means the news loaded; codes 5 and 15 are failures that hide the bar and
			   // then show a dialog; other codes are ignored.
			   switch (msg.what)
			   {
				   case 1:
				   {			   
					   hideProgress();
				   }
				   break;			   
				   case 5:
				   {			   
					   hideProgress();
					   showErrorDialog(getResourceString(R.string.connect_failure));
				   }
				   break;			   
				   case 15:
				   {			   
					   hideProgress();
					   showErrorDialog(getResourceString(2131689655));
				   }
				   break;			   				   
				   default:
					   
			   }
		   }
		}

	
	/* Display an error dialog */
	
	private void showErrorDialog(String errorMsg)
	{		
		// Back presses cannot dismiss the dialog; its single button cancels it and finishes the
		// activity, so a failed load ends on the previous screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(this.getResourceString(R.string.app_label));
		
    	builder.setMessage(errorMsg)
    	       .setCancelable(false)
    	       .setPositiveButton(
    	    		   this.getResourceString(R.string.ok_label), 
    	    		   new DialogInterface.OnClickListener() 
    	    		   {
    	               public void onClick(DialogInterface dialog, int id) 
    	               {    	            	   
    	                    dialog.cancel();
    	                    
    	                    StockNewsActivity.this.finish();
    	               }
    	           });
    	
    	AlertDialog errorDialog = builder.create();
    	
    	errorDialog.show();
	}
		
	
	private void hideProgress()
	{
		ProgressBar progressBar = this.findViewById(R.id.search_news_progressbar);		
		progressBar.setVisibility(View.GONE);
	}
	
	
    /* Show the indeterminate progress bar */
	private void showProgress(String message)
	{		
		// Looks the bar up on each call instead of keeping it in a field; indeterminate mode shows
		// activity without a progress amount.
		ProgressBar progressBar = this.findViewById(R.id.search_news_progressbar);
		
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
	}
	

	public String getResourceString(int id) 
	{		   		   
		return this.getString(id);		   
	}
}
