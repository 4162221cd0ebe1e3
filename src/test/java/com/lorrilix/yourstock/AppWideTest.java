/*
 * Robolectric tests that walk the whole app across screens: the launcher, the Y list and its
 * menus, the theme popup, the single-stock screen and the rate flow. Each test starts from a
 * launch and then drains the application's started-activity queue with started() to see which
 * screens were opened. Each next screen is built from the captured intent. Because started()
 * clears and refills intents, intents.get(0) is always the first activity started since the
 * previous call. Stored settings carry over between launches within one test, and the mode, theme
 * and rate checks depend on that.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lorrilix.yourstock.y.YSingleStockActivity;
import com.lorrilix.yourstock.y.YStockMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.res.ResourceIds;
import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class AppWideTest extends AppTestBase {
    /**
     * Filled by started() in start order. launch() and the tests read index 0 to build the screen
     * that was just opened.
     */
    private final List<Intent> intents = new ArrayList<>();

    /** Starts the app from the launcher; at mode 2 follows it to the Y list and waits for its quotes. */
    private Activity launch() {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // If the launcher stays open, the stored mode kept the legacy list. Otherwise it must have
        // started exactly the Y list, which is then built from that intent.
        if (!main.isFinishing()) return main;
        assertEquals(names(YStockMainActivity.class), started());
        YStockMainActivity y = Robolectric.buildActivity(YStockMainActivity.class, intents.get(0)).setup().get();
        // Returning only after the progress bar is gone keeps later clicks from racing the first
        // quote load.
        waitFor("quotes", () -> y.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return y;
    }

    /** Class names (or data of browser intents) of the activities started since the last call. */
    private List<String> started() {
        intents.clear();
        List<String> all = new ArrayList<>();
        // Inserting each intent at index 0 reverses the order in which the queue hands them out,
        // and the loop ends when the queue returns null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(0, i);
            // Browser intents have no component, so their data string is recorded in place of a
            // class name.
            all.add(0, i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName());
        }
        return all;
    }

    private static List<String> names(Class<?>... cls) {
        List<String> l = new ArrayList<>();
        for (Class<?> c : cls) l.add(c.getName());
        return l;
    }

    /**
     * Every menu opened here must hide its privacy item, which matches ConsentManager never
     * requiring privacy options.
     */
    private static PopupMenu menu(Activity a, int button, int hiddenPrivacyItem) {
        a.findViewById(button).performClick();
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(m.getMenu().findItem(hiddenPrivacyItem).isVisible());
        return m;
    }

    private static void pick(PopupMenu m, int item) {
        // Calls the item listener directly, the same way a tap on the item would, without drawing
        // the popup.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
    }

    /**
     * Opens the theme popup from the Y menu, clicks one radio button in its content view, then
     * closes it with OK or Cancel.
     */
    private static void theme(YStockMainActivity y, int radio, int button) {
        pick(menu(y, R.id.menuButton, R.id.action_privacy_options), R.id.action_theme);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(radio).performClick();
        popup.findViewById(button).performClick();
    }

    private static int background(View v) {
        // Works only when the background is a plain ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private void refresh(YStockMainActivity y) {
        y.findViewById(R.id.refreshButton).performClick();
        waitFor("refresh", () -> y.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private static void dueNextCheck() {
        // isRateDue adds one before comparing, so storing 29 lets the next check reach the default
        // ceiling of 30.
        RuntimeEnvironment.getApplication().getSharedPreferences("YStockInfo", 0).edit().putLong("NbLaunchCount", 29).apply();
    }

    @Test // Y menu "legacy" opens the legacy list, which stays on the next launch; its Y item hands back
    public void modeSwitchBetweenListsIsKept() {
        YStockMainActivity y = (YStockMainActivity) launch();
        assertEquals(1, ((ViewGroup) y.findViewById(ResourceIds.resourceId)).getChildCount());
        // Drains what launch started, so the next check sees only what the menu item starts.
        started();
        pick(menu(y, R.id.menuButton, R.id.action_privacy_options), R.id.action_legacy);
        assertTrue(y.isFinishing());
        assertEquals(names(StockMainActivity.class), started());
        // The second launch stays on the legacy list because choosing it from the menu stored the
        // mode.
        Activity legacy = launch();
        assertTrue(legacy instanceof StockMainActivity);
        assertEquals(Collections.emptyList(), started());
        pick(menu(legacy, R.id.main_menu_button, R.id.main_privacy_options_item), R.id.main_y_stock_item);
        assertTrue(legacy.isFinishing());
        assertEquals(names(YStockMainActivity.class), started());
        assertTrue(launch() instanceof YStockMainActivity);
    }

    @Test // dark theme chosen in the popup is kept after OK, shown by the next Y screen and launch; Cancel keeps it
    public void darkThemeIsKeptAndCancelKeepsStoredOne() {
        YStockMainActivity y = (YStockMainActivity) launch();
        assertEquals(Color.WHITE, background(y.findViewById(R.id.bottomLinear)));
        // Choosing forecastTheme and pressing OK turns the bottom bar from white to black on the
        // open screen.
        theme(y, R.id.forecastTheme, R.id.okButton);
        assertEquals(Color.BLACK, background(y.findViewById(R.id.bottomLinear)));
        started();
        ListView list = y.findViewById(R.id.stockList);
        // Tapping the first row opens the single-stock screen, which must also read the stored
        // theme.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(names(YSingleStockActivity.class), started());
        Activity single = Robolectric.buildActivity(YSingleStockActivity.class, intents.get(0)).setup().get();
        assertEquals(Color.BLACK, background(((ViewGroup) single.findViewById(android.R.id.content)).getChildAt(0)));
        YStockMainActivity next = (YStockMainActivity) launch();
        assertEquals(Color.BLACK, background(next.findViewById(R.id.bottomLinear)));
        // Cancel after selecting yahooTheme leaves the stored dark theme in place, both here and
        // on the next launch.
        theme(next, R.id.yahooTheme, R.id.cancelButton);
        assertEquals(Color.BLACK, background(next.findViewById(R.id.bottomLinear)));
        assertEquals(Color.BLACK, background(((YStockMainActivity) launch()).findViewById(R.id.bottomLinear)));
    }

    @Test // the reminder opens once after the first completed refresh; the rate screen when due, not after "rate now"
    public void reminderOnceThenRateScreenWhenDue() {
        YStockMainActivity y = (YStockMainActivity) launch();
        // Only the first launch starts the reminder; the plain refresh that follows starts
        // nothing.
        assertEquals(names(RemindingActivity.class), started());
        refresh(y);
        assertEquals(Collections.emptyList(), started());
        dueNextCheck();
        refresh(y);
        assertEquals(names(RateActivity.class), started());
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, intents.get(0)).setup().get();
        // After Later, the next refresh must start nothing, but setting the count to 29 again
        // brings the screen back.
        rate.findViewById(R.id.rate_later_button).performClick();
        assertTrue(rate.isFinishing());
        refresh(y);
        assertEquals(Collections.emptyList(), started());
        dueNextCheck();
        refresh(y);
        assertEquals(names(RateActivity.class), started());
        rate = Robolectric.buildActivity(RateActivity.class, intents.get(0)).setup().get();
        // Rate now opens the store page in a browser. After that, a count of 29 no longer brings
        // the rate screen back.
        rate.findViewById(R.id.rate_now_button).performClick();
        assertEquals(Arrays.asList("https://play.google.com/store/apps/details?id=com.lorrilix.yourstock"), started());
        dueNextCheck();
        refresh(y);
        assertEquals(Collections.emptyList(), started());
    }
}
