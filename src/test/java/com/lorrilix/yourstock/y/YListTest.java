/*
 * Checks the Y stock list against the stub finance server: which symbols each page requests, what
 * each laid-out row shows, and how refresh, failed requests and the V6 fallback behave. It also
 * checks that rows survive a relaunch. Expected rows are rebuilt by quote from the server's own
 * quote objects, so the stub data stays the only source of numbers. launch keeps the controller so
 * a test can destroy the activity and start again. settle must follow every launch or click that
 * refreshes, because quotes load off the main thread.
 */
package com.lorrilix.yourstock.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.stock.StockPrefs;
import stubserver.FinanceServer;
import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YListTest extends AppTestBase {
    /**
     * Column ids read from each row, in the order rows joins them.
     */
    private static final int[] CELLS = {R.id.tvStockNumber, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent, R.id.tvTime};
    /**
     * The last launched list, kept so a test can tear it down before relaunching.
     */
    private ActivityController<YStockMainActivity> controller;

    // Starts the launcher, follows it to the Y list and waits until the refresh has ended.
    private YStockMainActivity launch() {
        StockMainActivity launcher = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        controller = Robolectric.buildActivity(YStockMainActivity.class, Shadows.shadowOf(launcher).getNextStartedActivity()).setup();
        settle(controller.get());
        return controller.get();
    }

    private static void settle(YStockMainActivity a) {
        // The progress bar is hidden once a refresh has finished, whether or not it succeeded.
        waitFor("refresh end", () -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    // The laid-out rows as "number price change percent time".
    private static List<String> rows(YStockMainActivity a) {
        ListView list = a.findViewById(R.id.stockList);
        // Measuring and laying out a 480 by 4000 pixel list makes it create child views for every
        // row these tests use. Without this pass getChildCount is zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Cells are joined by single spaces, for example '0001 - - - -' for a stock with no
            // quote.
            for (int id : CELLS) sb.append(sb.length() == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            out.add(sb.toString());
        }
        return out;
    }

    private static String quote(String symbol) {
        FinanceServer.Quote q = server.quotes.get(symbol);
        // Locale.US fixes the separators. A last of 19850.5 with a change of 150.5 gives
        // '19,850.50 +150.50'. The percent gets a sign but no grouping.
        return String.format(Locale.US, "%s %,.2f %+,.2f %+.2f %s", q.code, q.last, q.change(), q.percent(), q.time);
    }

    private static int count(String part) {
        // The stub records requests while the app queries it, so the count holds the list's lock.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    // Fresh install: the launcher's Y list shows page 1 in stored order with the server's quotes; refresh asks again.
    @Test
    public void page1ShowsServerQuotesAndRefreshAsksAgain() {
        YStockMainActivity a = launch();
        // %5E is the URL-encoded '^' of ^HSI. All six page 1 symbols go in one request, in stored
        // order.
        assertTrue(requested("/v7/finance/quote?") && requested("symbols=%5EHSI,0001.HK,0700.HK,0005.HK,0011.HK,0017.HK"));
        List<String> expected = new ArrayList<>();
        for (String s : new String[]{"^HSI", "0001.HK", "0700.HK", "0005.HK", "0011.HK", "0017.HK"}) expected.add(quote(s));
        assertEquals(expected, rows(a));

        FinanceServer.Quote tencent = server.quotes.get("0700.HK");
        double last = tencent.last;
        server.requests.clear();
        // The stub quote objects are shared by all tests, so the changed price is restored in
        // finally even if an assertion fails.
        try {
            tencent.last = 420.2;
            a.findViewById(R.id.refreshButton).performClick();
            // The button is disabled while the refresh runs.
            assertFalse(a.findViewById(R.id.refreshButton).isEnabled());
            settle(a);
            // Row 2 is 0700.HK, rebuilt here from the changed price.
            assertEquals(quote("0700.HK"), rows(a).get(2));
        } finally {
            tencent.last = last;
        }
        // Since the log was cleared before the click, exactly one V7 request was sent for this
        // refresh.
        assertEquals(1, count("/v7/"));
        assertTrue(a.findViewById(R.id.refreshButton).isEnabled());
    }

    // Page 2 shows its stocks ("-" for one the server lacks, and kept as such); an empty page 3 sends no request.
    @Test
    public void pageButtonsShowTheirPages() {
        // ZZZZ is a symbol the stub server does not know.
        new StockPrefs(RuntimeEnvironment.getApplication()).saveStock("2", "NASDAQ;AAPL;Apple Inc.;-;-@@NASDAQ;ZZZZ;None;-;-@@");
        YStockMainActivity a = launch();
        a.findViewById(R.id.pageButton2).performClick();
        settle(a);
        assertTrue(requested("symbols=AAPL,ZZZZ"));
        assertEquals(Arrays.asList(quote("AAPL"), "ZZZZ - - - -"), rows(a));
        // The page's stored time summary is written even when one of its quotes is missing.
        assertEquals("16:00_-_", new StockPrefs(a).getStockDateTime("2"));
        // The button of the page being shown is disabled.
        assertFalse(a.findViewById(R.id.pageButton2).isEnabled());

        server.requests.clear();
        a.findViewById(R.id.pageButton3).performClick();
        // Page 3 stores nothing, so no request is sent. Idling the main looper runs its posted
        // work before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(a).size());
        assertEquals(0, server.requests.size());
        assertFalse(a.findViewById(R.id.pageButton3).isEnabled());
        assertTrue(a.findViewById(R.id.pageButton1).isEnabled() && a.findViewById(R.id.refreshButton).isEnabled());
    }

    // No answer at all: ten attempts, then idle rows with "-"; with only V7 failing the V6 answer is shown.
    @Test
    public void failuresRetryThenFallBackToV6() {
        // 'finance/quote' matches both the V7 and the V6 paths, so every quote request fails.
        server.failing.add("finance/quote");
        YStockMainActivity a = launch();
        // After ten V7 attempts the rows keep '-' and refresh is enabled again.
        assertEquals(10, count("/v7/"));
        assertEquals("0001 - - - -", rows(a).get(1));
        assertTrue(a.findViewById(R.id.refreshButton).isEnabled());
        Map<?, ?> row = (Map<?, ?>) ((ListView) a.findViewById(R.id.stockList)).getAdapter().getItem(1);
        // With no quote, the change marker is '0'.
        assertEquals("0", row.get("uiChange"));

        server.failing.clear();
        // Only V7 fails now, so the refresh falls back to the V6 path for the same symbols.
        server.failing.add("/v7/");
        server.requests.clear();
        a.findViewById(R.id.refreshButton).performClick();
        settle(a);
        assertTrue(requested("/v6/finance/quote?") && requested("symbols=%5EHSI,0001.HK"));
        assertEquals(quote("0001.HK"), rows(a).get(1));
    }

    // The list, its quotes and the percent/time summaries come back on a relaunch even when the server is down.
    @Test
    public void relaunchKeepsListAndSummaries() {
        List<String> shown = rows(launch());
        // The old activity is torn down fully before the second launch. With every quote request
        // failing, the rows can only come from storage.
        controller.pause().stop().destroy();
        server.failing.add("finance/quote");
        assertEquals(shown, rows(launch()));
    }
}
