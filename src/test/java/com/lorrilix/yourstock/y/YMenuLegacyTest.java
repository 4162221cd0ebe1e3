/*
 * Runs the legacy main screen's menu and checks that it reaches the same indices, rates, website,
 * blog and world-news screens as the Y menu. It reuses YMenuTest's helpers for menu clicks, intent
 * checks and cell reads. It relies on the stub server for index and rate values, and on the static
 * AppConstants.showNews flag to route a website button to the in-app web page.
 */
package com.lorrilix.yourstock.y;

import static com.lorrilix.yourstock.y.YMenuTest.assertBrowser;
import static com.lorrilix.yourstock.y.YMenuTest.cell;
import static com.lorrilix.yourstock.y.YMenuTest.menu;
import static com.lorrilix.yourstock.y.YMenuTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.y.currency.YExchangeRateActivity;
import com.lorrilix.yourstock.y.internationalindices.YStockIndicesMainActivity;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stock.AppConstants;

import testsupport.AppTestBase;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class YMenuLegacyTest extends AppTestBase {

    /** The legacy menu opens the same indices, rates and website screens (a site in the in-app web page), world news, and blog rows that open their URLs. */
    @Test
    public void legacyMenuOpensTheSameScreens() {
        // Mode 1 keeps the launcher on its own legacy list instead of the Y list, which is why the
        // test waits for that list's loading view to hide.
        new SettingsStore(RuntimeEnvironment.getApplication()).setMode(1);
        StockMainActivity m = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        waitFor("legacy list", () -> m.findViewById(R.id.main_loading).getVisibility() == View.GONE);
        // Anything the launcher started while loading is dropped, so each menu call sees only the
        // intent its item started.
        shadowOf(m).clearNextStartedActivities();
        int b = R.id.main_menu_button;
        YStockIndicesMainActivity ind = open(menu(m, b, R.id.main_indices_item), YStockIndicesMainActivity.class).get();
        // Quotes load in the background; the wait ends when row 0 shows the stub's index value.
        waitFor("index quotes", () -> "19,850.50".equals(cell(ind, R.id.listView1, 0, "tvStrikePrice")));
        YExchangeRateActivity ex = open(menu(m, b, R.id.main_exchange_rate_item), YExchangeRateActivity.class).get();
        waitFor("rates", () -> "0.1282".equals(cell(ex, R.id.yexchange_list, 0, "rate")));
        // Outside the Y list showNews stays on, so a site opens in the in-app web page.
        AppConstants.showNews = true;
        YStockWebSiteActivity site = open(menu(m, b, R.id.main_more_website_item), YStockWebSiteActivity.class).get();
        // With showNews on, the site button starts the in-app web page rather than a browser
        // intent.
        site.findViewById(R.id.yho_button).performClick();
        YNewsBrowserActivity web = open(shadowOf(site).getNextStartedActivity(), YNewsBrowserActivity.class).get();
        assertEquals(site.getString(R.string.hkex), shadowOf((WebView) web.findViewById(2131296811)).getLastLoadedUrl());
        BlogActivity blog = open(menu(m, b, R.id.main_auto_invest_item), BlogActivity.class).get();
        ((ListView) blog.findViewById(R.id.listViewBlog)).performItemClick(null, 1, 1);
        assertBrowser("https://ritholtz.com/", shadowOf(blog).getNextStartedActivity());
        Intent news = menu(m, b, R.id.main_world_news_item);
        // World news passes 'world' in the stockNumber extra in place of a stock code.
        assertEquals("world", news.getStringExtra("stockNumber"));
        open(news, StockNewsActivity.class);
    }
}
