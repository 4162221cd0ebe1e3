/*
 * Opens each Y menu target from the Y list and checks what it shows against the stub finance
 * server: index quotes, HKD exchange rates, website and blog links, the futures page and world
 * news. The static helpers are shared with the legacy menu test. yList gets a settled list, menu
 * clicks a popup item and returns the intent it started, and open checks that intent's target and
 * builds the screen from it. Relaunch checks destroy the first activity and make the stub fail, so
 * only stored values can appear.
 */
package com.lorrilix.yourstock.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.y.blog.YBlogActivity;
import com.lorrilix.yourstock.y.currency.YExchangeRateActivity;
import com.lorrilix.yourstock.y.internationalindices.YStockIndicesMainActivity;
import com.lorrilix.yourstock.y.rss.YStockNewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YMenuTest extends AppTestBase {

    static <T extends Activity> ActivityController<T> open(Intent i, Class<T> cls) {
        // Fails at once if the intent names another screen; setup runs create, start and resume.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** Launcher -> Y list, its first refresh done and its started screens cleared. */
    static YStockMainActivity yList() {
        Activity launcher = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        YStockMainActivity y = open(shadowOf(launcher).getNextStartedActivity(), YStockMainActivity.class).get();
        // The hidden progress bar marks the end of the first refresh.
        waitFor("Y list", () -> y.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Cleared so that the next recorded intent is the one a menu item starts.
        shadowOf(y).clearNextStartedActivities();
        return y;
    }

    /** Clicks a menu item of the popup that the menu button opens; returns the started intent. */
    static Intent menu(Activity a, int button, int item) {
        a.findViewById(button).performClick();
        // Runs the item's action on the popup that the button just opened, so the item must exist
        // in that popup's menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    static String cell(Activity a, int list, int row, String key) {
        ListAdapter rows = ((ListView) a.findViewById(list)).getAdapter();
        // Rows are maps from column key to display string.
        return (String) ((Map) rows.getItem(row)).get(key);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void assertBrowser(String url, Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    /** Indices show the server's quotes ("-" for one it lacks) and the next open shows them before any reply. */
    @Test
    public void indicesShowAndKeepQuotes() {
        Intent i = menu(yList(), R.id.menuButton, R.id.action_stockIndices);
        ActivityController<YStockIndicesMainActivity> c = open(i, YStockIndicesMainActivity.class);
        YStockIndicesMainActivity a = c.get();
        // Row 0 is ^HSI, and the wait ends when its formatted price arrives.
        waitFor("index quotes", () -> "19,850.50".equals(cell(a, R.id.listView1, 0, "tvStrikePrice")));
        assertEquals("+150.50", cell(a, R.id.listView1, 0, "tvChange"));
        assertEquals("+0.76", cell(a, R.id.listView1, 0, "tvChangePercent"));
        assertEquals("41,250.10", cell(a, R.id.listView1, 3, "tvStrikePrice"));
        // Row 1 is a symbol the stub lacks, so it shows '-'.
        assertEquals("-", cell(a, R.id.listView1, 1, "tvStrikePrice"));
        // All indices are requested at once; the trailing comma shows the list goes on past ^KS11.
        assertTrue(requested("symbols=%5EHSI,000001.SS,399001.SZ,%5EDJI,%5EIXIC,%5EGSPC,%5EN225,%5EKS11,"));
        c.pause().stop().destroy();
        // Every request to the finance host now fails, so the second open can only show stored
        // quotes.
        server.failing.add("finance.yahoo.com");
        YStockIndicesMainActivity b = open(i, YStockIndicesMainActivity.class).get();
        // These are checked right after setup, before any reply, so they come from storage.
        assertEquals("19,850.50", cell(b, R.id.listView1, 0, "tvStrikePrice"));
        assertEquals("-", cell(b, R.id.listView1, 1, "tvStrikePrice"));
        waitFor("retries end", () -> b.findViewById(R.id.refresh_button).isEnabled());
        // Failed retries leave the stored change in place.
        assertEquals("+150.50", cell(b, R.id.listView1, 0, "tvChange"));
    }

    /** Rates of HKD against each item as the server computes them, kept after a relaunch (failures toast); a tapped currency is the base, taps wait while loading. */
    @Test
    public void exchangeRatesKeptAndBaseChosen() {
        Intent i = menu(yList(), R.id.menuButton, R.id.action_exchangeRate);
        ActivityController<YExchangeRateActivity> c = open(i, YExchangeRateActivity.class);
        YExchangeRateActivity a = c.get();
        waitFor("rates", () -> !"-".equals(cell(a, R.id.yexchange_list, 0, "rate")));
        ListView list = a.findViewById(R.id.yexchange_list);
        // There are sixteen currencies against the HKD base. USD is row 0 at 1/7.8 = 0.128205,
        // shown to four places as 0.1282.
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("USD", cell(a, R.id.yexchange_list, 0, "currency"));
        assertEquals("0.1282", cell(a, R.id.yexchange_list, 0, "rate"));
        assertEquals("19.2308", cell(a, R.id.yexchange_list, 8, "rate"));
        assertEquals("1 HKD =", text(a, R.id.yexchange_base));
        String time = text(a, R.id.yexchange_time);
        // The update time is shown as HH:mm.
        assertTrue(time.matches("\\d\\d:\\d\\d"));
        c.pause().stop().destroy();
        server.failing.add("finance.yahoo.com");
        YExchangeRateActivity b = open(i, YExchangeRateActivity.class).get();
        assertEquals("0.1282", cell(b, R.id.yexchange_list, 0, "rate"));
        waitFor("retries end", () -> b.findViewById(R.id.yexchange_refresh_button).isEnabled());
        assertEquals("19.2308", cell(b, R.id.yexchange_list, 8, "rate"));
        // With every request failing, the rates and time keep their stored values and a toast
        // reports the failure.
        assertEquals(time, text(b, R.id.yexchange_time));
        assertEquals("Unable to load exchange rates", ShadowToast.getTextOfLatestToast());
        server.failing.clear();
        list = b.findViewById(R.id.yexchange_list);
        // Tapping USD makes it the base and starts a new load.
        list.performItemClick(null, 0, 0);
        assertEquals("1 USD =", text(b, R.id.yexchange_base));
        // A tap during that load is refused with a toast, and the base stays USD.
        list.performItemClick(null, 1, 1);
        assertEquals("Loading, please wait", ShadowToast.getTextOfLatestToast());
        assertEquals("1 USD =", text(b, R.id.yexchange_base));
        // HKD now takes row 0 in place of USD. Its rate of 7.8000 is the inverse of the earlier
        // 0.1282.
        assertEquals("HKD", cell(b, R.id.yexchange_list, 0, "currency"));
        waitFor("USD rates", () -> "7.8000".equals(cell(b, R.id.yexchange_list, 0, "rate")));
        // The pair is requested as the base currency, then the quote currency, then '=X'.
        assertTrue(requested("USDHKD=X"));
    }

    /** Each website button starts a browser on its site string. */
    @Test
    public void websiteButtonsOpenTheirSites() {
        YStockWebSiteActivity a = open(menu(yList(), R.id.menuButton, R.id.action_website), YStockWebSiteActivity.class).get();
        int[] buttons = {R.id.yho_button, R.id.ayh_button, R.id.ahf_button, R.id.ahg_button, R.id.ahn_button, R.id.ahe_button, R.id.ahy_button};
        // Site strings line up by index with the buttons above.
        int[] sites = {R.string.hkex, R.string.histock, R.string.hket, R.string.google, R.string.sina, R.string.aastock, R.string.yahooweb};
        for (int n = 0; n < buttons.length; n++) {
            a.findViewById(buttons[n]).performClick();
            assertBrowser(a.getString(sites[n]), shadowOf(a).getNextStartedActivity());
        }
    }

    /** A blog row opens its URL; HSI futures opens the HKEX page; world news opens the news screen. */
    @Test
    public void blogFuturesAndWorldNews() {
        YStockMainActivity y = yList();
        YBlogActivity blog = open(menu(y, R.id.menuButton, R.id.action_blog), YBlogActivity.class).get();
        ListView list = blog.findViewById(R.id.yblog_list);
        assertEquals("The Reformed Broker", cell(blog, R.id.yblog_list, 1, "tvBlog"));
        list.performItemClick(null, 1, 1);
        assertBrowser("https://thereformedbroker.com/", shadowOf(blog).getNextStartedActivity());
        // The futures item opens a page whose address names the index futures.
        assertTrue(menu(y, R.id.menuButton, R.id.action_hsiFutures).getDataString().contains("Hang-Seng-Index-Futures"));
        Intent news = menu(y, R.id.menuButton, R.id.action_news);
        assertEquals("world", news.getStringExtra("stockNumber"));
        open(news, YStockNewsActivity.class);
        // The news screen loads from the RSS feed, so the test waits for that request.
        waitFor("world news", () -> requested("hk.finance.yahoo.com/rss/"));
    }
}
