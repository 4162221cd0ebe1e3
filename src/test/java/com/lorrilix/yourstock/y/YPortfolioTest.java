/*
 * Drives the portfolio screens under Robolectric against the FinanceServer that AppTestBase routes
 * in, and checks both the shown figures and the string PortfolioStore keeps. openPortfolio reaches
 * the portfolio screen from the Y list. search opens the search screen from the add button, runs a
 * keyword and picks the first result. save fills quantity and price, saves, and returns the latest
 * toast with the stored string; reloaded then waits for the totals. Stored holdings are records
 * ended by "@@" whose fourth field is the buy price and whose last field is the quantity, as the
 * edit and add cases show.
 */
package com.lorrilix.yourstock.y;

import static com.lorrilix.yourstock.y.YEditTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.y.portfolios.YStockPortfoliosActivity;
import com.lorrilix.yourstock.y.portfolios.YStockPortfoliosSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portfolio.PortfolioStore;
import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YPortfolioTest extends AppTestBase {

    static YStockPortfoliosActivity openPortfolio() {
        YStockMainActivity y = openYList();
        y.findViewById(R.id.portfoliosButton).performClick();
        YStockPortfoliosActivity p = follow(y, YStockPortfoliosActivity.class);
        // An empty portfolio never fills the cost total, so an empty list also ends the wait;
        // otherwise the cost total must be filled before any row is read.
        waitFor("quotes", () -> ((ListView) p.findViewById(R.id.content_list)).getAdapter().getCount() == 0 || !text(p, R.id.transaction_current_cost).isEmpty());
        return p;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static YStockPortfoliosSearchActivity search(YStockPortfoliosActivity p, String keyword) {
        p.findViewById(R.id.transaction_button_add).performClick();
        YStockPortfoliosSearchActivity s = follow(p, YStockPortfoliosSearchActivity.class);
        set(s.getWindow().getDecorView(), 2131296459, keyword);
        s.findViewById(2131296397).performClick();
        ListView list = s.findViewById(2131296663);
        // Search results are taken as ready once the latest dialog is no longer showing.
        waitFor("results", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Tapping the first result picks the holding that save then records; with no results
        // nothing is tapped.
        if (list.getAdapter().getCount() > 0) tap(list, 0);
        return s;
    }

    static String[] save(YStockPortfoliosSearchActivity s, String quantity, String price) {
        set(s.getWindow().getDecorView(), 2131296469, quantity);
        set(s.getWindow().getDecorView(), 2131296468, price);
        s.findViewById(2131296368).performClick();
        // The toast is the latest one shown in the whole test, so a save that shows none returns
        // an earlier toast's text; the second element reads the store afresh through a new
        // PortfolioStore on the search screen.
        return new String[] {ShadowToast.getTextOfLatestToast(), new PortfolioStore(s).getStocks()};
    }

    static void reloaded(YStockPortfoliosActivity p) {
        waitFor("quotes", () -> !text(p, R.id.transaction_current_cost).isEmpty());
    }

    static void assertRow(YStockPortfoliosActivity p, int i, String... values) {
        // These are the row's map keys, in the order the values are given: code, last price, buy
        // value, current value and profit.
        String[] keys = {"tvStockNumber", "tvStockPrice", "tvTotalBuyValue", "tvTotalCurrentValue", "tvTotalProfit"};
        for (int k = 0; k < keys.length; k++) assertEquals(values[k], row(p, R.id.content_list, i, keys[k]));
    }

    static void assertTotals(YStockPortfoliosActivity p, String cost, String value, String profit, String percent) {
        assertEquals(cost, text(p, R.id.transaction_current_cost));
        assertEquals(value, text(p, R.id.transaction_current_value));
        assertEquals(profit, text(p, R.id.transaction_profit_value));
        assertEquals(percent, text(p, R.id.transaction_profit_percent));
    }

    /** Two holdings added through search show last price, buy/current value, profit and the totals. */
    @Test
    public void addsHoldingsThroughSearch() {
        YStockPortfoliosActivity p = openPortfolio();
        YStockPortfoliosSearchActivity s = search(p, "tencent");
        save(s, "1000", "10");
        // Back returns to the portfolio screen, and reloaded waits until its totals are filled
        // again before any row is read.
        back(p, s);
        reloaded(p);
        // The reload must have asked the server for the picked holding's symbol.
        assertTrue(requested("symbols=0700.HK"));
        // 1000 at a buy price of 10 gives 10,000.00; at the last price of 410.60 it is worth
        // 410,600.00, so the profit is +400,600.00.
        assertRow(p, 0, "0700", "410.60", "10,000.00", "410,600.00", "+400,600.00");
        // The percent is profit over cost: 400,600 / 10,000 = 4,006.00%.
        assertTotals(p, "10,000.00", "410,600.00", "+400,600.00", "(4,006.00%)");
        s = search(p, "hsbc");
        save(s, "100", "70");
        back(p, s);
        reloaded(p);
        // 100 at 70 cost 7,000.00 and are worth 100 x 68.80 = 6,880.00, so the profit is -120.00.
        assertRow(p, 1, "0005", "68.80", "7,000.00", "6,880.00", "-120.00");
        // The totals add both rows: 17,000 cost, 417,480 value, 400,480 profit, and 400,480 /
        // 17,000 = 2,355.76%.
        assertTotals(p, "17,000.00", "417,480.00", "+400,480.00", "(2,355.76%)");
    }

    /** Editing a holding's price changes its profit (a non-numeric price is refused); delete removes it. */
    @Test
    public void editsAndDeletesHoldings() {
        // Two holdings are stored before the screen opens, so it starts with rows 0700 and 0005
        // without any search.
        new PortfolioStore(RuntimeEnvironment.getApplication())
                .saveStocks("HKG;0700;Tencent Holdings Ltd;10.00;;1000@@HKG;0005;HSBC Holdings plc;70.00;;100@@");
        YStockPortfoliosActivity p = openPortfolio();
        // Tapping row 0 opens the edit popup for 0700; its content view holds the price field and
        // the save button.
        tap(p.findViewById(R.id.content_list), 0);
        View edit = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        set(edit, R.id.transaction_price, "4x0");
        edit.findViewById(R.id.transaction_save_button).performClick();
        // A price containing a letter is refused with the invalid-price toast.
        assertEquals(p.getString(R.string.invalid_transaction_price), ShadowToast.getTextOfLatestToast());
        set(edit, R.id.transaction_price, "400");
        edit.findViewById(R.id.transaction_save_button).performClick();
        reloaded(p);
        // A buy price of 400 for 1000 makes the buy value 400,000.00, so the profit falls to
        // 410,600 - 400,000 = +10,600.00.
        assertRow(p, 0, "0700", "410.60", "400,000.00", "410,600.00", "+10,600.00");
        // 0005 is unchanged, so the cost is 400,000 + 7,000 = 407,000, and 10,480 / 407,000 rounds
        // to 2.57%.
        assertTotals(p, "407,000.00", "417,480.00", "+10,480.00", "(2.57%)");
        p.findViewById(R.id.transaction_button_delete).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The delete dialog lists the holdings; item 0, the first holding, is picked and then
        // confirmed with the positive button.
        d.getListView().performItemClick(null, 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reloaded(p);
        assertEquals(1, ((ListView) p.findViewById(R.id.content_list)).getAdapter().getCount());
        assertRow(p, 0, "0005", "68.80", "7,000.00", "6,880.00", "-120.00");
        // Only 0005 is left: -120 / 7,000 = 1.71%, and the percent is asserted without a sign.
        assertTotals(p, "7,000.00", "6,880.00", "-120.00", "(1.71%)");
        // The deleted record is gone from the stored string and the other record is kept
        // unchanged.
        assertEquals("HKG;0005;HSBC Holdings plc;70.00;;100@@", new PortfolioStore(p).getStocks());
    }

    /** Under a decimal-comma locale, edits and deletes keep the stored prices; a typed number takes its result's type and name; a bad entry is not erased. */
    @Test
    public void keepsStoredHoldings() {
        Locale locale = Locale.getDefault();
        // Under the German locale numbers format with a decimal comma, so every check below shows
        // that prices keep their dot form.
        Locale.setDefault(Locale.GERMANY);
        try {
            PortfolioStore store = new PortfolioStore(RuntimeEnvironment.getApplication());
            store.saveStocks("HKG;0700;Tencent Holdings Ltd;10.50;;1000@@HKG;0005;HSBC Holdings plc;70.00;;100@@");
            YStockPortfoliosActivity p = openPortfolio();
            tap(p.findViewById(R.id.content_list), 0);
            View edit = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The stored 10.50 appears in the price field as it is stored, not reformatted to
            // 10,50.
            assertEquals("10.50", ((EditText) edit.findViewById(R.id.transaction_price)).getText().toString());
            set(edit, R.id.transaction_quantity, "2000");
            edit.findViewById(R.id.transaction_save_button).performClick();
            reloaded(p);
            // Only the quantity was edited, so the price stays 10.50 and the quantity becomes
            // 2000.
            assertEquals("HKG;0700;Tencent Holdings Ltd;10.50;;2000@@HKG;0005;HSBC Holdings plc;70.00;;100@@", store.getStocks());
            p.findViewById(R.id.transaction_button_delete).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getListView().performItemClick(null, 0, 0);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            reloaded(p);
            // Deleting the first holding leaves 0005's record with its 70.00 intact.
            assertEquals("HKG;0005;HSBC Holdings plc;70.00;;100@@", store.getStocks());

            p.findViewById(R.id.transaction_button_add).performClick();
            YStockPortfoliosSearchActivity s = follow(p, YStockPortfoliosSearchActivity.class);
            set(s.getWindow().getDecorView(), 2131296459, "tencent");
            s.findViewById(2131296397).performClick();
            waitFor("results", () -> !ShadowDialog.getLatestDialog().isShowing());
            set(s.getWindow().getDecorView(), 2131296551, "0700");
            // The results were not tapped this time: the code is typed instead, yet the new record
            // still carries the result's name, and 12.5 is stored as 12.50.
            assertEquals("HKG;0005;HSBC Holdings plc;70.00;;100@@HKG;0700;Tencent Holdings Ltd;12.50;;100@@", save(s, "100", "12.5")[1]);

            // A price of "-" is not a number, and opening the screen must leave that record as it
            // is.
            store.saveStocks("HKG;0700;Tencent Holdings Ltd;-;;100@@");
            openPortfolio();
            assertEquals("HKG;0700;Tencent Holdings Ltd;-;;100@@", store.getStocks());
        } finally {
            // Locale.setDefault is JVM-wide, so restoring it keeps the German locale out of later
            // tests.
            Locale.setDefault(locale);
        }
    }

    /** The search screen refuses an empty or zero quantity and a bad price, and reports a failed search. */
    @Test
    public void refusesBadInputAndReportsFailure() {
        YStockPortfoliosActivity p = openPortfolio();
        YStockPortfoliosSearchActivity s = search(p, "tencent");
        // Each save on the same screen tests one refusal, each with its own message: an empty
        // quantity, then a zero quantity, then a non-numeric price.
        assertEquals(s.getString(2131689627), save(s, "", "10")[0]);
        assertEquals(s.getString(2131689663), save(s, "0", "10")[0]);
        String[] r = save(s, "1000", "ten");
        assertEquals(s.getString(2131689625), r[0]);
        // Nothing reached the store, and the search screen stays open for another try.
        assertEquals("", r[1]);
        assertFalse(s.isFinishing());
        // Requests to complete/search now fail; a search must then show an error toast and leave
        // the result list empty.
        server.failing.add("complete/search");
        s.findViewById(2131296397).performClick();
        waitFor("failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.getString(2131689655), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) s.findViewById(2131296663)).getAdapter().getCount());
    }
}
