/*
 * Checks the news screen reached from a single stock and from the Y menu: what it asks the stub
 * server for, the rows it lists, the link a tapped row opens, and the messages for an unreadable
 * or failed reply. It reuses YSingleStockTest's follow and openRow to get there. openNews must run
 * after each news click, because items load in the background.
 */
package com.lorrilix.yourstock.y;

import static com.lorrilix.yourstock.y.YSingleStockTest.follow;
import static com.lorrilix.yourstock.y.YSingleStockTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.y.rss.YStockNewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YNewsTest extends AppTestBase {

    static YStockNewsActivity openNews(Activity from) {
        // Takes the intent that the last click started, then waits until the progress view hides,
        // which ends loading whether or not items arrived.
        YStockNewsActivity n = follow(from, YStockNewsActivity.class);
        waitFor("the news", () -> n.findViewById(R.id.news_progress).getVisibility() == View.GONE);
        return n;
    }

    static String cell(ListView lv, int row, int id) {
        // Builds a row view from the adapter rather than reading laid-out children, so no measure
        // or layout pass is needed.
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /** The news button lists the server's items for the stock; a tap opens the link in a browser. */
    @Test
    public void stockNewsOpensLink() {
        // The stock opened here is 0700, so the feed is requested with category=0700.HK.
        YSingleStockActivity s = openRow(2);
        s.findViewById(R.id.newsButton).performClick();
        YStockNewsActivity n = openNews(s);
        assertTrue(requested("newsfeed") && requested("category=0700.HK"));
        ListView lv = n.findViewById(R.id.news_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Tencent raises game spending", cell(lv, 0, R.id.news_title));
        assertEquals("Bloomberg", cell(lv, 1, R.id.news_source));
        // A tapped row opens its link in a browser through ACTION_VIEW.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent web = shadowOf(n).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://news.example.com/tencent-cloud", web.getDataString());
    }

    /** World news from the Y menu lists every RSS item, newest first, each with its link. */
    @Test
    public void worldNewsListsRss() {
        YStockMainActivity list = follow(Robolectric.buildActivity(StockMainActivity.class).setup().get(), YStockMainActivity.class);
        list.findViewById(R.id.menuButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_news, 0);
        YStockNewsActivity n = openNews(list);
        assertTrue(requested("hk.finance.yahoo.com/rss/"));
        ListView lv = n.findViewById(R.id.news_list);
        // Every item in the stub feed is listed, and row 0 is the newest.
        assertEquals(server.news.size(), lv.getAdapter().getCount());
        assertEquals("Hang Seng closes higher on tech gains", cell(lv, 0, R.id.news_title));
        assertEquals("AASTOCKS", cell(lv, 0, R.id.news_source));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals("https://news.example.com/hsi-close", shadowOf(n).getNextStartedActivity().getDataString());
    }

    /** A reply with no readable item, or no reply, ends the loading and shows its message. */
    @Test
    public void newsErrorsShowMessage() {
        // The stub's reply for this stock holds no readable item, which gives message_07.
        YSingleStockActivity s = openRow(1);
        s.findViewById(R.id.newsButton).performClick();
        YStockNewsActivity n = openNews(s);
        assertEquals(n.getString(R.string.message_07), ShadowToast.getTextOfLatestToast());
        // Now the feed request fails outright, giving message_08; the second click records a new
        // intent for openNews to follow.
        server.failing.add("newsfeed");
        s.findViewById(R.id.newsButton).performClick();
        n = openNews(s);
        assertEquals(n.getString(R.string.message_08), ShadowToast.getTextOfLatestToast());
    }
}
