/*
 * Gathers the app's shared settings as static tables and values. These are request codes,
 * key/header tables that pair short quote keys with display headers, and column indices into one
 * of those tables. They also include Yahoo and Google endpoint templates, view, sort and chart
 * codes, and feature flags. Most scalar fields are public static but not final, so any code can
 * reassign them at run time. The arrays are final references whose elements stay writable.
 * StockPrefs reads useDefaultDisplayMode, defaultDisplayMode, useGoogleSearch and chartModeLine
 * from here to choose its defaults.
 */
package app.stock;

public abstract class AppConstants {
    /**
     * The four request codes, 200 and 205 through 207, are distinct, so any one can be told from
     * the others by comparison.
     */
    public static int requestStockInfo = 200;
    public static int requestChart = 205;
    public static int requestNews = 206;
    public static int requestSearch = 207;

    /**
     * Each row pairs a quote field key with its display header. Row order fixes the positions that
     * indexSymbol through indexCompany refer to, so inserting or reordering a row shifts every one
     * of those indices.
     */
    public static final String[][] quoteFieldLabels = {
            {"t",            "SYMBOL"},
            {"l",            "LAST"},
            {"c",            "CHANGE"},
            {"cp",           "CHANGE PERCENT"},
            {"hi",           "HIGH"},
            {"lo",           "LOW"},
            {"lt",           "DATE TIME"},
            {"vo",           "VOLUMN"},
            {"op",           "OPEN"},
            {"hi52",         "52WK HIGH"},
            {"lo52",         "52WK LOW"},
            {"pe",           "PE RATIO"},
            {"eps",          "EARNINGS PER SHARE"},
            {"shares",       "SHARES"},
            {"name",         "COMPANY"},
    };

    /**
     * A seven-row key/header table in its own order, with TYPE at row 1, so the index constants
     * below do not line up with it.
     */
    public static final String[][] quoteListFieldLabels = {
            {"t",            "SYMBOL"},
            {"e",            "TYPE"},
            {"l",            "LAST PRICE"},
            {"c",            "CHANGE"},
            {"cp",           "CHANGE PERCENT"},
            {"lt",           "DATE TIME"},
            {"vo",           "VOLUMN"},
    };

    /**
     * Sixteen key/header rows in yet another order; like quoteListFieldLabels, it is not addressed
     * by the index constants, which only match quoteFieldLabels.
     */
    public static final String[][] quoteDetailFieldLabels = {
            {"t",            "SYMBOL"},
            {"l",            "LAST PRICE"},
            {"c",            "CHANGE"},
            {"cp",           "CHANGE PERCENT"},
            {"vo",           "VOLUMN"},
            {"op",           "OPEN"},
            {"hi",           "HIGH"},
            {"lo",           "LOW"},
            {"hi52",         "52WK HIGH"},
            {"lo52",         "52WK LOW"},
            {"pe",           "PE RATIO"},
            {"eps",          "EARNINGS PER SHARE"},
            {"lt",           "DATE TIME"},
            {"marketCap",    "Market Cap"},
            {"beat",         "Beta"},
            {"pre",          "Prev Close"},
    };

    // Column indices for quoteFieldLabels
    public static int indexSymbol = 0;          // t
    public static int indexLast = 1;            // l
    public static int indexChange = 2;          // c
    public static int indexChangePercent = 3;    // cp
    public static int indexHigh = 4;            // hi
    public static int indexLow = 5;             // lo
    public static int indexDateTime = 6;         // lt  (datetime)
    public static int indexVolume = 7;           // vo
    public static int indexOpen = 8;           // op
    public static int indexHigh52 = 9;         // hi52
    public static int indexLow52 = 10;          // lo52
    public static int indexPe = 11;            // pe
    public static int indexEps = 12;           // eps
    public static int indexShares = 13;         // shares
    public static int indexCompany = 14;        // name
    /**
     * One past the last row: quoteFieldLabels has 15 rows, indices 0 to 14, so 15 equals its
     * length.
     */
    public static int indexExtra = 15;

    // === Display / Theme ===
    public static boolean useDefaultDisplayMode = true;
    public static boolean allowLegacyMode = false;

    // === Yahoo Finance URLs ===
    public static String yahooBaseUrl = "https://finance.yahoo.com/";

    // === HTTP Headers ===
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36";

    // === Yahoo V7 Endpoints ===
    public static String yahooQuoteUrlV7Basic = "https://query%1$d.finance.yahoo.com/v7/finance/quote?lang=zh-Hant-HK&region=HK&formatted=true&crumb=%2$s&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
    /**
     * Format template: %1$d takes an integer that becomes part of the host name, so 1 gives
     * query1.finance.yahoo.com, and %2$s takes the crumb string. Symbols go after the trailing
     * symbols= by concatenation. The Full variant asks for the Basic fields plus open, volume, day
     * and 52-week range, EPS, PE, market cap and beta.
     */
    public static String yahooQuoteUrlV7Full = "https://query%1$d.finance.yahoo.com/v7/finance/quote?lang=zh-Hant-HK&region=HK&formatted=true&crumb=%2$s&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,regularMarketOpen,regularMarketVolume,regularMarketDayHigh,regularMarketDayLow,fiftyTwoWeekHigh,fiftyTwoWeekLow,epsTrailingTwelveMonths,,trailingPE,marketCap,beta&symbols=";
    // === Yahoo V6 Endpoints (無 crumb) ===
    public static String yahooQuoteUrlV6Basic = "https://query%1$d.finance.yahoo.com/v6/finance/quote?lang=zh-Hant-HK&region=HK&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
    /**
     * The V6 templates have no crumb slot, so only %1$d needs an argument; String.format ignores
     * any extra argument, such as a crumb, without error.
     */
    public static String yahooQuoteUrlV6Full = "https://query%1$d.finance.yahoo.com/v6/finance/quote?lang=zh-Hant-HK&region=HK&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,regularMarketOpen,regularMarketVolume,regularMarketDayHigh,regularMarketDayLow,fiftyTwoWeekHigh,fiftyTwoWeekLow,epsTrailingTwelveMonths,,trailingPE,marketCap,beta&symbols=";

    // === Google APIs ===
    public static String googleCompleteUrl = "https://www.google.com/complete/search?client=finance-immersive&hl=zh-TW&gs_rn=64&gs_ri=finance-immersive&pq=finance&cp=8&gs_id=4&xhr=t&q=";
    /**
     * Search results use the short keys t, x and nq with these headers; the query text goes after
     * q= in googleCompleteUrl.
     */
    public static final String[][] searchFieldLabels = {
            {"t", "SYMBOL"},
            {"x", "TYPE"},
            {"nq", "COMPANY"},
    };

    /**
     * Symbols are appended after s=; this URL has no format placeholders, so it needs only
     * concatenation, as do the chart and quote page bases below.
     */
    public static String yahooHeadlineUrl = "https://feeds.finance.yahoo.com/rss/2.0/headline?s=";

    // === Chart / Browser URLs ===
    public static String yahooChartUrl = "https://hk.finance.yahoo.com/chart/";
    public static String yahooQuotePageUrl = "https://hk.finance.yahoo.com/quote/";

    // === Google Finance ===
    public static String googleSearchUrl = "https://www.google.com/search?tbm=fin&q=";

    // === View Modes / Sort ===
    public static int viewModeNone = 0;
    public static int viewModeList = 1;
    public static int viewModeChart = 2;

    /**
     * Sort codes share one range, 0 to 6: 1 and 2 are directions while 3 to 6 name the sort key,
     * so every value is distinct and fits in one int.
     */
    public static int sortNone = 0;
    public static int sortAscending = 1;
    public static int sortDescending = 2;
    public static int sortByChangePercent = 3;
    public static int sortByPrice = 4;
    public static int sortByChange = 5;
    public static int sortByVolume = 6;

    // === Chart keys ===
    public static final String[] chartRangeKeys = {"z", "y", "t", "d", "tv"};

    // === News ===
    public static final String[] newsKeys = {"nf", "n", "ch"};

    // === Search result keys ===
    public static final String[] searchKeys = {"name", "code"};

    // === ListView columns ===
    public static int listColumn0 = 0;
    /**
     * Columns 0 to 14 each equal their own suffix, giving 15 columns, the same count as the rows
     * of quoteFieldLabels.
     */
    public static int listColumn1 = 1;
    public static int listColumn2 = 2;
    public static int listColumn3 = 3;
    public static int listColumn4 = 4;
    public static int listColumn5 = 5;
    public static int listColumn6 = 6;
    public static int listColumn7 = 7;
    public static int listColumn8 = 8;
    public static int listColumn9 = 9;
    public static int listColumn10 = 10;
    public static int listColumn11 = 11;
    public static int listColumn12 = 12;
    public static int listColumn13 = 13;
    public static int listColumn14 = 14;

    // === Sides (bid/ask) ===
    public static int quoteSideBid = 0;
    /**
     * Both pairs use 0 and 1, so a bid/ask code and a buy/sell code naming the same side compare
     * equal.
     */
    public static int quoteSideAsk = 1;
    public static int sideBuy = 0;
    public static int sideSell = 1;

    // === Buy side detail labels ===
    public static final String[][] buyDetailLabels = {
            {"開盤", "-"}, {"買價", "-"}, {"最高", "-"}, {"成交", "-"},
            {"單量", "-"}, {"委買價", "委買量"}, {"-", "-"}, {"-", "-"}, {"-", "-"}, {"-", "-"}, {"-", "-"},
    };

    // === Sell side detail labels ===
    public static final String[][] sellDetailLabels = {
            {"漲幅", "-"}, {"賣價", "-"}, {"最低", "-"}, {"漲跌", "-"},
            {"總量", "-"}, {"委賣價", "委賣量"}, {"-", "-"}, {"-", "-"}, {"-", "-"}, {"-", "-"}, {"-", "-"},
    };

    // === Detail table column indices ===
    public static int detailCol0 = 0;
    /**
     * Seven detail column indices, each equal to its suffix, 0 to 6.
     */
    public static int detailCol1 = 1;
    public static int detailCol2 = 2;
    public static int detailCol3 = 3;
    public static int detailCol4 = 4;
    public static int detailCol5 = 5;
    public static int detailCol6 = 6;

    // === Exchange ===
    public static String exchangeTse = "tse";
    /**
     * Lower-case exchange codes; StockListState.defaultExchange starts with the same text "tse".
     */
    public static String exchangeOtc = "otc";

    public static int maxDigits = 35;
    public static int maxNameLength = 35;
    public static int maxLabelWidth = 14;

    // === Chart field codes ===
    public static String[] chartFieldCodes = {
            "A0", "C0", "D1", "D2", "DC", "DB", "DX", "DY",
            "H0", "I0", "J0", "E0", "O0", "P0", "Q0"
    };
    /**
     * The short list has six codes: it starts with B0 where the full list starts with A0, then
     * repeats the full list's next five codes, C0 through DB.
     */
    public static String[] chartFieldCodesShort = {"B0", "C0", "D1", "D2", "DC", "DB"};

    // === Chart types ===
    public static int chartType1 = 1;
    public static int chartType2 = 2;
    public static int chartType3 = 3;
    public static int chartType4 = 4;
    public static int chartType5 = 5;
    public static int chartType6 = 6;
    /**
     * 0 is also what StockPrefs.getTheme returns when no theme is stored.
     */
    public static int chartModeLine = 0;
    /**
     * Line is 0 and candle 1; the day and week periods reuse 0 and 1, so a mode and a period can't
     * be told apart by value alone.
     */
    public static int chartModeCandle = 1;
    public static int chartPeriodDay = 0;
    public static int chartPeriodWeek = 1;

    // === Refresh ===
    public static int refreshIntervalSec = 20;

    // === Default display mode ===
    public static int defaultDisplayMode = 1;
    /**
     * defaultDisplayMode, 1, is what StockPrefs.getStockDisplayMode returns whenever
     * useDefaultDisplayMode is true, whatever value is stored.
     */
    public static int alternateDisplayMode = 2;

    // === Ads ===
    public static boolean adsEnabled = true;
    public static boolean useGoogleSearch = false;
    public static int refreshOption1 = 1;
    public static int refreshOption2 = 2;
    public static int refreshOption3 = 3;

    public static boolean showAds = true;
    public static boolean showRatePrompt = true;
    public static boolean showNews = true;
    public static boolean showFeatures = true;

    // === Chart mode ===
    public static int defaultChartMode = 2;

    // === Logging ===
    public static boolean debugLogging = false;

    // === Analytics ===
    public static String analyticsTrackingId = "UA-00000000-0";

    // === AdMob ===
    public static String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    public static String interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111";
    public static String adMobAppId = "ca-app-pub-0000000000000000~0000000000";

    // === Default stock keys ===
    public static final String[] defaultStockKeys = {"HKG", "INDEXHANGSENG"};
}
