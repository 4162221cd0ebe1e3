/*
 * Tests the legacy single-stock screen reached by tapping the only row of a legacy list.
 * legacyList stores mode 1 and one record with dashed quote fields, waits for the list's refresh,
 * and drains whatever that refresh started. That way, the next started intent is always the one a
 * test's tap causes. goo then taps row 0 and builds the quote screen from that intent. The tests
 * cover labels and values, the more menu's targets, the search fallbacks for a missing or failing
 * quote, and the two news lists.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourstock.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.y.combinechart.YCombineChartActivity;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import testsupport.AppTestBase;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class LegacySingleTest extends AppTestBase {
    /**
     * The record prefix id;type;number;name. legacyList appends the four dashed quote fields and
     * the "@@" separator.
     */
    private static final String TENCENT = "1003;HKG;0700;Tencent Holdings Ltd";

    /** Legacy list (mode 1) holding one row, refreshed, with the activities it started drained. */
    private StockMainActivity legacyList(String row) {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        store.setMode(1);
        // The dashes fill price, change, percent and time until a quote arrives.
        store.saveStockList("1", row + ";-;-;-;-@@");
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        View bar = main.findViewById(R.id.main_loading);
        waitFor("list refresh", () -> bar.getVisibility() == View.GONE);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static Intent tap(Activity a, ListView list) {
        // Passing a real row view lets the click reach the list's item listener with the row, as
        // it would on screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    private GooSingleActivity goo(String row) {
        StockMainActivity main = legacyList(row);
        Intent next = tap(main, main.findViewById(R.id.main_stock_list_view));
        assertEquals(GooSingleActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GooSingleActivity.class, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView news(Intent i) {
        ListView list = Robolectric.buildActivity(StockNewsActivity.class, i).setup().get().findViewById(R.id.news_result_list);
        // A non-null adapter is taken as the sign that the news list has been filled.
        waitFor("news", () -> list.getAdapter() != null);
        return list;
    }

    private static String title(ListView list, int i) {
        return (String) ((Map) list.getAdapter().getItem(i)).get("title");
    }

    /** A row opens its quote page: the server's labels beside their values, translated under zh. */
    @Test
    public void rowShowsQuotePageRows() {
        GooSingleActivity g = goo(TENCENT);
        waitFor("quote", () -> text(g, R.id.valueTvOne).length() > 0);
        // The quote page is requested as number:type.
        assertTrue(requested("www.google.com.hk/finance/quote/0700:HKG"));
        assertEquals("Previous close", text(g, R.id.labelTvOne));
        assertEquals("405.20", text(g, R.id.valueTvOne));
        assertEquals("404.80 - 412.40", text(g, R.id.valueTvFour));
        assertEquals("Primary exchange", text(g, R.id.labelTvThirteen));
        assertEquals("HKG", text(g, R.id.valueTvThirteen));
        // Switching the default locale to Taiwan before button9 makes the labels come back in
        // traditional Chinese. The values still read as numbers with grouping commas.
        Locale.setDefault(Locale.TAIWAN);
        g.findViewById(R.id.button9).performClick();
        waitFor("translated", () -> text(g, R.id.labelTvOne).equals("前次收盤價"));
        assertEquals("當日股價範圍", text(g, R.id.labelTvFour));
        assertEquals("18,500,000", text(g, R.id.valueTvTen));
    }

    /** The more menu opens the chart for the .HK symbol and the Bloomberg, Yahoo and Google pages. */
    @Test
    public void moreMenuOpensChartAndSites() {
        GooSingleActivity g = goo(TENCENT);
        g.findViewById(R.id.button2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The chart gets the number with a .HK suffix. The Bloomberg target drops the leading zero
        // (700:HK), Yahoo keeps 0700.HK, and the Google search uses type:+number.
        String[] want = {"0700.HK", "https://www.bloomberg.com/quote/700:HK", "https://hk.finance.yahoo.com/quote/0700.HK",
                "https://www.google.com.hk/search?q=HKG:+0700"};
        int[] ids = {R.id.singleMoreChart, R.id.singleMoreBloomberg, R.id.singleMoreYahoo, R.id.singleMoreGoogle};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ids[i]));
            Intent next = shadowOf(g).getNextStartedActivity();
            // Only the chart item opens an app screen, so its symbol is read from the stockNumber
            // extra and the others from their data strings.
            if (i == 0) assertEquals(YCombineChartActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(want[i], i == 0 ? next.getStringExtra("stockNumber") : next.getDataString());
        }
    }

    /** No quote on the page, or a page failing six times, opens the Google search and closes; index rows search at once. */
    @Test
    public void missingOrFailingQuoteAndIndexRowSearchGoogle() {
        // For a number the server has no quote for, the screen starts a search and finishes.
        GooSingleActivity none = goo("1099;HKG;9999;Nothing");
        waitFor("fallback", none::isFinishing);
        assertEquals("https://www.google.com.hk/search?q=HKG:+9999", shadowOf(none).getNextStartedActivity().getDataString());
        // When every quote request fails, the same fallback follows, after six requests for the
        // page.
        server.failing.add("finance/quote/");
        GooSingleActivity failing = goo(TENCENT);
        waitFor("fallback after retries", failing::isFinishing);
        // Counting under the list's lock keeps the stream from seeing the list change during the
        // count.
        synchronized (server.requests) {
            assertEquals(6, server.requests.stream().filter(r -> r.contains("finance/quote/0700:HKG")).count());
        }
        assertEquals("https://www.google.com.hk/search?q=HKG:+0700", shadowOf(failing).getNextStartedActivity().getDataString());
        // A row with an index type never opens the quote screen; the tap starts the search
        // directly.
        StockMainActivity main = legacyList("1001;INDEXHANGSENG;HSI;Hang Seng Index");
        Intent search = tap(main, main.findViewById(R.id.main_stock_list_view));
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://www.google.com.hk/search?q=INDEXHANGSENG:+HSI", search.getDataString());
    }

    /** The news button lists the stock's items, the menu's world news the RSS items; a tap opens the link. */
    @Test
    public void newsListsServerItemsAndTapOpensLink() {
        GooSingleActivity g = goo(TENCENT);
        g.findViewById(R.id.button5).performClick();
        ListView stock = news(shadowOf(g).getNextStartedActivity());
        // Stock news is requested with the number plus .HK as its category, and the two items keep
        // the server's order.
        assertTrue(requested("category=0700.HK"));
        assertEquals(2, stock.getAdapter().getCount());
        assertEquals("Tencent raises game spending", title(stock, 0));
        assertEquals("Tencent cloud revenue climbs", title(stock, 1));
        // World news is reached from the menu of a newly built legacy list.
        StockMainActivity main = legacyList(TENCENT);
        main.findViewById(R.id.main_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.main_world_news_item));
        ListView world = news(shadowOf(main).getNextStartedActivity());
        assertTrue(requested("hk.finance.yahoo.com/rss/"));
        assertEquals(5, world.getAdapter().getCount());
        assertEquals("Hang Seng closes higher on tech gains", title(world, 0));
        // Tapping a news row starts a view intent carrying that item's link.
        Intent link = tap(main, world);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://news.example.com/hsi-close", link.getDataString());
    }
}
