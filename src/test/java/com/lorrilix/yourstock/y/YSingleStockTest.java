/*
 * Checks the single-quote screen, and the combined chart it opens, under Robolectric against the
 * FinanceServer set up by AppTestBase. follow takes the next activity that the given one started,
 * checks its class and builds it from that Intent. openRow uses follow to go from the launcher to
 * the Y list, tap row i and reach YSingleStockActivity, and waitQuote then waits for the quote's
 * progress bar to go. Tests mark server paths as failing to reach the fallback and retry code, and
 * use requested to see which urls were called.
 */
package com.lorrilix.yourstock.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.y.combinechart.YCombineChartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPopupMenu;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YSingleStockTest extends AppTestBase {

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // start; when nothing was started it gives null and getComponent throws.
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /** From the launcher to the Y list, its quotes loaded, then a tap on row i. */
    static YSingleStockActivity openRow(int i) {
        YStockMainActivity list = follow(Robolectric.buildActivity(StockMainActivity.class).setup().get(), YStockMainActivity.class);
        // The list counts as loaded once its progress bar is gone.
        waitFor("the list", () -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ListView lv = list.findViewById(R.id.stockList);
        // The row view comes from the adapter, so the click handler gets a real row view, with i
        // as both position and id.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        YSingleStockActivity s = follow(list, YSingleStockActivity.class);
        waitQuote(s);
        return s;
    }

    static void waitQuote(Activity s) {
        waitFor("the quote", () -> s.findViewById(R.id.singleStockProgressBar1).getVisibility() == View.GONE);
    }

    static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** A row opens its quote: last, signed change and percent coloured by sign, day and 52-week ranges; next moves on. */
    @Test
    public void rowOpensQuote() {
        // Row 2 of the list is 0700.
        YSingleStockActivity s = openRow(2);
        assertTrue(requested("v7/finance/quote") && requested("symbols=0700.HK"));
        assertEquals("0700", text(s, R.id.stockCodeText).getText().toString());
        assertEquals("410.60", text(s, R.id.theBigFont_S_Last).getText().toString());
        assertEquals("+5.40", text(s, R.id.theBigFont_S_Change).getText().toString());
        // The change is 410.60 - 405.20 (the value in the extra field) = +5.40, and 5.40 / 405.20
        // = 1.33%.
        assertEquals("+1.33%", text(s, R.id.theBigFont_S_ChangePercent).getText().toString());
        assertEquals(Color.rgb(0, 128, 0), text(s, R.id.theBigFont_S_ChangePercent).getCurrentTextColor());
        // The day's range is shown here as low~high; the next line shows the 52-week range.
        assertEquals("404.80~412.40", text(s, R.id.theFont_S_Volume).getText().toString());
        assertEquals("260.20~480.00", text(s, R.id.theFont_S_High52).getText().toString());
        assertEquals("405.20", text(s, R.id.theFont_S_Extra).getText().toString());
        // Next loads the following row's stock, 0005, into the same activity.
        s.findViewById(R.id.nextButton).performClick();
        waitQuote(s);
        assertEquals("0005", text(s, R.id.stockCodeText).getText().toString());
        assertEquals("-0.55", text(s, R.id.theBigFont_S_Change).getText().toString());
        assertEquals(Color.RED, text(s, R.id.theBigFont_S_Change).getCurrentTextColor());
    }

    /** Next on the last stock wraps to the first; with V7 failing the V6 url answers. */
    @Test
    public void nextWrapsAndV6StandsIn() {
        // Requests under v7/finance now fail, so every quote must come from the v6 url.
        server.failing.add("v7/finance");
        // Row 5 is the last stock, so next wraps round to row 0, the HSI index.
        YSingleStockActivity s = openRow(5);
        assertEquals("6.12", text(s, R.id.theBigFont_S_Last).getText().toString());
        s.findViewById(R.id.nextButton).performClick();
        waitQuote(s);
        assertEquals("HSI", text(s, R.id.stockCodeText).getText().toString());
        assertEquals("19,850.50", text(s, R.id.theBigFont_S_Last).getText().toString());
        // %5E is the URL-encoded caret of ^HSI.
        assertTrue(requested("v6/finance/quote") && requested("symbols=%5EHSI"));
    }

    /** An index that maps to a "^" symbol is asked for without its exchange's suffix. */
    @Test
    public void caretIndexGetsNoSuffix() {
        // The screen reads its stock from these extras, so an index can be opened without going
        // through the list.
        Intent it = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), YSingleStockActivity.class)
                .putExtra("stockNumber", "KOSPI").putExtra("stockName", "KOSPI").putExtra("stockType", "KRX").putExtra("page", "1");
        YSingleStockActivity s = Robolectric.buildActivity(YSingleStockActivity.class, it).setup().get();
        waitQuote(s);
        // KOSPI on KRX maps to ^KS11, which must be sent bare and never with the exchange suffix,
        // as KS11.KS.
        assertTrue(requested("symbols=%5EKS11") && !requested("KS11.KS"));
        assertEquals("2,580.40", text(s, R.id.theBigFont_S_Last).getText().toString());
    }

    /** With no quote source the screen stops after the first try and nine retries, buttons usable again. */
    @Test
    public void failuresRetryNineTimesThenStop() {
        YSingleStockActivity s = openRow(1);
        // The v7 and v6 quote paths both contain finance/quote, so from here on every quote source
        // fails.
        server.failing.add("finance/quote");
        // Clearing the log under its lock makes the count below cover the refresh alone.
        synchronized (server.requests) {
            server.requests.clear();
        }
        s.findViewById(R.id.stockSingleRefreshButton).performClick();
        waitQuote(s);
        // Only v6 requests are counted: ten of them means the first try plus nine retries.
        long v6 = server.requests.stream().filter(r -> r.contains("v6/finance/quote")).count();
        assertEquals(10, v6);
        // After the last retry the buttons are usable again.
        assertTrue(s.findViewById(R.id.nextButton).isEnabled());
    }

    /** The chart menu's Bloomberg link takes a code that is not all digits as it is; the combined chart draws the server's closes with the previous close marked; a failed fetch says so. */
    @Test
    public void chartMenuDrawsHistory() {
        YSingleStockActivity s = openRow(0);
        s.findViewById(R.id.stockSingleChartModeButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.chartPopupBloomberg, 0);
        // Row 0 is HSI; because that code is not all digits, it goes into the link as it is,
        // followed by :HK.
        assertEquals("https://www.bloomberg.com/quote/HSI:HK", shadowOf(s).getNextStartedActivity().getDataString());
        s.findViewById(R.id.stockSingleChartModeButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.combineTechAnalMenuID, 0);
        YCombineChartActivity c = follow(s, YCombineChartActivity.class);
        waitFor("the chart", () -> c.findViewById(R.id.ychart_progress).getVisibility() == View.GONE);
        // The chart is fetched from the v8 chart url for ^HSI.
        assertTrue(requested("v8/finance/chart/%5EHSI"));
        assertEquals("^HSI 恒生指數", text(c, R.id.ychart_title).getText().toString());
        View chart = c.findViewById(R.id.ychart_view);
        // Laying the chart out at a fixed 400x300 gives it a known size to draw into.
        chart.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // In legacy graphics mode the canvas shadow records each draw call: one path and one line
        // are expected, and the first two texts drawn are the labels checked below.
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        assertEquals(1, shadow.getPathPaintHistoryCount());
        assertEquals(1, shadow.getLinePaintHistoryCount());
        assertEquals("19850.5", shadow.getDrawnTextEvent(0).text);
        assertEquals("19340.1", shadow.getDrawnTextEvent(1).text);
        // With the v8 chart url failing, the next chart screen shows its load-failed message
        // instead of a chart.
        server.failing.add("v8/finance/chart");
        s.findViewById(R.id.stockSingleChartModeButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.combineTechAnalMenuID, 0);
        YCombineChartActivity f = follow(s, YCombineChartActivity.class);
        waitFor("the failure", () -> f.findViewById(R.id.ychart_message).getVisibility() == View.VISIBLE);
        assertEquals(f.getString(R.string.ychart_load_failed), text(f, R.id.ychart_message).getText().toString());
    }
}
