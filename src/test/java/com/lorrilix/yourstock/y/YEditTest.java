/*
 * Drives the Y stock list, its edit screen and the stock search through Robolectric against the
 * stub finance server, checking both what the screens show and what StockPrefs stores for each
 * page. The static helpers chain screens by hand: a click records a started intent, follow builds
 * the next activity from that intent, and back hands the finished child's result to its parent, so
 * tests must call them in that order. Adapter rows are read as maps keyed by column name. A wait
 * is needed wherever a screen loads off the main thread.
 */
package com.lorrilix.yourstock.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.y.edit.YStockEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.stock.StockPrefs;
import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YEditTest extends AppTestBase {

    /**
     * Builds the launcher, which starts the Y list, then builds that list from the recorded
     * intent. It waits until the refresh button is enabled again, which marks the end of the first
     * quote load.
     */
    static YStockMainActivity openYList() {
        StockMainActivity l = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        YStockMainActivity y = Robolectric.buildActivity(YStockMainActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
        waitFor("quotes", () -> y.findViewById(R.id.refreshButton).isEnabled());
        return y;
    }

    /**
     * Takes the last intent that from started and fails the test unless it targets cls, then
     * builds and resumes that activity. Each intent is consumed once, so a second call needs a new
     * click.
     */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * The child must already be finishing. Its result code and data are then delivered to the
     * parent as if it had returned, which is what lets the parent reload.
     */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void tap(ListView list, int i) {
        // Builds a fresh row view from the adapter and clicks it, passing the position as the row
        // id too.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static String row(Activity a, int list, int i, String key) {
        // Adapter items are maps from column key to display string; the raw Map cast throws if a
        // list holds anything else.
        return (String) ((Map) ((ListView) a.findViewById(list)).getAdapter().getItem(i)).get(key);
    }

    static YStockSearchActivity search(YStockEditActivity e, String keyword) {
        e.findViewById(R.id.yedit_add_button).performClick();
        YStockSearchActivity s = follow(e, YStockSearchActivity.class);
        find(s, keyword);
        return s;
    }

    static void find(YStockSearchActivity s, String keyword) {
        ((EditText) s.findViewById(R.id.ysearch_input)).setText(keyword);
        s.findViewById(R.id.ysearch_button).performClick();
        // A blank keyword sends no request, so there is no loading dialog to wait for. Otherwise
        // the wait ends once the latest dialog is hidden.
        if (!keyword.trim().isEmpty()) waitFor("results", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Search adds a stock to the empty page 2; back on the list it shows with its quote. */
    @Test
    public void addsSearchedStockToPage() {
        YStockMainActivity y = openYList();
        y.findViewById(R.id.pageButton2).performClick();
        y.findViewById(R.id.editButton).performClick();
        YStockEditActivity e = follow(y, YStockEditActivity.class);
        YStockSearchActivity s = search(e, "tencent");
        tap(s.findViewById(R.id.ysearch_result_list), 0);
        // Page 2 now stores one entry of five ';'-separated fields ending in '@@'. Its two price
        // fields stay '-' until quotes arrive.
        assertEquals("HKG;0700;Tencent Holdings Ltd;-;-@@", new StockPrefs(s).getStockList("2"));
        // Search closed itself after the pick, and its result goes back to the edit screen, which
        // reloads its list.
        back(e, s);
        assertEquals("Tencent Holdings Ltd", row(e, R.id.yedit_list, 0, "stock_name"));
        e.findViewById(R.id.yedit_done_button).performClick();
        back(y, e);
        waitFor("quote", () -> y.findViewById(R.id.refreshButton).isEnabled());
        // The HKG code 0700 is requested as symbol 0700.HK, and the price checked below is the
        // stub server's quote for it.
        assertTrue(requested("symbols=0700.HK"));
        assertEquals(1, ((ListView) y.findViewById(R.id.stockList)).getAdapter().getCount());
        assertEquals("0700", row(y, R.id.stockList, 0, "tvStockNumber"));
        assertEquals("410.60", row(y, R.id.stockList, 0, "tvStrikePrice"));
    }

    /** A stock already on the page is refused; an empty keyword sends nothing; a failed search says so. */
    @Test
    public void refusesDuplicateEmptyKeywordAndReportsFailure() {
        YStockMainActivity y = openYList();
        y.findViewById(R.id.editButton).performClick();
        YStockEditActivity e = follow(y, YStockEditActivity.class);
        // Page 1 already holds 0700, so the later duplicate pick must leave this stored list
        // untouched.
        String before = new StockPrefs(e).getStockList("1");
        YStockSearchActivity s = search(e, "  ");
        assertEquals(s.getString(R.string.alert_empty_search), ShadowToast.getTextOfLatestToast());
        // The blank keyword must never reach the search endpoint.
        assertFalse(requested("complete/search"));
        find(s, "tencent");
        tap(s.findViewById(R.id.ysearch_result_list), 0);
        // A duplicate is refused with the stock number in front of the message, and the search
        // screen stays open.
        assertEquals("0700 " + s.getString(R.string.alert_stock_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        assertEquals(before, new StockPrefs(s).getStockList("1"));
        // From here search requests fail at the stub server, which must give a network error toast
        // and an empty result list.
        server.failing.add("complete/search");
        find(s, "hsbc");
        assertEquals(s.getString(R.string.alert_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) s.findViewById(R.id.ysearch_result_list)).getAdapter().getCount());
    }

    /** Tapping a stock removes it from the page; the list reloads without it; no change answers CANCELED. */
    @Test
    public void removesStock() {
        YStockMainActivity y = openYList();
        y.findViewById(R.id.editButton).performClick();
        YStockEditActivity e = follow(y, YStockEditActivity.class);
        e.findViewById(R.id.yedit_done_button).performClick();
        // Done with no change answers RESULT_CANCELED, so the list has nothing to reload.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        y.findViewById(R.id.editButton).performClick();
        e = follow(y, YStockEditActivity.class);
        // Page 1 rows are ^HSI, 0001, 0700, 0005, 0011, 0017, so row 2 is 0700. Removing it leaves
        // five rows and moves 0005 up to row 2.
        tap(e.findViewById(R.id.yedit_list), 2);
        ListAdapter rows = ((ListView) e.findViewById(R.id.yedit_list)).getAdapter();
        assertEquals(5, rows.getCount());
        assertEquals("0005", row(e, R.id.yedit_list, 2, "stock_number"));
        e.findViewById(R.id.yedit_done_button).performClick();
        back(y, e);
        waitFor("quotes", () -> y.findViewById(R.id.refreshButton).isEnabled());
        ListAdapter list = ((ListView) y.findViewById(R.id.stockList)).getAdapter();
        assertEquals(5, list.getCount());
        // None of the five reloaded rows may still be 0700, and the stored page 1 list must have
        // dropped it as well.
        for (int i = 0; i < 5; i++) assertFalse("0700".equals(row(y, R.id.stockList, i, "tvStockNumber")));
        assertFalse(new StockPrefs(y).getStockList("1").contains("0700"));
    }
}
