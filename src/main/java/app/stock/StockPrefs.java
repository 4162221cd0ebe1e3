package app.stock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private preferences file "YStockInfo". Every setter uses apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a read straight
 * after a save already sees the new value.
 */
public class StockPrefs {
    private Context context;
    SharedPreferences preferences;

    public StockPrefs(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("YStockInfo", context.MODE_PRIVATE);
    }

    public void saveStockDateTime(String columnText, String dateText) {
        SharedPreferences.Editor editor = preferences.edit();
        // The first argument is the list id. The key must match the "StockDT_" + id key that
        // getStockDateTime reads.
        editor.putString("StockDT_" + columnText, dateText);
        editor.apply();
    }

    public void saveStockIndexKey(String symbolKeys) {
        SharedPreferences.Editor editor = preferences.edit();
        // This literal key must stay identical to the one read in getStockIndexKey.
        editor.putString("StockIndicex2", symbolKeys);
        editor.apply();
    }

    public void saveTheme(int Theme) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MyTheme", Theme);
        editor.apply();
    }

    public String getExchangeCurrency() {
        return preferences.getString("ErCurrency", "HKD");
    }

    public int getChartMode() {
        // The literal 2 has the same value as AppConstants.defaultChartMode but does not read it,
        // so changing one leaves the other unchanged.
        return preferences.getInt("ChartMode", 2);
    }

    /**
     * Counts "@@" terminators in the stored list, or in the default list when nothing is stored.
     * Default list "1" gives 6. The loop is capped at the string's length.
     */
    public int countStockEntries(String queryStocks) {
        String prefServerStr = getStockList(queryStocks);
        int prefServerLen = prefServerStr.length();
        int count = 0;

        for (int i = 0; i < prefServerLen; i++) {
            int index = prefServerStr.indexOf("@@");
            if (index < 0) break;
            count++;
            prefServerStr = prefServerStr.substring(index + 1);
        }

        return count;
    }

    public String[] getExchangeItems() {
        String codes = preferences.
                getString("ErItems", "HKD,USD,AUD,BRL,CAD,CHF,CNY,EUR,GBP,JPY,KRW,MYR,NZD,RUB,SGD,THB,TWD");
        // A stored empty string splits to a one-element array holding "", not to an empty array.
        return codes.split(",");
    }

    public String getExchangeRateData() {
        return preferences.getString("ErErData", "");
    }

    public String getExchangeDateTime() {
        return preferences.getString("ErDateTime", "");
    }

    public String getPage() {
        return preferences.getString("Page", "1");
    }

    public int getStockDisplayMode() {
        // While useDefaultDisplayMode is true, the stored value is ignored and setStockDisplayMode
        // has no visible effect.
        if (AppConstants.useDefaultDisplayMode) return AppConstants.defaultDisplayMode;
        return preferences.getInt("StockDisplayMode",
                AppConstants.defaultDisplayMode);
    }

    /**
     * Each entry is exchange;code;name;-;- followed by "@@". Defaults exist only for list "1", and
     * for list "2" when useGoogleSearch is set. Any other id defaults to "".
     */
    public String getStockList(String queryStocks) {
        String default_prices = "";

        if (queryStocks.equals("1")) {
            default_prices =
                    "INDEXHANGSENG;HSI;恒生指數;-;-@@HKG;0001;長江和記實業;-;-@@HKG;0700;騰訊;-;-@@HKG;0005;匯豐;-;-@@HKG;0011;恒生銀行;-;-@@HKG;0017;新世界發展;-;-@@";
        } else if (queryStocks.equals("2") && AppConstants.useGoogleSearch)
            default_prices = "NASDAQ;AAPL;Apple Inc.;-;-@@NASDAQ;GOOG;Google Inc.;-;-@@FRA;BMW;Bayerische Motoren Werke AG.;-;-@@TYO;7203;Toyota Motor Corp.;-;-@@LON;HSBA;HSBC Holdings plc.;-;-@@TPE;2330;Taiwan Semiconductor Mfg. Co. Ltd.;-;-@@";

        // A stored value fully replaces the default, even when it is "". A list saved empty stays
        // empty instead of reverting to the defaults.
        return preferences.getString(("Stock_" + queryStocks), default_prices);
    }

    public String getStockChangePercent(String queryStocks) {
        return preferences.getString(("StockCP_" + queryStocks), "");
    }

    public String getStockDateTime(String queryStocks) {
        return preferences.getString(("StockDT_" + queryStocks), "");
    }

    /**
     * The stored key list is kept only if its "@@" entry count equals symbolKeys'. Otherwise, or
     * when it is empty, symbolKeys is returned. For example, 3 stored entries against 4 in
     * symbolKeys returns symbolKeys.
     */
    public String getStockIndexKey(String symbolKeys) {
        String indexCode = preferences.getString("StockIndicex2", symbolKeys);
        if (indexCode != null && indexCode.length() > 0) {
            int count = countEntries(indexCode);
            int count2 = countEntries(symbolKeys);
            if (count != count2)
                indexCode = symbolKeys;
        } else
            indexCode = symbolKeys;
        return indexCode;
    }

    /**
     * getStockIndexKey returns either a value with the same entry count as the argument or the
     * argument itself, so this always equals countEntries(queryStocks).
     */
    public int countIndexEntries(String queryStocks) {
        String prefServerStr = getStockIndexKey(queryStocks);
        int prefServerLen = prefServerStr.length();
        int count = 0;
        for (int i = 0; i < prefServerLen; i++) {
            int index = prefServerStr.indexOf("@@");
            if (index < 0)
                break;
            count++;
            prefServerStr = prefServerStr.substring(index + 1);
        }
        return count;
    }

    /**
     * Same counting as countStockEntries, applied to the given string. "" gives 0.
     */
    public int countEntries(String strIndex) {
        String prefServerStr = strIndex;
        int prefServerLen = prefServerStr.length();
        int count = 0;
        for (int i = 0; i < prefServerLen; i++) {
            int index = prefServerStr.indexOf("@@");
            if (index < 0)
                break;
            count++;
            prefServerStr = prefServerStr.substring(index + 1);
        }
        return count;
    }

    public int getTheme() {
        return preferences.getInt("MyTheme", AppConstants.chartModeLine);
    }

    /**
     * A record matches when field 0 equals s and field 1 equals t. Records with fewer than two ";"
     * fields are skipped. split drops the empty piece after the final "@@".
     */
    public boolean containsStock(String s, String t, String queryStocks) {
        String prefServerStr = getStockList(queryStocks);
        if (prefServerStr.equals(""))
            return false;
        String[] prefServerArr = prefServerStr.split("@@");
        int n = prefServerArr.length;
        for (int i = 0; i < n; i++) {
            String[] values = prefServerArr[i].split(";");
            if (values.length > 1)
                if (values[0].equals(s) && values[1].equals(t))
                    return true;
        }
        return false;
    }

    public void setExchangeCurrency(String currency) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ErCurrency", currency);
        editor.apply();
    }

    public void setChartMode(int mode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ChartMode", mode);
        editor.apply();
    }

    public void setExchangeRateData(String data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ErErData", data);
        editor.apply();
    }

    public void setExchangeDateTime(String dateTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ErDateTime", dateTime);
        editor.apply();
    }

    public void setPage(String page) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Page", page);
        editor.apply();
    }

    public void setRateDone(boolean isRated) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NbRate", isRated);
        editor.apply();
    }

    /**
     * Both the count (0) and the ceiling (30) go in one apply, so they always change together.
     */
    public void resetLaunchCount() {
        SharedPreferences.Editor editor = preferences.edit();
        long nbLaunch = 0;
        editor.putLong("NbLaunchCount", nbLaunch);
        editor.putLong("MaxLaunchCount", 30L);
        editor.apply();
    }

    public void setStockDisplayMode(int stockDisplayMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("StockDisplayMode", stockDisplayMode);
        editor.apply();
    }

    public void saveStock(String queryStocks, String columnText) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(("Stock_" + queryStocks), columnText);
        editor.apply();
    }

    public void saveStockChangePercent(String queryStocks, String columnText) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(("StockCP_" + queryStocks), columnText);
        editor.apply();
    }
}
