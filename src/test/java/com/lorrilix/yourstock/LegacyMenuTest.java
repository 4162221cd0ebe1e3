/*
 * Tests the legacy list's portfolio screens and its popup menu. The portfolio tests go from the
 * list to the portfolio to the search screen, fill in the search and holding fields, and check
 * each refusal toast before the holding is saved. The search result is then fed back to the
 * portfolio and its rows are read. pick() opens the menu, fires one item's listener and returns
 * the intent that item started, which assertOpens or assertBrowses check by target class or view
 * URL. The last menu check changes the stored mode, so it runs last.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosSearchActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.y.YStockMainActivity;
import com.lorrilix.yourstock.y.YStockWebSiteActivity;
import com.lorrilix.yourstock.y.currency.YExchangeRateActivity;
import com.lorrilix.yourstock.y.internationalindices.YStockIndicesMainActivity;

import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class LegacyMenuTest extends AppTestBase {
    private StockMainActivity main;

    @Before
    public void openLegacyList() {
        // Mode 1 keeps the launcher open as the legacy list instead of handing over to the Y list.
        new SettingsStore(RuntimeEnvironment.getApplication()).setMode(1);
        main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
    }

    /**
     * Takes the next started intent, checks its target class and builds that screen from it, so
     * the intent's extras reach the new screen.
     */
    private Activity follow(Activity from, Class<? extends Activity> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Portfolio from the list: search, tap a result, 500 at 12.5 lists the holding with the server's price and its profit; bad input is refused. */
    @Test
    public void addHoldingShowsQuoteAndProfit() {
        main.findViewById(R.id.main_portfolio_button).performClick();
        Activity portfolio = follow(main, StockPortfoliosActivity.class);
        portfolio.findViewById(R.id.portfolio_add_button).performClick();
        // Only peeked, so follow can still take it next, while the same intent is kept for
        // returning the result to the portfolio.
        Intent searchIntent = shadowOf(portfolio).peekNextStartedActivity();
        Activity search = follow(portfolio, StockPortfoliosSearchActivity.class);
        // The first search fails at the network and shows a toast. Clearing the failure lets the
        // second tap fetch one result.
        server.failing.add("finance/match");
        type(search, R.id.keywords_input_edit, "Tencent");
        search.findViewById(R.id.search_button).performClick();
        waitFor("network toast", () -> search.getString(2131689655).equals(ShadowToast.getTextOfLatestToast()));
        server.failing.clear();
        search.findViewById(R.id.search_button).performClick();
        ListView results = search.findViewById(R.id.result_list);
        waitFor("results", () -> results.getAdapter().getCount() == 1);
        // Tapping the result fills the number field with that stock's number.
        results.performItemClick(null, 0, 0);
        assertEquals("0700", ((EditText) search.findViewById(R.id.stock_number_input_edit)).getText().toString());
        type(search, R.id.price_input_edit, "12.5");
        // Shares are still empty, so confirm is refused with the quantity message.
        search.findViewById(R.id.confirm_button).performClick();
        assertEquals(search.getString(R.string.input_buy_quant), ShadowToast.getTextOfLatestToast());
        type(search, R.id.shares_input_edit, "500");
        type(search, R.id.price_input_edit, "abc");
        // A price that does not parse is refused with the positive-price message, and the screen
        // stays open.
        search.findViewById(R.id.confirm_button).performClick();
        assertEquals(search.getString(R.string.input_positive_price), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        type(search, R.id.price_input_edit, "12.5");
        search.findViewById(R.id.confirm_button).performClick();
        assertTrue(search.isFinishing());

        shadowOf(portfolio).receiveResult(searchIntent, shadowOf(search).getResultCode(), null);
        ListView list = portfolio.findViewById(R.id.portfolio_list);
        // Waiting on the current price, not just the row count, ensures the quote reply has been
        // applied.
        waitFor("quote", () -> list.getAdapter().getCount() == 1 && "410.60".equals(((Map) list.getAdapter().getItem(0)).get("tvStockPrice")));
        Map row = (Map) list.getAdapter().getItem(0);
        // 500 shares at 12.5 cost 6,250.00. At 410.60 they are worth 205,300.00, so the profit is
        // 205,300.00 - 6,250.00 = 199,050.00, shown with a plus sign and grouping commas.
        assertEquals("0700 Tencent Holdings Ltd 500 6,250.00 205,300.00 +199,050.00", row.get("tvStockNumber") + " " + row.get("tvStockName") + " "
                + row.get("tvBuyQty1") + " " + row.get("tvTotalBuyValue") + " " + row.get("tvTotalCurrentValue") + " " + row.get("tvTotalProfit"));
        // With one holding, the total profit equals that row's profit.
        assertEquals("+199,050.00", ((android.widget.TextView) portfolio.findViewById(R.id.portfolio_total_profit)).getText().toString());
    }

    /** A typed number that matches a result is saved with that result's id, type and name. */
    @Test
    public void typedNumberTakesItsResult() {
        main.findViewById(R.id.main_portfolio_button).performClick();
        Activity portfolio = follow(main, StockPortfoliosActivity.class);
        portfolio.findViewById(R.id.portfolio_add_button).performClick();
        Activity search = follow(portfolio, StockPortfoliosSearchActivity.class);
        type(search, R.id.keywords_input_edit, "Tencent");
        search.findViewById(R.id.search_button).performClick();
        ListView results = search.findViewById(R.id.result_list);
        waitFor("results", () -> results.getAdapter().getCount() == 1);
        // The number is typed rather than picked from the list, yet it matches the one result.
        type(search, R.id.stock_number_input_edit, "0700");
        type(search, R.id.shares_input_edit, "500");
        type(search, R.id.price_input_edit, "12.5");
        search.findViewById(R.id.confirm_button).performClick();
        // The lookbehind split cuts just after each "@@", so element 0 is the first stored record
        // with its separator, carrying id 1003 and the full name from the matching result.
        assertEquals("1003;HKG;0700;Tencent Holdings Ltd;12.5;;500@@", new SettingsStore(search).getPortfolioList().split("(?<=@@)")[0]);
    }

    private Intent pick(int itemId) {
        main.findViewById(R.id.main_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The privacy item is checked as hidden every time the menu opens.
        assertFalse(popup.getMenu().findItem(R.id.main_privacy_options_item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Returns the intent the item started, or null if it started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertOpens(int itemId, Class<?> cls) {
        assertEquals(cls.getName(), pick(itemId).getComponent().getClassName());
    }

    private void assertBrowses(int itemId, String url) {
        Intent intent = pick(itemId);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Each legacy menu item opens its screen or a browser (HKEX calendar by locale); a blog row opens its URL; Y stock switches mode. */
    @Test
    public void menuItemsOpenTheirScreens() {
        // World news opens a screen that is told its kind through the stockType extra.
        assertEquals("world", pick(R.id.main_world_news_item).getStringExtra("stockType"));
        assertOpens(R.id.main_indices_item, YStockIndicesMainActivity.class);
        assertOpens(R.id.main_exchange_rate_item, YExchangeRateActivity.class);
        assertOpens(R.id.main_more_website_item, YStockWebSiteActivity.class);
        assertBrowses(R.id.main_hkex_calendar_item, "https://www.hkex.com.hk/News/HKEX-Calendar?sc_lang=en");
        // The calendar link follows the default locale: en in general, zh-HK under a Chinese Hong
        // Kong locale. The finally block restores the default so that later checks and tests see
        // the original locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("zh", "HK"));
        try {
            assertBrowses(R.id.main_hkex_calendar_item, "https://www.hkex.com.hk/News/HKEX-Calendar?sc_lang=zh-HK");
        } finally {
            Locale.setDefault(locale);
        }
        // The futures link asks for zh-HK even with the default locale restored.
        assertBrowses(R.id.main_hang_seng_futures_item, "https://www.hkex.com.hk/Products/Listed-Derivatives/Equity-Index/"
                + "Hang-Seng-Index-(HSI)/Hang-Seng-Index-Futures?sc_lang=zh-HK#&product=HSI");
        Intent blogIntent = pick(R.id.main_auto_invest_item);
        assertEquals(BlogActivity.class.getName(), blogIntent.getComponent().getClassName());
        Activity blog = Robolectric.buildActivity(BlogActivity.class, blogIntent).setup().get();
        ((ListView) blog.findViewById(R.id.listViewBlog)).performItemClick(null, 1, 1);
        assertEquals("https://ritholtz.com/", shadowOf(blog).getNextStartedActivity().getDataString());

        // Checked last, because choosing the Y list finishes the legacy list and stores mode 2.
        assertOpens(R.id.main_y_stock_item, YStockMainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(2, new SettingsStore(main).getMode());
    }
}
