/*
 * Shows one of three stored pages of stock rows and refreshes their quotes through background
 * threads. buildStockList and reloadStockRows parse a page's saved records from StockPrefs into
 * three parallel structures indexed by row: rowData, stockTypes and the stockRows maps that
 * StockListAdapter displays. refreshQuotes turns those rows into a symbol list and starts a fetch
 * thread; the threads post Messages to MessageHandler on the main looper, which may chain further
 * requests (requestCidQuotes, requestRemainingQuotes) and writes replies into rows through
 * findStockIndex and applyQuoteData. The final batch saves the page back through saveStockList and
 * calls markRowsIdle to re-enable the buttons, while the loading and refreshing flags block taps,
 * Back and some menu actions in between. The activity also starts consent and ad loading, a theme
 * popup and a menu of links to other screens.
 */
package com.lorrilix.yourstock.y;

import adapter.StockListAdapter;
import adinit.AdInitStatus;
import ads.AdBannerManager;
import consent.ConsentResult;
import androidx.activity.result.contract.ActivityResultContracts;
import quotes.QuoteFetcher;
import quotes.QuoteBatchThread;
import quotes.QuoteFetchThread;
import app.stock.AppConstants;
import app.stock.ExchangeMap;
import app.stock.StockListState;
import app.stock.StockPrefs;
import ui.ActionBarHelper;
import util.AppConfig;
import util.ConsentManager;
import util.SettingsStore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.RateActivity;
import com.lorrilix.yourstock.RemindingActivity;
import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.y.blog.YBlogActivity;
import com.lorrilix.yourstock.y.currency.YExchangeRateActivity;
import com.lorrilix.yourstock.y.edit.YStockEditActivity;
import com.lorrilix.yourstock.y.internationalindices.YStockIndicesMainActivity;
import com.lorrilix.yourstock.y.portfolios.YStockPortfoliosActivity;
import com.lorrilix.yourstock.y.rss.YStockNewsActivity;
import com.lorrilix.yourstock.y.rss.YNewsBrowserActivity;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements OnClickListener so that a single onClick handles the refresh, portfolios, edit, menu
 * and three page buttons by view id.
 */
public class YStockMainActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Row i here, stockTypes[i] and stockRows.get(i) describe the same stock, so the three must be
     * filled and cleared together; capacity is AppConstants.maxDigits, and every loader stops
     * there. openStockDetail reads the two columns through AppConstants.quoteSideBid and
     * quoteSideAsk instead of literal indexes.
     */
    private String[][] rowData = new String[AppConstants.maxDigits][2];       // [row][0]=symbol [row][1]=name

    // Per-row exchange type code
    private String[] stockTypes = new String[AppConstants.maxDigits];
    /**
     * Set by buildStockList and reloadStockRows; list taps at an index at or past it are ignored.
     */
    private int rowCount = 0;            // number of rows actually loaded

    // Dependencies
    private StockPrefs pageStore;
    /**
     * Holds the rate state, the rate-due check and the screen mode written by switchToLegacyMain.
     */
    SettingsStore preferences;

    // ── State ──────────────────────────────────────────────
    private StockListState dataStore = new StockListState();

    /**
     * Set by beginRefresh and cleared only by markRowsIdle; while it is true, list taps do nothing
     * and onResume returns before clearing paused.
     */
    private boolean refreshing = false;

    // ── Theme popup ────────────────────────────────────────
    private PopupWindow settingsPopup;

    // ── Background threads ──────────────────────────────────
    private MessageHandler messageHandler;

    // Navigation
    private boolean paused = false;
    private boolean firstLoad = true;
    private boolean ready = false;
    /**
     * Counts retry messages (codes 3, 5 and 8) in MessageHandler; refreshing stops once it reaches
     * 9, and it is reset to 0 on create, on a refresh button press and after an edit.
     */
    private int pollCount = 0;

    private boolean firstResume = true;

    // Ads and features
    private boolean adsEnabled = AppConstants.showAds;
    private boolean featureEnabled = AppConstants.showFeatures;
    private boolean updating = false;

    // Rating
    private int rateState;

    // Toasts
    private long lastClickTime = 0;
    private Toast clickToast = null;
    /**
     * Kept and reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing another one.
     */
    private Toast lastToast;

    // ── View references ─────────────────────────────────────
    private ListView stockList;
    /**
     * Each element is a Map<String, String> keyed by tvStockNumber, tvStockName, tvStrikePrice,
     * tvChange, tvChangePercent, tvTime and uiChange; uiChange is set to "1" when a refresh
     * begins, "2" when a row receives batch data or "-" fill, and "0" when rows go idle.
     */
    private List stockRows; // the row maps shown in the list
    private int selectedRow = -1;
    private StockListAdapter stockAdapter;
    private boolean started   = true;
    private boolean created   = false;
    /**
     * Holds the pending popup choice while the theme popup is open; OK saves it to pageStore and
     * Cancel restores it from pageStore.
     */
    private int themeMode;
    private int rowOffset = 0;
    private int maxRows = 100;
    private int rowLimit = 134;
    /**
     * The page key ("1", "2" or "3") passed to every pageStore read and write, so it must be
     * changed before the rows are reloaded.
     */
    private String currentPage;
    private int pendingIndex = 0;
    private int pendingCount = 0;

    private boolean pendingSave = false;
    private boolean pendingReload = false;
    private boolean pendingSwitch = false;

    /**
     * True from showProgress until hideProgress; Back, list taps and several menu actions show the
     * busy toast instead of acting while it is set.
     */
    private boolean loading = false;
    /**
     * Set by onDestroy and before opening the exchange-rate or indices screens, cleared in
     * onResume; while it is true, retry messages hide the progress bar instead of starting another
     * refresh.
     */
    private boolean stopping = false;

    // Buttons
    private Button refreshButton;
    private Button portfoliosButton;
    private Button menuButton;
    private Button pageButton1;
    private Button pageButton2;
    private Button pageButton3;
    private Button editButton;

    /**
     * Its first global layout is what lets onLayoutReady start the banner.
     */
    private LinearLayout adContainer;
    /**
     * Makes initMobileAds run once, whether onConsentUpdated or initConsentManager reaches it
     * first.
     */
    private final AtomicBoolean adRequested = new AtomicBoolean(false);
    /**
     * Records the first layout pass; loadAd runs from whichever of initMobileAds or onLayoutReady
     * happens second, and loadAd itself ignores repeat calls once adLoader exists.
     */
    private AtomicBoolean layoutReady = new AtomicBoolean(false);
    private ConsentManager consentManager;
    /**
     * Underscore-joined per-row values built by applyQuoteData and also loaded from the store by
     * buildStockList and reloadStockRows; for example, two rows with percents 1.2 and "-" give
     * "1.2_-_".
     */
    private String percentSummary = "";
    private String timeSummary = "";

    private final String logTag = "StockMainActivity";

    /**
     * Registered at the end of onCreate; while quotes are loading, Back shows the busy toast and
     * the activity stays open.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (loading) {
                showBusyToast();
            } else {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.y_main);

        // Set margins programmatically: 6dp = AppConfig.defaultMargin
        float scale = getResources().getDisplayMetrics().density;
        // Converts 6dp to pixels with rounding to nearest: density 2.0 gives 6 * 2.0 + 0.5 = 12.5,
        // cast to 12; density 1.5 gives 9.5, cast to 9.
        AppConfig.defaultMargin = (int) (6 * scale + 0.5f);

        ActionBarHelper.setup(this, R.id.bottomLinear);

        // Initialize UMP + Mobile Ads when consent allows
        initConsentManager();

        created = false;
        started = true;
        paused  = false;


        // The handler must exist before refreshQuotes below, since every fetch thread is handed
        // this instance to post its results.
        messageHandler = new MessageHandler();

        refreshButton    = findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(this);
        portfoliosButton = findViewById(R.id.portfoliosButton);
        portfoliosButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);

        pageButton1 = findViewById(R.id.pageButton1);
        pageButton1.setOnClickListener(this);
        pageButton2 = findViewById(R.id.pageButton2);
        pageButton2.setOnClickListener(this);
        pageButton3 = findViewById(R.id.pageButton3);
        pageButton3.setOnClickListener(this);
        editButton  = findViewById(R.id.editButton);
        editButton.setOnClickListener(this);

        // Both stores are created before the theme, page and rate state are read and before the
        // list is built, all of which query them.
        pageStore = new StockPrefs(this);
        preferences = new SettingsStore(this);

        // currentPage must be set before buildStockList, which reads that page's records, and
        // themeMode before the adapter is created with it.
        themeMode     = pageStore.getTheme();
        currentPage     = pageStore.getPage();

        rateState   = preferences.getRateState();
        // applyTheme sets the divider and selector on stockList, so the lookup has to come first.
        stockList = findViewById(R.id.stockList);

        // Colors the bottom bar, the header and the list divider for the stored theme before any
        // rows are shown.
        applyTheme(themeMode);

        // Builds rowData, stockTypes and stockRows before refreshQuotes, which reads rowData to
        // make the symbol list and walks stockRows in beginRefresh.
        buildStockList();
        setupItemClicks();

        firstLoad   = false;
        firstResume = true;

        // A shared static flag; with it false, openHangSengFutures takes the external-browser
        // branch instead of the in-app browser.
        AppConstants.showNews = false;

        pollCount = 0;
        // Starts a quote refresh at once; an empty page instead just reloads the rows and marks
        // them idle.
        refreshQuotes();
        // ── Back gesture / system Back button ──────────────────────────
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDestroy() {
        // Ad teardown runs first, then stopping is set so any retry message still queued only
        // hides the progress bar; the list is saved last so its quotes survive.
        if (adsEnabled && adLoader != null) {
            adLoader.destroy();
        }
        stopping = true;
        super.onDestroy();
        hideProgress();
        paused = true;
        saveStockList();

    }

    @Override
    public void onPause() {
        // Pauses the banner along with the activity; onResume resumes it.
        if (adsEnabled && adLoader != null) {
            adLoader.pause();
        }
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        stopping = false;
        super.onResume();
        if (adsEnabled && adLoader != null) {
            adLoader.resume();
        }
        // While a refresh is running, paused stays true and firstResume is not cleared.
        if (refreshing) {
            return;
        }
        paused = false;
        firstResume = false;
    }


    // Theme tracking
    public RadioGroup.OnCheckedChangeListener themeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        // Only records the choice in themeMode; nothing is stored or applied until OK is pressed,
        // and an id other than the two theme buttons leaves themeMode unchanged.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.forecastTheme) {
                themeMode = AppConstants.chartModeCandle;
            } else if (checkedId == R.id.yahooTheme) {
                themeMode = AppConstants.chartModeLine;
            }
        }
    };

    // Handlers & threads
    public class MessageHandler extends Handler {
        /**
         * Bound to the main looper, so handleMessage runs on the UI thread and can touch views,
         * stockRows and the flags without locking.
         */
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both codes end a refresh in the same way: progress hidden, rows and buttons made
                // idle, and the network-error text shown in the reused toast.
                case 101:
                case 103:
                    firstLoad = false;
                    hideProgress();
                    markRowsIdle();
                    showToast(loadString(R.string.y_networkBroken));
                    break;

                // A reply is applied only when its QueryType equals AppConstants.detailCol6, the
                // type startQuoteRequest passes to QuoteFetcher; it is treated as the final batch
                // with fillMissing on, so any row absent from it shows "-".
                case 1: {
                    Bundle data = msg.getData();
                    if (data.getInt("QueryType") == AppConstants.detailCol6) {
                        applyQuoteData(data, true, true);
                    }
                    break;
                }

                // The bundle carries a list of ids (CidSize and keys "0", "1", ...) that
                // requestCidQuotes turns into the next request.
                case 100:
                    requestCidQuotes(msg.getData());
                    break;

                // A batch marked ending finishes the refresh without filling missing rows;
                // otherwise its rows are applied, the UI stays locked and requestRemainingQuotes
                // fetches rows from AppConstants.maxLabelWidth onward.
                case 102:
                    if (msg.getData().getBoolean("ending")) {
                        applyQuoteData(msg.getData(), true, false);
                    } else {
                        applyQuoteData(msg.getData(), false, false);
                        requestRemainingQuotes();
                    }
                    break;

                // Retry codes: pollCount goes up after every one, so with a reset count the values
                // 0 through 8 each start another refreshQuotes, giving up to nine retries, and the
                // tenth such message (count 9) makes the rows idle instead.
                case 3:
                case 5:
                case 8:
                    if (stopping || pollCount >= 9) {
                        hideProgress();
                        markRowsIdle();
                    } else {
                        refreshQuotes();
                    }
                    pollCount++;
                    break;

            }

        }
    }

    /**
     * Callback from requestConsentInfo; initMobileAds is guarded by adRequested, so a second call
     * after the direct check in initConsentManager does nothing.
     */
    private void onConsentUpdated(ConsentResult info) {
        if (consentManager.canRequestAds()) {
            initMobileAds();
        }
    }

    /**
     * The global layout listener is not removed and fires on every layout pass; getAndSet lets
     * only the first one try to load the banner.
     */
    private void onLayoutReady() {
        if (!layoutReady.getAndSet(true)) {
            if (consentManager.canRequestAds()) {
                loadAd();
            }
        }
    }

    // Nothing to do once Mobile Ads initialization completes.
    private static void onMobileAdsInit(AdInitStatus s) {
    }

    // Edit result launcher - reloads the list and refreshes quotes when the
    // editor returns RESULT_OK.
    ActivityResultLauncher<Intent> editLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onEditResult(result));

    /**
     * Any result other than RESULT_OK leaves the page untouched. Blanking the two summaries makes
     * reloadStockRows treat them as invalid and show "-" for percent and time until the new
     * refresh fills them.
     */
    private void onEditResult(
            ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Invalidate cached change percent and time so the refresh overwrites them.
            if (pageStore != null) {
                pageStore.saveStockChangePercent(currentPage, "");
                pageStore.saveStockDateTime(currentPage, "");
            }

            // Refresh in-memory list from updated prefs.
            reloadStockRows();

            // Reset retry counter and start a fresh refresh of the current page.
            pollCount = 0;
            refreshQuotes();
        }
    }


    private void showConsentError(ConsentResult err) {
        if (err != null) {
            Toast.makeText(this, err.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null until loadAd creates it; every lifecycle call checks for null, so pause, resume and
     * destroy are skipped when no banner was loaded.
     */
    private AdBannerManager adLoader;

    /**
     * Returns early when ads are off or a loader already exists, so repeat calls from
     * initMobileAds and onLayoutReady create only one banner.
     */
    private void loadAd() {
        if (!adsEnabled) return;
        if (adLoader != null) return;
        adLoader = new AdBannerManager(this);
        adLoader.load();
    }


    /**
     * The position must be below rowCount, which the item listener checks; the current page is
     * passed along with symbol, name and exchange type.
     */
    private void openStockDetail(int position) {
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", rowData[position][AppConstants.quoteSideBid]);
        bundle.putString("stockName", rowData[position][AppConstants.quoteSideAsk]);
        bundle.putString("stockType", stockTypes[position]);
        bundle.putString("page", currentPage);
        it.putExtras(bundle);
        it.setClass(YStockMainActivity.this, YSingleStockActivity.class);
        startActivity(it);
    }

    /**
     * Locks the buttons and sets uiChange "1" on every row; the loop is bounded by both maxDigits
     * and the list size, so an empty list just disables the buttons.
     */
    private void beginRefresh() {
        refreshing = true;
        disableButtons();
        for (int i = 0; i < AppConstants.maxDigits; i++) {
            if (i >= stockRows.size()) break;
            Map<String, String> row = (Map<String, String>) stockRows.get(i);
            row.put("uiChange", "1");
        }
        if (stockAdapter != null) {
            stockAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Launched through editLauncher so that onEditResult reloads the page when the editor returns
     * RESULT_OK; the editor gets only the page key.
     */
    private void openEditor() {
        Intent it = new Intent();
        Bundle data = new Bundle();
        data.putString("page", currentPage);
        it.putExtras(data);
        it.setClass(this, YStockEditActivity.class);
        editLauncher.launch(it);
    }

    // Serializes the in-memory stock list back to the page store.
    //
    // Format written: type;symbol;name;price;change, each record followed by @@.
    private void saveStockList() {
        // A null or empty list returns before writing, so the stored records and summaries of the
        // page are left as they were.
        if (stockRows == null || pageStore == null) return;

        int size = stockRows.size();
        if (size == 0) return;

        String symbols  = "";
        char   sep1 = ';';   // ;

        for (int i = 0; i < size; i++) {
            Map row = (Map) stockRows.get(i);

            String symbol = (String) row.get("tvStockNumber");
            String name = (String) row.get("tvStockName");
            String strikePrice = (String) row.get("tvStrikePrice");
            String change = (String) row.get("tvChange");
            String type = stockTypes[i];

            // Skip deleted/empty slots
            if (symbol.equals("")) continue;

            // Empty price and change are written as "-" so every record keeps five non-empty
            // fields; String.split(";") drops trailing empty strings, and the loaders read
            // fields[3] and fields[4] directly.
            if (strikePrice.equals("")) {
                strikePrice = "-";
            }

            if (change.equals("")) {
                change = "-";
            }


            // Build record: type;symbol;name;quote;change
            symbols += type   + sep1
                    + symbol + sep1
                    + name + sep1
                    + strikePrice  + sep1
                    + change
                    + "@@";
        }

        // Example output for two rows: "X;ABC;Abc Ltd;10.5;-0.2@@Y;DEF;Def Co;-;-@@", stored under
        // the current page together with the two underscore-joined summaries.
        if (pageStore != null) {
            pageStore.saveStock(currentPage, symbols);
            pageStore.saveStockChangePercent(currentPage, percentSummary);
            // timeSummary holds the row times built in applyQuoteData, so it goes under
            // the date-time key. buildStockList reads it back from the same key.
            pageStore.saveStockDateTime(currentPage, timeSummary);
        }
    }

    /**
     * Opens the portfolios screen with no extras.
     */
    private void openPortfolios() {
        Intent it = new Intent();
        it.setClass(this, YStockPortfoliosActivity.class);
        startActivity(it);
    }

    // Applies a batch of quote data from the background-thread Bundle to
    // each row of the in-memory list.
    //
    // Parameters:
    //   batch       — Bundle holding "StockSize" and the indexed quote fields
    //   finalBatch  — true for the final batch: saves the list and restores the UI
    //   fillMissing — true to show "-" for rows missing from the batch
    private void applyQuoteData(Bundle batch, boolean finalBatch, boolean fillMissing) {
        // Any exception inside, such as a missing key whose null value is compared, ends the row
        // loop early; rows after that keep their old values, and the finalBatch block below still
        // runs.
        try {
            int keyCol = AppConstants.quoteSideBid;
            int i;
            int rowTotal = 0;
            int entryIndex = 0;

            // Every row of the list is revisited on each batch, so rows handled by an earlier
            // batch are rewritten from what they currently show.
            rowTotal = stockRows.size();
            String time = "";
            String percent      = "";


            // percentSummary collects the per-row change percents and timeSummary the
            // per-row times. saveStockList writes them under the percent and date-time keys
            // respectively.
            percentSummary = "";
            // Both summaries start empty and gain one entry per row, which keeps their length
            // equal to the row count that the loaders check against.
            timeSummary = "";

            // Apply data to rows
            for (i=0; i<rowTotal; i++) {
                // entryIndex is the row's entry in the batch, and all of that entry's fields are stored
                // under keys prefixed "entryIndex_". For example, entry 3's price is under "3_" +
                // priceKey.
                entryIndex = findStockIndex(batch, rowData[i][0], stockTypes[i]);
                Map<String, String> row = (Map<String, String>) stockRows.get(i);

                row.put("tvStockNumber", rowData[i][0]);
                row.put("tvStockName", rowData[i][1]);

                // A row absent from the batch is set to "-" only when fillMissing is true. Otherwise
                // the row keeps what it showed before.
                if (entryIndex == 100) {
                    if (fillMissing) {
                        row.put("tvTime", "-");
                        row.put("uiChange", "2");
                        row.put("tvChangePercent", "-");
                        row.put("tvStrikePrice", "-");
                        row.put("tvChange", "-");
                        percent = "-";
                    }
                    time = row.get("tvTime");
                    percent = row.get("tvChangePercent");
                } else {
                    // Each entry's fields live under "<entryIndex>_<label>", e.g. entry 2's price
                    // is under "2_" + priceKey.
                    String prefix = entryIndex + "_";
                    row.put("uiChange", "2");

                    // The five labels come from column keyCol of
                    // AppConstants.quoteListFieldLabels; findStockIndex matches symbols using the
                    // same column under AppConstants.sortNone.
                    String timeKey = AppConstants.quoteListFieldLabels[AppConstants.sortByChange][keyCol];
                    String priceKey = AppConstants.quoteListFieldLabels[AppConstants.sortDescending][keyCol];
                    String volumeKey = AppConstants.quoteListFieldLabels[AppConstants.sortByVolume][keyCol];
                    String percentKey = AppConstants.quoteListFieldLabels[AppConstants.sortByPrice][keyCol];
                    String changeKey       = AppConstants.quoteListFieldLabels[AppConstants.sortByChangePercent][keyCol];

                    // Each field follows the same rule: an empty string in the batch is shown as
                    // "-", anything else is shown as it came.
                    if (batch.getString(prefix + timeKey).equals("")) {
                        row.put("tvTime", "-");
                        time = "-";
                    } else {
                        time = batch.getString(prefix + timeKey);
                        row.put("tvTime", time);
                    }


                    if (batch.getString(prefix + priceKey).equals("")) {
                        row.put("tvStrikePrice", "-");
                    } else {
                        row.put("tvStrikePrice", batch.getString(prefix + priceKey));
                    }

                    batch.getString(prefix + volumeKey);

                    if (batch.getString(prefix + percentKey).equals("")) {
                        row.put("tvChangePercent", "-");
                        percent = "-";
                    } else {
                        percent = batch.getString(prefix + percentKey);
                        row.put("tvChangePercent", percent);
                    }

                    if (batch.getString(prefix + changeKey).equals("")) {
                        row.put("tvChange", "-");
                    } else {
                        row.put("tvChange", batch.getString(prefix + changeKey));
                    }

                }

                // With row times "10:00" and "-", the time summary becomes "10:00_-_"; split("_")
                // later drops the trailing empty piece, giving two entries for two rows.
                timeSummary += time + "_";
                percentSummary += percent + "_";
            }

            if (stockAdapter != null) {
                stockAdapter.notifyDataSetChanged();
            }
            // Only the final batch writes to the store, so a refresh that stops midway does not
            // overwrite the saved page.
            if (finalBatch) {
                saveStockList();
            }
        } catch (Exception e) {

        }

        // ── Only the final batch restores the UI ───
        if (finalBatch) {
            // markRowsIdle re-enables the buttons before promptRateOrReminder, which may start the
            // reminder or rate screen after every completed refresh.
            markRowsIdle();

            hideProgress();

            firstLoad = false;
            promptRateOrReminder();
        }
    }





    /**
     * Two URLs are built from AppConstants prefixes and the same symbol list; with an empty list
     * no thread starts and the progress bar is not shown.
     */
    private void startQuoteRequest(String symbolList, int stockCount) {
        if (symbolList.length() > 0) {
            String leftUrl = AppConstants.yahooQuoteUrlV7Basic + symbolList;
            String rightUrl = AppConstants.yahooQuoteUrlV6Basic + symbolList;
            showProgress(loadString(R.string.y_loading), loadString(R.string.y_pleaseWait));

            // The handler and AppConstants.detailCol6 are passed so that the reply returns as
            // message code 1, which is applied only for that query type.
            new QuoteFetcher(messageHandler, leftUrl, AppConstants.sideBuy, AppConstants.detailCol6, rightUrl).start();
        }
    }

    // Builds the initial list of row maps from the page store and attaches
    // the adapter. Creates one row per stored record.

    private void buildStockList() {
        // Read all stock records from this page's store
        int totalStock = pageStore.countStockEntries(currentPage);
        stockRows = new ArrayList();
        int row = 0;
        int i;
        String[] fields;
        Map<String, String> resultMap;

        // Initialize rowData and stockTypes arrays
        for (i=0; i<AppConstants.maxDigits; i++) {
            rowData[i][0] = "";
            rowData[i][1] = "";
            stockTypes[i] = "";
        }

        if (totalStock > 0) {
            String records = pageStore.getStockList(currentPage);
            // Records are split on "@@", and the trailing separator leaves no empty last element
            // because split drops trailing empty strings.
            String[] stockArray = records.split("@@");
            int size = stockArray.length;

            String times    = pageStore.getStockDateTime(currentPage);
            String[] timeArray = times.split("_");

            String percent = pageStore.getStockChangePercent(currentPage);
            String[] perArray = percent.split("_");

            boolean summariesValid = true;

            // The summaries are used only when each has exactly one entry per record; the explicit
            // "" test matters because "".split("_") yields one element and would pass the length
            // check for a one-record page.
            if (size != perArray.length || "".equals(percent)) summariesValid = false;
            if (size != timeArray.length || "".equals(times)) summariesValid = false;

            // The loaded summaries become the current ones, so a save before any refresh writes
            // them back unchanged.
            percentSummary = percent;
            timeSummary = times;

            for (i=0; i<size; i++) {
                // Records past maxDigits are dropped, matching the capacity of rowData and
                // stockTypes.
                if (row >= AppConstants.maxDigits) break;
                // Record fields: type;symbol;name;price;change
                fields = stockArray[i].split(";");
                String stockType = fields[0];
                String stockNumber = fields[1];
                String stockName = fields[2];
                String strikePrice       = fields[3];
                String change      = fields[4];

                // Skip the INDEXASX:XTO entry in default display mode
                if (AppConstants.useDefaultDisplayMode && stockType.equals("INDEXASX") && stockNumber.equals("XTO")) {
                    continue;
                }

                if (strikePrice.equals("")) {
                    strikePrice = "-";
                }

                if (change.equals("")) {
                    change = "-";
                }

                // row advances only for kept records, so rowData, stockTypes and stockRows stay
                // aligned with each other even when a record is skipped.
                rowData[row][0] = stockNumber;
                rowData[row][1] = stockName;
                stockTypes[row] = stockType;

                resultMap = new HashMap<>();
                resultMap.put(
                        "tvStockNumber",
                        stockNumber
                );
                resultMap.put(
                        "tvStockName",
                        stockName
                );
                resultMap.put(
                        "tvStrikePrice",
                        strikePrice
                );
                resultMap.put(
                        "tvChange",
                        change
                );
                // New rows start idle; beginRefresh sets "1" when the refresh at the end of
                // onCreate begins.
                resultMap.put("uiChange", "0");

                if (summariesValid) {
                    resultMap.put(
                            "tvChangePercent",
                            perArray[i]
                    );
                    resultMap.put(
                            "tvTime",
                            timeArray[i]
                    );
                } else {
                    resultMap.put(
                            "tvChangePercent",
                            "-"
                    );
                    resultMap.put(
                            "tvTime",
                            "-"
                    );
                }

                stockRows.add(resultMap);

                row++;
            }
        }

        // rowCount equals stockRows.size() here and limits which list positions respond to taps.
        rowCount = row;
        // Create the adapter and attach it to the ListView
        stockAdapter = new StockListAdapter(
                this,
                stockRows,       // data list
                R.layout.y_list_row,   // one row layout
                // Map keys (data sources)
                new String[]{
                        "tvStockNumber",
                        "tvStockName",
                        "tvStrikePrice",
                        "tvChange",
                        "tvChangePercent"
                },
                // View IDs (where to put them)
                new int[]{
                        R.id.tvStockNumber,
                        R.id.tvStockName,
                        R.id.tvStrikePrice,
                        R.id.tvChange,
                        R.id.tvChangePercent,
                        R.id.tvTime
                },
                themeMode
        );

        stockList.setAdapter(stockAdapter);
    }

    // Sets up the click handler on the ListView.
    private void setupItemClicks() {
        // ── Single tap → open stock detail ──────────────────
        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int index, long id) {
                // Taps during loading show the busy toast, taps during a refresh are dropped
                // silently, and taps on positions at or past rowCount are ignored.
                if (loading) {
                    showBusyToast();
                    return;
                }
                if (refreshing) return;
                if (index >= rowCount) return;  // ignore pad rows

                // Saves first so the stored page holds the quotes now on screen before the detail
                // screen opens.
                saveStockList();
                openStockDetail(index);
            }
        });
    }

    private void updatePageButtons() {
        // The current page's button shows its "on" image and is disabled, the other two show "off"
        // and stay enabled; a page value other than "1", "2" or "3" leaves all three enabled.
        if (currentPage.equals("1")) {
            pageButton1.setBackgroundResource(R.drawable.n101_user1_on);
            pageButton1.setEnabled(false);
        } else {
            pageButton1.setBackgroundResource(R.drawable.n101_user1_off);
            pageButton1.setEnabled(true);
        }
        if (currentPage.equals("2")) {
            pageButton2.setBackgroundResource(R.drawable.n101_user2_on);
            pageButton2.setEnabled(false);
        } else {
            pageButton2.setBackgroundResource(R.drawable.n101_user2_off);
            pageButton2.setEnabled(true);
        }
        if (currentPage.equals("3")) {
            pageButton3.setBackgroundResource(R.drawable.n101_user3_on);
            pageButton3.setEnabled(false);
        } else {
            pageButton3.setBackgroundResource(R.drawable.n101_user3_off);
            pageButton3.setEnabled(true);
        }
    }

    // Tells the user to wait while quotes are loading.
    private void showBusyToast() {
        Toast.makeText(
                this,
                R.string.y_pleaseWait,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * The toast is created once with the first text and then only re-texted, so rapid calls update
     * a single toast.
     */
    private void showToast(String text) {
        if (lastToast == null) {
            lastToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        lastToast.setText(text);
        lastToast.show();
    }

    private void showMenu(View v) {
        PopupMenu menu = new PopupMenu(this, v);
        menu.getMenuInflater().inflate(R.menu.menu_main, menu.getMenu());
        // 只有 UMP 判定为需要 privacy options 时才显示该菜单项
        MenuItem privacyItem = menu.getMenu().findItem(R.id.action_privacy_options);
        privacyItem.setVisible(consentManager.isPrivacyOptionsRequired());
        // Exchange rate and indices set stopping before leaving, so any retry message arriving in
        // the meantime ends the refresh instead of polling again; onResume clears the flag. The
        // listener returns true for every item.
        menu.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_theme) {
                showThemePopup();
            } else if (itemId == R.id.action_news) {
                openNews();
            } else if (itemId == R.id.action_exchangeRate) {
                if (loading) {
                    showBusyToast();
                } else {
                    stopping = true;
                    openExchangeRate();
                }
            } else if (itemId == R.id.action_stockIndices) {
                if (loading) {
                    showBusyToast();
                } else {
                    stopping = true;
                    openIndices();
                }
            } else if (itemId == R.id.action_website) {
                openWebSite();
            } else if (itemId == R.id.action_hsiFutures) {
                openHangSengFutures();
            } else if (itemId == R.id.action_blog) {
                openBlog();
            } else if (itemId == R.id.action_legacy) {
                if (loading) {
                    showBusyToast();
                } else {
                    switchToLegacyMain();
                }
            } else if (itemId == R.id.action_privacy_options) {
                showPrivacyOptions();
            }
            return true;
        });
        menu.show();
    }

    /**
     * Errors from the privacy form come back through showConsentError, which shows their message.
     */
    private void showPrivacyOptions() {
        consentManager.showPrivacyForm(
                YStockMainActivity.this,
                err -> showConsentError(err)
        );
    }

    /**
     * Called after each final batch: below 111 opens the reminder, which stores 111, so later
     * calls go to openRateActivity, which opens only when the store says a rating is due.
     */
    private void promptRateOrReminder() {

        if (rateState < 111) {
            openRemindingActivity();
        } else {
            openRateActivity();
        }

    }

    // ===== Theme popup =====
    private void showThemePopup() {
        // Only one popup can be open; a second menu tap while it shows does nothing.
        if (settingsPopup != null && settingsPopup.isShowing()) {
            return;
        }
        // The stored theme, not themeMode, picks the popup layout and the preselected button.
        int prevTheme = pageStore.getTheme();
        // Line theme and candle theme use different popup layouts
        LayoutInflater inflater = getLayoutInflater();
        View popupView;
        if (prevTheme == AppConstants.chartModeLine) {
            popupView = inflater.inflate(R.layout.y_line, null);
        } else {
            popupView = inflater.inflate(R.layout.y_candle, null);
        }

        Button okButton     = popupView.findViewById(R.id.okButton);
        Button cancelButton = popupView.findViewById(R.id.cancelButton);


        RadioGroup radioGroup = popupView.findViewById(R.id.radioGroup);
        RadioButton rbYahooLine   = popupView.findViewById(R.id.yahooTheme);
        RadioButton rbForecastCandle  = popupView.findViewById(R.id.forecastTheme);

        // The listener is attached before setChecked, so preselecting a button also resets
        // themeMode to the stored theme, discarding any choice left from an earlier popup.
        radioGroup.setOnCheckedChangeListener(themeChangeListener);
        if (prevTheme == AppConstants.chartModeLine) {
            rbYahooLine.setChecked(true);
        } else {
            rbForecastCandle.setChecked(true);
        }

        // OK button
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved or redrawn when the chosen theme equals the stored one;
                // otherwise the store, the screen colors and the adapter's mode are all updated.
                if (themeMode != pageStore.getTheme()) {
                    pageStore.saveTheme(themeMode);
                    applyTheme(themeMode);
                    if (stockAdapter != null) {
                        stockAdapter.setMode(themeMode);
                        stockAdapter.notifyDataSetChanged();
                    }
                }
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        });

        // Cancel button
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the stored value back into themeMode so the choice made in the popup is
                // discarded.
                themeMode = pageStore.getTheme();
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        });

        // On API level N exactly the popup fills the screen; on every other level it wraps its
        // content.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            settingsPopup    = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, false);
        } else {
            settingsPopup    = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, false);
        }

        // The focus and outside-touch settings are made after the popup is shown, and update()
        // applies them to the window already on screen.
        settingsPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        settingsPopup.setFocusable(true);
        settingsPopup.setOutsideTouchable(false);
        settingsPopup.update();
    }

    /**
     * Only the indeterminate progress bar is shown; setting loading is what blocks Back, taps and
     * menu actions.
     */
    private void showProgress(String title, String message) {
        loading = true;
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    /**
     * Stores mode 1 before starting the other main screen, and finish removes this one from the
     * back stack.
     */
    private void switchToLegacyMain() {
        preferences.setMode(1);
        startActivity(new Intent(this, StockMainActivity.class));
        finish();
    }

    private void openExchangeRate() {
        Intent it = new Intent();
        it.setClass(this, YExchangeRateActivity.class);
        startActivity(it);
    }

    private void openBlog() {
        Intent it = new Intent();
        it.setClass(this, YBlogActivity.class);
        startActivity(it);
    }

    /**
     * Opens the news list with the "world" symbol and type and from set to 1.
     */
    private void openNews() {
        // Open the news activity for world news
        Intent it = new Intent();
        Bundle data = new Bundle();
        data.putString("stockNumber", "world" );
        data.putString("stockName", getString(R.string.y_world));
        data.putString("stockType", "world");
        data.putInt("from", 1);
        it.putExtras(data);
        it.setClass(this, YStockNewsActivity.class);
        startActivity(it);
    }

    /**
     * Uses the in-app browser only when AppConstants.showNews is true; onCreate sets it false.
     */
    private void openHangSengFutures() {
        if (AppConstants.showNews) {
            Intent it = new Intent();
            Bundle data = new Bundle();
            data.putString("url", "https://www.hkex.com.hk/Products/Listed-Derivatives/Equity-Index/Hang-Seng-Index-(HSI)/Hang-Seng-Index-Futures?sc_lang=zh-HK#&product=HSI");
            data.putString("company", "香港交易所");
            data.putBoolean("enableAdmob", false);
            data.putBoolean("isJavaScript", true);
            data.putBoolean("buttonLayoutVisibility", false);
            it.putExtras(data);
            it.setClass(this, YNewsBrowserActivity.class);
            startActivity(it);
        } else {
            try {
                // Open the page in the default browser
                Intent intent = new Intent();
                // The selector intent with a bare http scheme makes the system resolve the request
                // only among browsers, while the outer intent carries the real page address.
                intent.setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));
                Intent selectorIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("https://www.hkex.com.hk/Products/Listed-Derivatives/Equity-Index/Hang-Seng-Index-(HSI)/Hang-Seng-Index-Futures?sc_lang=zh-HK#&product=HSI"));
                selectorIntent.setSelector(intent);
                // Any exception, such as no browser being installed, is caught and nothing is
                // shown.
                startActivity(selectorIntent);
            } catch(Exception anfe) {

            }
        }
    }

    private void openIndices() {
        Intent it = new Intent();
        it.setClass(this, YStockIndicesMainActivity.class);
        startActivity(it);
    }

    private void openWebSite() {
        Intent it = new Intent();
        it.setClass(this, YStockWebSiteActivity.class);
        startActivity(it);
    }

    // handles pageButton1 pageButton2 pageButton3
    private void switchPage(String page) {
        // The count is read for the new page, and the page is stored before currentPage changes,
        // so reloadStockRows reads the new page's records.
        int count = pageStore.countStockEntries(page);
        pageStore.setPage(page);
        currentPage = page;
        // (Re)build  list from the newly selected page
        reloadStockRows();
        // A page with no stocks gets only its button state; a non-empty page starts a refresh
        // whose final markRowsIdle updates the page buttons.
        if (count <= 0) {
            // Empty page: only update the page buttons
            updatePageButtons();
        } else {
            refreshQuotes();
        }
    }

    /**
     * Clears the refresh state, unlocks the buttons, and sets every row's uiChange to "0".
     */
    private void markRowsIdle() {
        refreshing = false;
        pendingIndex = 0;
        enableButtons();
        // enableButtons resets all three page buttons to enabled and "off". updatePageButtons must run
        // after it to mark and disable the current page again.
        updatePageButtons();
        for (int i = 0; i < AppConstants.maxDigits; i++) {
            if (i >= stockRows.size()) break;
            Map<String, String> row = (Map<String, String>) stockRows.get(i);
            row.put("uiChange", "0");
        }
        if (stockAdapter != null) {
            stockAdapter.notifyDataSetChanged();
        }
    }

    // Requests the remaining stocks beyond the first batch in the background.
    private void requestRemainingQuotes() {
        // Count remaining stocks
        int totalStock = pageStore.countStockEntries(currentPage);
        // Counts records past AppConstants.maxLabelWidth; if there are none, this batch was the
        // last and the UI is unlocked at once.
        int remaining = totalStock - AppConstants.maxLabelWidth;

        if (remaining <= 0) {
            hideProgress();
            markRowsIdle();
            return;
        }

        String symbolList = "";
        String stockNumber;
        String stockType;
        String symbol;
        int i;
        int index;

        // Walks rows from maxLabelWidth up to the stock count, stopping at maxDigits; for example,
        // with maxLabelWidth + 3 stocks, three symbols are added.
        for (i = AppConstants.maxLabelWidth; i < totalStock; i++) {
            if(i >= AppConstants.maxDigits) {
                break;
            }
            stockNumber = rowData[i][0];
            stockType = stockTypes[i];
            // Symbols are cut at "/WS" or "~" when either appears after the first character, then
            // "^" becomes "-" and "/" becomes "."; e.g. "AB/C~1" becomes "AB.C".
            index = stockNumber.indexOf("/WS");
            if(index > 0) {
                stockNumber = stockNumber.substring(0, index);
            }
            index = stockNumber.indexOf("~");
            if(index > 0) {
                stockNumber = stockNumber.substring(0, index);
            }

            symbol = stockNumber.replace("^", "-");
            symbol = symbol.replace("/", ".");

            // Entries are written as "TYPE:SYMBOL" and separated by commas, with none after the
            // entry whose index is totalStock - 1.
            symbolList += stockType + ":" + symbol;
            if (i < totalStock - 1) {
                symbolList += ",";
            }
        }

        // The request URL is a string-resource prefix, the list and "&output=json";
        // QuoteBatchThread gets the remaining count and ending set to true.
        String searchCid = loadString(R.string.y_getCidUrl1) + symbolList + "&output=json";
        // Final batch
        boolean ending = true;

        new QuoteBatchThread(messageHandler, searchCid, totalStock-AppConstants.maxLabelWidth, ending).start();

    }

    private void refreshQuotes() {
        // Count stocks on the current page
        int totalStock = pageStore.countStockEntries(currentPage);

        // An empty page skips the network entirely: the rows are cleared from the store and the
        // buttons are unlocked.
        if (totalStock <= 0) {
            reloadStockRows();
            markRowsIdle();
            return;
        }

        pendingIndex = 0;
        beginRefresh();

        String symbolList = "";
        String stockType = "";
        String stockNumber = "";
        int i;
        int index;

        for (i = 0; i < totalStock; i++) {
            // With allowLegacyMode, only the first maxLabelWidth rows are requested here, and the
            // rest follow through requestRemainingQuotes after message 102.
            if(AppConstants.allowLegacyMode && i >= AppConstants.maxLabelWidth) {
                break;
            }
            if(i >= AppConstants.maxDigits) {
                break;
            }
            stockNumber     = rowData[i][0];
            stockType       = stockTypes[i];
            // The "/WS" and "~" cuts apply only when the marker appears after the first character,
            // the same rule findStockIndex uses, so replies can be matched back to rows.
            index = stockNumber.indexOf("/WS");
            if(index > 0) {
                stockNumber = stockNumber.substring(0, index);
            }
            index = stockNumber.indexOf("~");
            if(index > 0) {
                stockNumber = stockNumber.substring(0, index);
            }
            String symbol;
            if(AppConstants.useDefaultDisplayMode) {
                // Map the index symbol; a leading '.' becomes '^'
                symbol = ExchangeMap.mapIndexSymbol(stockType, stockNumber);
                // E.g. a mapped ".XYZ" becomes "^XYZ"; the "^" later keeps the exchange suffix
                // off.
                if(symbol.startsWith(".")) {
                    symbol = "^" + symbol.substring(1, symbol.length());
                }
            } else {
                // Replace ^ with - and / with . in the symbol
                symbol = stockNumber.replace("^", "-");
                symbol = symbol.replace("/", ".");
            }

            if(AppConstants.useDefaultDisplayMode) {
                // Index symbols (starting with ^) get no exchange suffix
                String yahooSymbol = symbol.replace(".", "-");
                symbolList += yahooSymbol;
                if(!yahooSymbol.startsWith("^")) {
                    symbolList += ExchangeMap.getYahooSuffix(stockType);
                }
                if (i < totalStock - 1) {
                    symbolList += ",";
                }
            } else {
                // Others pass exchange and number down to URL
                symbolList += stockType + ":" + symbol;

                if (i < totalStock - 1) {
                    symbolList += ",";
                }
            }
        }

        // Only when neither mode flag is set, the fixed INDEXDJX:.DJI entry is put first unless
        // the list already contains it.
        if(!AppConstants.useDefaultDisplayMode && !AppConstants.allowLegacyMode){
            if(symbolList.indexOf("INDEXDJX:.DJI") < 0) {
                symbolList = "INDEXDJX:.DJI," + symbolList;
            }
        }

        startQuoteRequest(symbolList, totalStock);
    }

    // ── UI locking during refresh ───────────────────────────
    private void disableButtons() {
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.n101_up_off);

        editButton.setEnabled(false);
        editButton.setBackgroundResource(R.drawable.n101_edit_off);

        portfoliosButton.setEnabled(false);
        portfoliosButton.setBackgroundResource(R.drawable.n101_info_off);

        pageButton1.setEnabled(false);
        pageButton1.setBackgroundResource(R.drawable.n101_user1_on);
        pageButton2.setEnabled(false);
        pageButton2.setBackgroundResource(R.drawable.n101_user2_on);
        pageButton3.setEnabled(false);
        pageButton3.setBackgroundResource(R.drawable.n101_user3_on);
    }

    /**
     * Clears loading; this is what lets Back, taps and guarded menu actions work again.
     */
    private void hideProgress() {
        loading = false;
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Every page button is set to "off" and enabled; markRowsIdle then runs updatePageButtons to
     * mark and disable the current page again.
     */
    private void enableButtons() {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.n101_up_on);

        editButton.setEnabled(true);
        editButton.setBackgroundResource(R.drawable.n101_edit_on);

        portfoliosButton.setEnabled(true);
        portfoliosButton.setBackgroundResource(R.drawable.n101_info_on);

        pageButton1.setEnabled(true);
        pageButton1.setBackgroundResource(R.drawable.n101_user1_off);
        pageButton2.setEnabled(true);
        pageButton2.setBackgroundResource(R.drawable.n101_user2_off);
        pageButton3.setEnabled(true);
        pageButton3.setBackgroundResource(R.drawable.n101_user3_off);
    }

    // Joins the ids from the batch into a list and issues the quote request.
    private void requestCidQuotes(Bundle batch) {
        // A missing bundle or an empty id list ends the refresh at once instead of starting
        // another thread.
        if(batch == null) {
            markRowsIdle();
            hideProgress();
            return;
        }
        int length = batch.getInt("CidSize");
        if (length <= 0) {
            markRowsIdle();
            hideProgress();
            return;
        }

        String allList = "";
        int i;
        boolean ending;

        // Ids are read from keys "0" to CidSize - 1 and each is followed by a comma; e.g. CidSize
        // 2 with ids "11" and "22" gives "11,22,".
        for (i = 0; i < length; i++) {
            allList += batch.getString(String.valueOf(i)) + ",";
        }

        // The ending flag is passed through so the reply (message 102) knows whether to finish or
        // fetch the remaining rows.
        ending = batch.getBoolean("ending");
        // Use the list to send "quotes" requests to background thread
        String searchPath = loadString(R.string.y_getUrl) + allList;
        new QuoteFetchThread(messageHandler, searchPath, ending).start();
    }

    // Finds the index in the batch whose symbol matches the given stock.
    // Returns 100 if not found

    private int findStockIndex(Bundle batch, String symbol, String stockType) {
        // The batch's StockSize bounds the search, and each entry's symbol sits under "<i>_" plus
        // the sortNone label of column keyCol.
        int total = batch.getInt("StockSize");
        int keyCol = AppConstants.quoteSideBid;

        // Normalize the symbol to the form used in the batch.
        int index;
        // The symbol must be normalized exactly as refreshQuotes did when building the request, or
        // the row never matches and keeps or loses its data as fillMissing decides.
        index = symbol.indexOf("/WS");
        if(index > 0) {
            symbol = symbol.substring(0, index);
        }
        index = symbol.indexOf("~");
        if(index > 0) {
            symbol = symbol.substring(0, index);
        }

        String compSym;
        if(AppConstants.useDefaultDisplayMode) {
            // Default mode: map the index symbol, then convert . to -
            String mappedSymbol = ExchangeMap.mapIndexSymbol(stockType, symbol);
            compSym = (mappedSymbol.startsWith(".") ? "^" + mappedSymbol.substring(1, mappedSymbol.length()) : mappedSymbol).replace(".", "-");
            if(!compSym.startsWith("^")) {
                compSym += ExchangeMap.getYahooSuffix(stockType);
            }
        } else {
            // Legacy mode: convert ^ into - and / into . for comparison.
            compSym = symbol.replace("^", "-");
            compSym = compSym.replace("/", ".");
        }

        String prefix;
        // Linear search returning the first entry whose symbol equals compSym exactly; e.g. a row
        // "AB/C" in legacy mode is compared as "AB.C".
        for (int i = 0; i < total; i++) {
            prefix = i + "_";

            if (batch.getString(prefix + AppConstants.quoteListFieldLabels[AppConstants.sortNone][keyCol]).equals(
                    compSym)) {
                return i;
            }
        }
        return 100;
    }

    // Rebuilds the rows from the page store, reusing existing row maps and
    // dropping rows beyond the loaded count.
    private void reloadStockRows() {
        // Unlike buildStockList, this keeps the same stockRows list and adapter, reusing existing
        // maps, so it needs both to exist already (built in onCreate).
        int totalStock = pageStore.countStockEntries(currentPage);

        Map<String, String> resultMap;

        for (int i = 0; i < AppConstants.maxDigits; i++) {
            rowData[i][0] = "";
            rowData[i][1] = "";
            stockTypes[i] = "";
        }

        int row = 0;

        if (totalStock > 0) {
            String records  = pageStore.getStockList(currentPage);
            String[] stockArray = records.split("@@");
            int size  = stockArray.length;

            String times    = pageStore.getStockDateTime(currentPage);
            String[] timeArray = times.split("_");

            String percent = pageStore.getStockChangePercent(currentPage);
            String[] perArray = percent.split("_");

            boolean summariesValid = true;

            // Same validity rule as buildStockList: one summary entry per record and no empty
            // string, otherwise percent and time show "-".
            if (size != perArray.length || "".equals(percent)) summariesValid = false;
            if (size != timeArray.length || "".equals(times)) summariesValid = false;

            percentSummary = percent;
            timeSummary = times;

            // Record fields: type;symbol;name;price;change
            String[] parts;
            for (int i = 0; i < size; i++) {
                if (row >= AppConstants.maxDigits) break;
                parts = stockArray[i].split(";");
                String stockType = parts[0];
                String stockNumber       = parts[1];
                String stockName       = parts[2];
                String strikePrice       = parts[3];
                String change       = parts[4];

                // Skip the INDEXASX:XTO entry in default display mode
                if (AppConstants.useDefaultDisplayMode && stockType.equals("INDEXASX") && stockNumber.equals("XTO")) {
                    continue;
                }

                rowData[row][0] = stockNumber;
                rowData[row][1] = stockName;
                stockTypes[row] = stockType;

                if (strikePrice.equals("")) {
                    strikePrice = "-";
                }

                if (change.equals("")) {
                    change = "-";
                }

                // Rows beyond the current list size get new maps with uiChange "1"; reused maps
                // keep their uiChange value and get their other six fields overwritten.
                if (row >= stockRows.size()) {
                    resultMap = new HashMap<String, String>();
                    resultMap.put(
                            "tvStockNumber",
                            stockNumber
                    );
                    resultMap.put(
                            "tvStockName",
                            stockName
                    );
                    resultMap.put(
                            "tvStrikePrice",
                            strikePrice
                    );
                    resultMap.put(
                            "tvChange",
                            change
                    );
                    resultMap.put("uiChange", "1");

                    if (summariesValid) {
                        resultMap.put(
                                "tvChangePercent",
                                perArray[i]
                        );
                        resultMap.put(
                                "tvTime",
                                timeArray[i]
                        );
                    } else {
                        resultMap.put(
                                "tvChangePercent",
                                "-"
                        );
                        resultMap.put(
                                "tvTime",
                                "-"
                        );
                    }
                    stockRows.add(resultMap);
                } else {
                    Map<String, String> currentRow = (Map<String, String>) stockRows.get(row);
                    currentRow.put(
                            "tvStockNumber",
                            stockNumber
                    );
                    currentRow.put(
                            "tvStockName",
                            stockName
                    );
                    currentRow.put(
                            "tvStrikePrice",
                            strikePrice
                    );
                    currentRow.put(
                            "tvChange",
                            change
                    );

                    if (summariesValid) {
                        currentRow.put(
                                "tvChangePercent",
                                perArray[i]
                        );
                        currentRow.put(
                                "tvTime",
                                timeArray[i]
                        );
                    } else {
                        currentRow.put(
                                "tvChangePercent",
                                "-"
                        );
                        currentRow.put(
                                "tvTime",
                                "-"
                        );
                    }
                }
                row++;
            }
        }

        // Drop rows beyond the loaded count
        while (row < stockRows.size() && stockRows.get(row) != null) {
            stockRows.remove(row);
        }

        // After this, rowCount equals stockRows.size(), so taps on the dropped positions are
        // ignored.
        rowCount = row;

        // Refresh the UI with updated data
        stockAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for consent info with a callback, checks right away in case ads can already be
     * requested, and waits for the ad container's first layout; the banner is loaded only after
     * both consent and layout are in place.
     */
    private void initConsentManager() {
        adContainer = findViewById(R.id.adContainer);

        consentManager = ConsentManager.getInstance(getApplicationContext());
        consentManager.requestConsentInfo(
                this,
                err -> onConsentUpdated(err));

        if (consentManager.canRequestAds()) initMobileAds();

        adContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> onLayoutReady());
    }

    private void initMobileAds() {
        // Runs at most once; loadAd is called here only if layout already happened, otherwise
        // onLayoutReady loads the banner later.
        if (adRequested.getAndSet(true)) return;

        MobileAds.a(this, s -> onMobileAdsInit(s));

        if (layoutReady.get()) {
            loadAd();
        }
    }

    /**
     * chartModeLine gets the white bottom bar with its header colors and divider; any other mode
     * gets the black variant; both use the dimension theme_stroke for divider height.
     */
    public void applyTheme(int mode) {
        LinearLayout bottomLinear = findViewById(R.id.bottomLinear);
        LinearLayout headerLinear = findViewById(R.id.headerLinear);
        LinearLayout headerContentLinear = findViewById(R.id.headerContentLinear);
        int themeHeight = getResources().getDimensionPixelSize(R.dimen.theme_stroke);

        TextView aboutText = findViewById(R.id.aboutText);

        if (mode == AppConstants.chartModeLine) {
            bottomLinear.setBackgroundColor(Color.WHITE);
            headerLinear.setBackgroundResource(R.color.y_bg_top);
            headerContentLinear.setBackgroundResource(R.color.yahoo_bg_top);

            aboutText.setTextColor(Color.WHITE);
            // Divider color #ffcc00
            stockList.setDivider(new ColorDrawable(Color.parseColor("#FFFFCC00")));
            // Pressed-row selector
            stockList.setSelector(R.drawable.y_row_bg_highlight);
            stockList.setDividerHeight(themeHeight);
        } else {
            // Forecast theme
            bottomLinear.setBackgroundColor(Color.BLACK);
            headerLinear.setBackgroundResource(R.color.y_bg_black);
            aboutText.setTextColor(Color.WHITE);
            headerContentLinear.setBackgroundResource(R.color.yahoo_bg_top_black);

            // Divider color #bdbdbd
            stockList.setDivider(new ColorDrawable(Color.parseColor("#FFBDBDBD")));
            // Pressed-row selector
            stockList.setSelector(R.drawable.y_row_bg_forecast_highlight);
            stockList.setDividerHeight(themeHeight);
        }
    }

    /**
     * Opens the rate screen only when SettingsStore reports a rating is due.
     */
    public void openRateActivity() {
        if (preferences == null) return;
        if (preferences.isRateDue()) {
            Intent it = new Intent();
            it.setClass(this, RateActivity.class);
            startActivity(it);
        }
    }

    public void openRemindingActivity() {
        // 先处理状态逻辑
        rateState = 111;

        // 确保 preferences 已经初始化
        if (preferences != null) {
            preferences.setRateState(rateState);

            // 再启动新的 Activity
            Intent it = new Intent();
            it.setClass(this, RemindingActivity.class);
            startActivity(it);
        }
    }

    @Override
    public void onClick(View src) {
        // Refresh resets the retry count before starting, so each press allows a full set of
        // retries.
        if (src.getId() == R.id.refreshButton) {
            pollCount = 0;
            beginRefresh();
            refreshQuotes();
        } else if (src.getId() == R.id.portfoliosButton) {
            openPortfolios();
        } else if (src.getId() == R.id.editButton) {
            // Edit and the page buttons save the list first, so the editor or the page switch
            // reads a store that holds the quotes currently shown.
            saveStockList();
            openEditor();
        } else if (src.getId() == R.id.pageButton1) {
            saveStockList();
            switchPage("1");
        } else if (src.getId() == R.id.pageButton2) {
            saveStockList();
            switchPage("2");
        } else if (src.getId() == R.id.pageButton3) {
            saveStockList();
            switchPage("3");
        } else if (src.getId() == R.id.menuButton) {
            showMenu(src);
        }
    }

    /**
     * Resolves a string resource from this activity's resources.
     */
    public String loadString(int id) {
        return getString(id);
    }

}
