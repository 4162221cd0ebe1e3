/*
 * Lists blog entries from the string arrays blog_list_title and blog_list_url, which are matched
 * by index. onCreate reads the theme from SettingsStore, finds the list, styles the layout and
 * builds one map per title under the key "tvBlog" for StockAdapter. It then attaches a click
 * listener that opens urls[i] with titles[i] as the company name. Links open in
 * YNewsBrowserActivity or an external browser, depending on AppConfig.USE_WEBVIEW.
 */
package com.lorrilix.yourstock.blog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;
import ads.AdBannerManager;
import adapter.StockAdapter;
import ui.ActionBarHelper;
import util.AppConfig;
import util.SettingsStore;

public class BlogActivity extends AppCompatActivity {
	/**
	 * One map per title, held for the adapter and cleared in onDestroy.
	 */
	private List items;
	private StockAdapter adapter;
	private ListView listView;
	private String[] titles,urls;
	private boolean showAds = AppConfig.SHOW_ADS;
	private int themeIndex;
	private SettingsStore settings;
	private boolean pendingReload = false;

	/**
	 * Needs titles and listView to be set; it builds one row per title and passes the stored theme
	 * index on to the adapter.
	 */
	private void setupAdapter() {
		items = new ArrayList();
		for (int i=0;i<titles.length;i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("tvBlog", titles[i]);
			items.add(item);
		}
		adapter = new StockAdapter(this, items, R.layout.fragment_blog_item,
				new String[] {"tvBlog"},
				new int[] {R.id.blogTitleTv},
				themeIndex);
		listView.setAdapter(adapter);
	}
	private void bindItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes both arrays, so a url array shorter than the title array makes
				// a tap on a trailing row throw.
				openUrl(urls[position], titles[position]);
			}
		});
	}
	/**
	 * With the web view off, the selector with a bare http URI limits the choice to browsable http
	 * handlers, and a failure to start is swallowed.
	 */
	private void openUrl(String mURL, String cCompany) {
		if (AppConfig.USE_WEBVIEW) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", mURL);
			bundle.putString("company", cCompany);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(bundle);
			intent.setClass(BlogActivity.this, YNewsBrowserActivity.class);
			startActivity(intent);
		} else {
			try {
				Intent selectorIntent = new Intent();
				selectorIntent.setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.fromParts("http", "", null));
				Intent browserIntent = new Intent()
					.setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.parse(mURL));
				browserIntent.setSelector(selectorIntent);
				startActivity(browserIntent);
			} catch (Exception e) {}
		}
	}
	// the theme index is not used; a single fixed look is applied
	public void applyTheme(int theme) {
		// Needs listView to be assigned already, which onCreate does before calling this.
		LinearLayout llMain = findViewById(R.id.llMain);
		TextView tv = findViewById(R.id.blogHeaderTv);
		int whiteColor = 0xFFFFFFFF;
		// Divider height is read in pixels from a dimension resource.
		int dividerHeight = getResources().getDimensionPixelSize(R.dimen.twDivider);
		llMain.setBackgroundColor(whiteColor);
		tv.setBackgroundResource(R.color.blogHeaderBackground);
		tv.setTextColor(whiteColor);
		listView.setSelector(R.drawable.list_selector);
		listView.setDividerHeight(dividerHeight);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog);
		ActionBarHelper.setup(this, R.id.llMain);
		pendingReload = false;
		settings = new SettingsStore(this);
		themeIndex = settings.getTheme();
		// The list must be found before applyTheme and setupAdapter, which both use it.
		listView = findViewById(R.id.listViewBlog);
		titles = getResources().getStringArray(R.array.blog_list_title);
		urls = getResources().getStringArray(R.array.blog_list_url);
		applyTheme(themeIndex);
		setupAdapter();
		bindItemClick();
		if (showAds) {
			AdBannerManager adBannerManager = new AdBannerManager(BlogActivity.this);
			adBannerManager.load();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers destruction before setupAdapter has built the list.
		if (items!=null) {
			items.clear();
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
