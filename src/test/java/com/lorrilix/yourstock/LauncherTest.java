/*
 * Checks the two paths the launcher can take on its first open. With nothing stored, it starts the
 * Y list and finishes. With mode 1 stored, it stays and fills its own list from the saved page
 * record. Rows are read straight from the list adapters as maps keyed by view field names such as
 * tvStockNumber.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrilix.yourstock.y.YStockMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import testsupport.AppTestBase;
import util.SettingsStore;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    /** A fresh install hands over to the Y list, which shows page 1's default stocks. */
    @Test
    public void freshInstallOpensYList() {
        StockMainActivity launcher = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(YStockMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        YStockMainActivity y = Robolectric.buildActivity(YStockMainActivity.class, next).setup().get();
        ListAdapter rows = ((ListView) y.findViewById(R.id.stockList)).getAdapter();
        // A fresh store holds no page records, so these six rows come from the Y list's own
        // defaults, from the index first to 0017 last.
        assertEquals(6, rows.getCount());
        assertEquals("HSI", ((Map) rows.getItem(0)).get("tvStockNumber"));
        assertEquals("0017", ((Map) rows.getItem(5)).get("tvStockNumber"));
    }

    /** With mode 1 stored the launcher stays and shows its own list. */
    @Test
    public void modeOneKeepsLegacyList() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        store.setMode(1);
        // One record in the code;type;number;name;price;change;percent;time form, with dashes for
        // the unknown quote fields. It ends in "@@" so that getStockCount counts it.
        store.saveStockList("1", "1003;HKG;0700;Tencent;-;-;-;-@@");
        StockMainActivity launcher = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The launcher may start some other screen, but never the Y list.
        assertTrue(next == null || !next.getComponent().getClassName().equals(YStockMainActivity.class.getName()));
        assertFalse(launcher.isFinishing());
        ListAdapter rows = ((ListView) launcher.findViewById(R.id.main_stock_list_view)).getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("0700", ((Map) rows.getItem(0)).get("tvStockNumber"));
    }
}
