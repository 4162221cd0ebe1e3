/*
 * Drives the legacy list with mode 1 stored. The edit screen adds search results or removes rows,
 * and the list then requests quotes by id and shows them. idle() is the settled state every wait
 * combines with its own condition: every row's uiChange is "0" and the refresh button is enabled
 * again. The second test makes the quote source fail and checks that a refresh gives up after a
 * fixed number of requests.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.edit.StockEditActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class LegacyListTest extends AppTestBase {
    private StockMainActivity main;
    private ListView list;

    @Before
    public void openLegacyList() {
        // Mode 1 is stored before the activity is built, since the launcher reads it during setup.
        new SettingsStore(RuntimeEnvironment.getApplication()).setMode(1);
        main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        list = main.findViewById(R.id.main_stock_list_view);
    }

    /** Runs the edit screen the edit button opens: search and add results, or remove stocks, then done. */
    private void edit(String keyword, int[] add, int[] remove) {
        // Clearing first makes the next started activity the edit screen, not something the list
        // started earlier.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.main_edit_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StockEditActivity.class.getName(), intent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(StockEditActivity.class, intent).setup().get();
        ListView results = edit.findViewById(R.id.edit_result_list);
        if (keyword != null) {
            ((EditText) edit.findViewById(R.id.edit_keywords_input)).setText(keyword);
            edit.findViewById(R.id.edit_search_button).performClick();
            waitFor("search results", () -> results.getAdapter().getCount() > 0);
        }
        // The first test passes result indexes 0, 1, 1 and then expects two rows, so tapping the
        // same result twice must not add it twice.
        for (int i : add) results.performItemClick(null, i, i);
        ListView stocks = edit.findViewById(R.id.edit_stock_list);
        for (int i : remove) stocks.performItemClick(null, i, i);
        edit.findViewById(R.id.edit_done_button).performClick();
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result code back to the list the way the framework would; the
        // list reloads only after this call.
        shadowOf(main).receiveResult(intent, shadowOf(edit).getResultCode(), null);
    }

    private String row(int i) {
        // Measuring and laying out inside a 1000 by 4000 box creates the child views, so
        // getChildAt(i) finds row i as long as that row fits.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        android.view.View v = list.getChildAt(i);
        return ((TextView) v.findViewById(R.id.stock_code_h)).getText() + " " + ((TextView) v.findViewById(R.id.stock_name_h)).getText()
                + " " + ((TextView) v.findViewById(R.id.stock_large_price_h)).getText() + " " + ((TextView) v.findViewById(R.id.stock_change_h)).getText()
                + " " + ((TextView) v.findViewById(R.id.stock_percentage_h)).getText();
    }

    private boolean idle() {
        ListAdapter a = list.getAdapter();
        // A uiChange other than "0" marks a row that is still being updated.
        for (int i = 0; i < a.getCount(); i++) if (!"0".equals(((Map) a.getItem(i)).get("uiChange"))) return false;
        return main.findViewById(R.id.main_refresh_button).isEnabled();
    }

    /** Page 1 edited from the list: both added results show the server's quotes; page 2 stays empty; refresh and removal. */
    @Test
    public void editedPageShowsQuotesById() {
        // Opening a list with no stored rows sends no quote request.
        assertFalse(requested("finance/info"));
        edit("Hang Seng", new int[]{0, 1, 1}, new int[0]);
        waitFor("quotes", () -> list.getAdapter().getCount() == 2 && idle() && !"-".equals(((Map) list.getAdapter().getItem(1)).get("tvStrikePrice")));
        // The request is sources[0] followed by the row ids, starting with the first added
        // result's id, 1001.
        assertTrue(requested("www.google.com/finance/info?client=ig&q=1001"));
        // row() reads code, name, price, change and percent, in that order.
        assertEquals("HSI Hang Seng Index 19,850.50 +150.50 0.76", row(0));
        assertEquals("0011 Hang Seng Bank Ltd 92.15 +0.75 0.82", row(1));

        server.requests.clear();
        main.findViewById(R.id.main_page_2_button).performClick();
        // Page 2 has no stored records, so it shows no rows and asks for no quotes.
        waitFor("page 2", () -> list.getAdapter().getCount() == 0);
        assertFalse(requested("finance/info"));
        main.findViewById(R.id.main_page_1_button).performClick();
        waitFor("page 1", () -> list.getAdapter().getCount() == 2 && idle());
        server.requests.clear();
        main.findViewById(R.id.main_refresh_button).performClick();
        // Refresh must send a new quote request and then end idle.
        waitFor("refresh", () -> requested("finance/info") && idle());

        // Removing row 0 leaves the second added stock as the only row.
        edit(null, new int[0], new int[]{0});
        waitFor("removal", () -> list.getAdapter().getCount() == 1 && idle());
        assertEquals("0011 Hang Seng Bank Ltd 92.15 +0.75 0.82", row(0));
    }

    /** A failing source: the refresh retries, then ends with the rows idle and the buttons back. */
    @Test
    public void failingSourceEndsAfterRetries() {
        // Saved after the list is already open, so only the refresh reads this record.
        new SettingsStore(main).saveStockList("1", "1004;HKG;0005;HSBC Holdings plc;-;-;-;-@@");
        server.failing.add("finance/info");
        main.findViewById(R.id.main_refresh_button).performClick();
        waitFor("retries to end", () -> main.findViewById(R.id.main_loading).getVisibility() != android.view.View.VISIBLE && idle());
        // Six requests in all reach the failing source before the refresh stops.
        assertEquals(6, server.requests.stream().filter(r -> r.contains("finance/info")).count());
        // With no reply, the row keeps the dashes it was stored with.
        assertEquals("0005 HSBC Holdings plc - - -", row(0));
    }
}
