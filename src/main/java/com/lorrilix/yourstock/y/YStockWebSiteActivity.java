/*
 * Shows a set of buttons that each open a stock information site. onClick maps the clicked button
 * id to a URL string resource and a display label. openUrl then starts YNewsBrowserActivity with
 * these as extras when AppConstants.showNews is set, or otherwise sends a browser intent. A banner
 * ad manager is created only when adsEnabled is true, and the lifecycle methods pause, resume and
 * destroy it.
 */
package com.lorrilix.yourstock.y;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import app.stock.AppConstants;
import app.stock.StockPrefs;
import ads.AdBannerManager;
import ui.ActionBarHelper;

/**
 * Displays a list of websites for stock information. One may click on any item
 * in the list to bring another activity, to open the browser for example, to
 * fetch stock information.
 * 
 */
public class YStockWebSiteActivity extends AppCompatActivity implements View.OnClickListener {

	private StockPrefs prefs;
	private int theme;
	/**
	 * Copied from AppConstants.showRatePrompt when the activity is constructed; it decides whether
	 * a banner is created.
	 */
	private boolean adsEnabled = AppConstants.showRatePrompt;
	private AdBannerManager ad;


	/**
	 * When AppConstants.showNews is true, the URL opens in YNewsBrowserActivity. Otherwise it goes to
	 * an external browser.
	 */
	private void openUrl(String urlPath, String name, boolean enableJavaScript) {
		if (AppConstants.showNews) {
			Intent call = new Intent();
			Bundle urlBundle = new Bundle();
			// The display label travels as "company", and the button layout is always requested
			// visible.
			urlBundle.putString("url", urlPath);
			urlBundle.putString("company", name);
			urlBundle.putBoolean("enableAdmob", false);
			// The enableJavaScript argument is forwarded as "isJavaScript", while the "enableAdmob"
			// extra is always false.
			urlBundle.putBoolean("isJavaScript", enableJavaScript);
			urlBundle.putBoolean("buttonLayoutVisibility", true);

			call.putExtras(urlBundle);
			call.setClass(this, YNewsBrowserActivity.class);
			startActivity(call);
		} else {
			try {
				// The selector uses an empty http URI so that only apps that browse http links can
				// handle the intent, while browserIntent carries the real URL. If starting it
				// fails, for example because no such app exists, the exception is swallowed.
				Intent selectorIntent = new Intent().setAction(Intent.ACTION_VIEW)
						.addCategory(Intent.CATEGORY_BROWSABLE)
						.setData(Uri.fromParts("http", "", null));
				Intent browserIntent = new Intent().setAction(Intent.ACTION_VIEW)
						.addCategory(Intent.CATEGORY_BROWSABLE)
						.setData(Uri.parse(urlPath));
				browserIntent.setSelector(selectorIntent);
				startActivity(browserIntent);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * All seven buttons share this activity as their listener; onClick tells them apart by view
	 * id.
	 */
	private void bindSiteButtons() {
		findViewById(R.id.yho_button).setOnClickListener(this);
		findViewById(R.id.ayh_button).setOnClickListener(this);
		findViewById(R.id.ahf_button).setOnClickListener(this);
		findViewById(R.id.ahg_button).setOnClickListener(this);
		findViewById(R.id.ahn_button).setOnClickListener(this);
		findViewById(R.id.ahe_button).setOnClickListener(this);
		findViewById(R.id.ahy_button).setOnClickListener(this);
	}

	public String resString(int id) {
		return getString(id);
	}

	@Override
	public void onClick(View view) {
		// An unmatched id leaves both strings empty, and openUrl is still called with "".
		String url = "";
		String urlLabel = "";
		if (view.getId() == R.id.yho_button) {
			url = resString(R.string.hkex);
			urlLabel = "香港交易所";
		} else if (view.getId() == R.id.ayh_button) {
			url = resString(R.string.histock);
			urlLabel = "HiStock嗨投資理財";
		} else if (view.getId() == R.id.ahf_button) {
			url = resString(R.string.hket);
			urlLabel = "香港經濟日報";
		} else if (view.getId() == R.id.ahg_button) {
			url = resString(R.string.google);
			urlLabel = "Google";
		} else if (view.getId() == R.id.ahn_button) {
			url = resString(R.string.sina);
			urlLabel = "新浪財經網";
		} else if (view.getId() == R.id.ahe_button) {
			url = resString(R.string.aastock);
			urlLabel = "阿斯達克財經網";
		} else if (view.getId() == R.id.ahy_button) {
			url = resString(R.string.yahooweb);
			urlLabel = "Yahoo";
		}
		openUrl(url, urlLabel, true);
	}

	/**
	 * Called when the activity is first created.
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new StockPrefs(this);
		theme = prefs.getTheme();
		// chartModeLine selects the light layout; any other value selects the dark one.
		if (theme == AppConstants.chartModeLine) {
			setContentView(R.layout.yweb_site_activity);
		} else {
			setContentView(R.layout.ydark_yweb_site_activity);
		}

		ActionBarHelper.setup(this, R.id.main_root);
		bindSiteButtons();

		if (adsEnabled) {
			ad = new AdBannerManager(this);
			ad.load();
		}
	}

    @Override
	public void onDestroy() {
		// ad is null when ads are disabled, so each lifecycle call checks it first.
		if (ad != null) {
			ad.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (ad != null) {
			ad.pause();
		}
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (ad != null) {
			ad.resume();
		}

	}
}
