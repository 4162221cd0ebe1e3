/*
 * Constant settings and a few mutable statics read by the legacy list and the screens it opens.
 * They cover the ad, search-panel and browser switches, the row and margin sizes, the key tables
 * for results and replies, and the symbol types that change how a quote or news path is built.
 * Each table is read through its own index constants: columnKeys[NAME_COLUMN][0] is "n", and
 * fieldKeys[priceField][sourceIndex] is "l".
 */
package util;

/** Settings shared by the legacy list and the screens it opens. */
public class AppConfig {
    public static final boolean SHOW_ADS = true;
    // StockMainActivity sets this; true opens pages in the in-app browser instead of a browser.
    public static boolean USE_WEBVIEW = false;
    // 6dp in pixels, set by the list screens from the display density.
    public static int defaultMargin = 6;
    // Rows a legacy page holds.
    public static final int maxStocks = 20;
    public static final boolean SHOW_SEARCH_PANEL = true;

    // Bundle key names of a legacy search result, "<i>_" + columnKeys[column][0].
    public static final int NUMBER_COLUMN = 0;
    public static final int NAME_COLUMN = 1;
    public static final int TYPE_COLUMN = 2;
    public static final int EXCHANGE_COLUMN = 3;
    /**
     * Each inner array holds a single entry, so only index 0 exists. With row i = 2 and
     * NAME_COLUMN, the bundle key is "2_n".
     */
    public static final String[][] columnKeys = {{"t"}, {"n"}, {"e"}, {"x"}};

    // Types without a quote page; GooSingleActivity requests no quote for them.
    public static final String[] EXCLUDED_TYPES = {"MUTF", "CURRENCY"};
    // Index types whose news path is ExchangeMap.mapIndexSymbol's symbol, not number plus suffix.
    public static final String[] SPECIAL_TYPES = {"INDEXDJX", "INDEXSP", "INDEXNASDAQ", "INDEXTSI",
            "INDEXFTSE", "INDEXASX", "INDEXHANGSENG", "INDEXDB", "INDEXEURO", "KOSDAQ", "INDEXBVMF",
            "INDEXSWX", "INDEXBME", "INDEXBKK", "INDEXNIKKEI", "SGXINDEX"};

    public static final String YAHOO_BASE_URL = "https://hk.finance.yahoo.com/quote/";
    // Result GooSingleActivity sets when left with back.
    public static final int RESULT_BACK = 2;

    // Legacy quotes by id: sources[sourceIndex] + "id|id|...".
    public static final String[] sources = {"https://www.google.com/finance/info?client=ig&q="};
    /**
     * sourceIndex picks both the URL in sources and the column in every fieldKeys row. It must
     * therefore stay below the length of each inner array, which is 1 here.
     */
    public static final int sourceIndex = 0;
    // Reply field names, fieldKeys[field][sourceIndex].
    public static final int timeField = 0;
    public static final int priceField = 1;
    public static final int changePercentField = 2;
    public static final int changeField = 3;
    public static final String[][] fieldKeys = {{"lt"}, {"l"}, {"cp"}, {"c"}};
}
