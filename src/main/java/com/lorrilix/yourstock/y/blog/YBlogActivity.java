/*
 * Lists blog post titles from string-array resources and opens the tapped post's URL. blogTitles
 * and blogUrls are read as parallel arrays, so list row i maps to title i and URL i. populateList
 * wraps each title in a map for StockAdapter, and applyTheme styles the root, header and list by
 * the saved theme. openUrl sends the URL either to YNewsBrowserActivity or to an external browser,
 * depending on AppConstants.showNews. Banner ads are created and driven through the lifecycle only
 * when adsEnabled is true.
 */
package com.lorrilix.yourstock.y.blog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.y.R;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import adapter.StockAdapter;
import app.stock.AppConstants;
import app.stock.StockPrefs;
import ads.AdBannerManager;
import ui.ActionBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of blog posts. One may click on any item in the list to open
 * the web site and read the content.
 * 
 */
public class YBlogActivity extends AppCompatActivity {

	private AdBannerManager adsHelper;

	private String[] blogTitles;
	private String[] blogUrls;

	private ListView blogList;

	private boolean ready = false;
	private int theme;

	private StockPrefs store;

	/**
	 * Copied from AppConstants.showRatePrompt; adsHelper is created only when this is true.
	 */
	private boolean adsEnabled = AppConstants.showRatePrompt;

	private List blogItems;
	private StockAdapter blogAdapter;


	private void openUrl(String urlPath, String name) {
		if (AppConstants.showNews) {
			Intent call = new Intent();
			Bundle urlBundle = new Bundle();
			urlBundle.putString("url", urlPath);
			urlBundle.putString("company", name);
			urlBundle.putBoolean("enableAdmob", false);
			// JavaScript is always enabled for blog pages in the in-app browser.
			urlBundle.putBoolean("isJavaScript", true);
			urlBundle.putBoolean("buttonLayoutVisibility", true);

			call.putExtras(urlBundle);
			call.setClass(this, YNewsBrowserActivity.class);
			startActivity(call);
		} else {
			try {
				// The empty http URI limits handlers to apps that browse http links; the real URL
				// goes in browserIntent, and any failure to start it is swallowed.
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

	private void setupItemClick() {
		blogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The list position indexes both arrays, so blog_urls needs at least as many
				// entries as blog_titles.
				openUrl(blogUrls[position], blogTitles[position]);
			}
		});
	}

	private void populateList() {
		blogItems = new ArrayList();
		for (int i = 0; i < blogTitles.length; i++) {
			Map itemMap = new HashMap();
			// The key "tvBlog" must match the from-array given to the adapter, which binds it to
			// yblog_item_title.
			itemMap.put("tvBlog", blogTitles[i]);
			blogItems.add(itemMap);
		}
		blogAdapter = new StockAdapter(this, blogItems,
				R.layout.yblog_item_header, new String[] { "tvBlog" },
				new int[] { R.id.yblog_item_title }, theme);
		blogList.setAdapter(blogAdapter);
	}

	public void applyTheme(int themeMode) {
		LinearLayout body = findViewById(R.id.yblog_root_id);
		TextView headerText = findViewById(R.id.yMainTitle);
		int dividerHeight = getResources().getDimensionPixelSize(R.dimen.yblog_divider_height);

		// The light theme keeps the list's default divider; only the dark theme sets a grey
		// divider drawable. The divider height from resources is applied in both cases.
		if (themeMode == AppConstants.chartModeLine) {
			body.setBackgroundColor(Color.WHITE);
			headerText.setBackgroundResource(R.color.yheader_background);
			headerText.setTextColor(Color.WHITE);

			blogList.setSelector(R.drawable.yhilight);
		} else {
			body.setBackgroundColor(Color.BLACK);
			headerText.setBackgroundResource(R.color.ydark_yheader_background);
			headerText.setTextColor(Color.WHITE);
			blogList.setSelector(R.drawable.ydhilight);
			blogList.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
		}
		blogList.setDividerHeight(dividerHeight);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yblog_activity);

		ActionBarHelper.setup(this, R.id.yblog_root_id);

		ready = false;

		store = new StockPrefs(this);
		theme = store.getTheme();
		blogList = findViewById(R.id.yblog_list);
		blogTitles = getResources().getStringArray(R.array.blog_titles);
		blogUrls = getResources().getStringArray(R.array.blog_urls);

		// theme and blogList must be set before applyTheme and populateList, both of which use
		// them.
		applyTheme(theme);
		populateList();
		setupItemClick();

		if (adsEnabled) {
			adsHelper = new AdBannerManager(this);
			adsHelper.load();
		}

	}

	@Override
	public void onDestroy() {
		// adsHelper exists exactly when adsEnabled is true, because onCreate creates it under the
		// same flag.
		if (adsEnabled) {
			adsHelper.destroy();
		}
		super.onDestroy();
		if (blogItems != null) {
			blogItems.clear();
		}
	}

	@Override
	public void onPause() {
		if (adsEnabled) {
			adsHelper.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adsEnabled) {
			adsHelper.resume();
		}
	}
}
