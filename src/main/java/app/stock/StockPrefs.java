/*
 * Reads and writes the app's settings and stock lists in a private SharedPreferences store named
 * YStockInfo. Each writing method opens an editor, puts its key or keys and calls apply, which
 * updates memory at once and writes to disk in the background, so a later getter already sees the
 * new value. Stock lists are strings of records, each ended by "@@" and holding ";"-separated
 * fields that start with exchange and code. The counting methods and containsStock parse that
 * format.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;

public class StockPrefs {
    private Context context;
    SharedPreferences preferences;

    public StockPrefs(Context context) {
        this.context = context;
        // The store name and the key strings used below make up the stored format; renaming any of
        // them leaves previously saved values unreachable.
        preferences = context.getSharedPreferences("YStockInfo", context.MODE_PRIVATE);
    }

    public void saveStockDateTime(String listId, String dateText) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("StockDT_" + listId, dateText);
        editor.apply();
    }

    public void saveStockIndexKey(String symbolKeys) {
        SharedPreferences.Editor editor = preferences.edit();
        // The key "StockIndicex2" is shared with getStockIndexKey, which ignores the stored value
        // whenever its entry count differs from that method's argument.
        editor.putString("StockIndicex2", symbolKeys);
        editor.apply();
    }

    public void saveTheme(int theme) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MyTheme", theme);
        editor.apply();
    }

    public String getExchangeCurrency() {
        return preferences.getString("ErCurrency", "HKD");
    }

    public int getChartMode() {
        // The fallback 2 is a literal that happens to equal AppConstants.defaultChartMode, not a
        // reference to it, so changing one leaves the other as it is.
        return preferences.getInt("ChartMode", 2);
    }

    public int countStockEntries(String listId) {
        String list = getStockList(listId);
        int listLength = list.length();
        int count = 0;

        for (int i = 0; i < listLength; i++) {
            int index = list.indexOf("@@");
            if (index < 0) break;
            count++;
            // Cuts at index + 1, dropping only the first "@", so the next search starts on the
            // second one and still moves past this marker. A run such as "@@@" therefore counts
            // twice. Each pass shortens the string, so the original length bounds the loop.
            list = list.substring(index + 1);
        }

        return count;
    }

    public String[] getExchangeItems() {
        String codes = preferences.
                getString("ErItems", "HKD,USD,AUD,BRL,CAD,CHF,CNY,EUR,GBP,JPY,KRW,MYR,NZD,RUB,SGD,THB,TWD");
        // Splitting the default on "," yields 17 codes; a stored empty string yields a one-element
        // array holding "".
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
        // While the flag is true the stored value is never read, so setStockDisplayMode has no
        // visible effect here.
        if (AppConstants.useDefaultDisplayMode) return AppConstants.defaultDisplayMode;
        return preferences.getInt("StockDisplayMode",
                AppConstants.defaultDisplayMode);
    }

    public String getStockList(String listId) {
        String defaultList = "";

        // Defaults apply only when "Stock_" + listId was never stored; a saved empty string comes
        // back as is. List "1" defaults to six records headed by the Hang Seng index. List "2"
        // gets its default only while useGoogleSearch is true, and any other id defaults to empty.
        // listId must be non-null.
        if (listId.equals("1")) {
            defaultList =
                    "INDEXHANGSENG;HSI;恒生指數;-;-@@HKG;0001;長江和記實業;-;-@@HKG;0700;騰訊;-;-@@HKG;0005;匯豐;-;-@@HKG;0011;恒生銀行;-;-@@HKG;0017;新世界發展;-;-@@";
        } else if (listId.equals("2") && AppConstants.useGoogleSearch)
            defaultList = "NASDAQ;AAPL;Apple Inc.;-;-@@NASDAQ;GOOG;Google Inc.;-;-@@FRA;BMW;Bayerische Motoren Werke AG.;-;-@@TYO;7203;Toyota Motor Corp.;-;-@@LON;HSBA;HSBC Holdings plc.;-;-@@TPE;2330;Taiwan Semiconductor Mfg. Co. Ltd.;-;-@@";

        return preferences.getString(("Stock_" + listId), defaultList);
    }

    public String getStockChangePercent(String listId) {
        return preferences.getString(("StockCP_" + listId), "");
    }

    public String getStockDateTime(String listId) {
        return preferences.getString(("StockDT_" + listId), "");
    }

    public String getStockIndexKey(String symbolKeys) {
        // Falls back to symbolKeys when nothing is stored, when the stored value is empty, or when
        // its "@@" count differs from that of symbolKeys. For example, stored "A@@B@@" with
        // argument "C@@" returns "C@@".
        String indexKeys = preferences.getString("StockIndicex2", symbolKeys);
        if (indexKeys != null && indexKeys.length() > 0) {
            int storedCount = countEntries(indexKeys);
            int givenCount = countEntries(symbolKeys);
            if (storedCount != givenCount)
                indexKeys = symbolKeys;
        } else
            indexKeys = symbolKeys;
        return indexKeys;
    }

    /**
     * getStockIndexKey returns either a value with the same entry count as the argument or the
     * argument itself, so this always equals countEntries(symbolKeys).
     */
    public int countIndexEntries(String symbolKeys) {
        String list = getStockIndexKey(symbolKeys);
        int listLength = list.length();
        int count = 0;
        for (int i = 0; i < listLength; i++) {
            int index = list.indexOf("@@");
            if (index < 0)
                break;
            count++;
            list = list.substring(index + 1);
        }
        return count;
    }

    /**
     * Uses the same counting loop as countStockEntries, applied directly to the given string; an
     * empty string gives 0.
     */
    public int countEntries(String entries) {
        String list = entries;
        int listLength = list.length();
        int count = 0;
        for (int i = 0; i < listLength; i++) {
            int index = list.indexOf("@@");
            if (index < 0)
                break;
            count++;
            list = list.substring(index + 1);
        }
        return count;
    }

    public int getTheme() {
        return preferences.getInt("MyTheme", AppConstants.chartModeLine);
    }

    /**
     * A record matches when field 0 equals exchange and field 1 equals code. Records with fewer than two ";"
     * fields are skipped. split drops the empty piece after the final "@@".
     */
    public boolean containsStock(String exchange, String code, String listId) {
        String list = getStockList(listId);
        // Matching is exact and case-sensitive; for example, the record "HKG;0700;騰訊;-;-" matches
        // exchange "HKG" with code "0700" but not "hkg".
        if (list.equals(""))
            return false;
        String[] records = list.split("@@");
        int n = records.length;
        for (int i = 0; i < n; i++) {
            String[] values = records[i].split(";");
            if (values.length > 1)
                if (values[0].equals(exchange) && values[1].equals(code))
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

    public void resetLaunchCount() {
        SharedPreferences.Editor editor = preferences.edit();
        // The launch counter is set to 0 and its limit to 30 in one edit, so both land together on
        // apply.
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

    /**
     * Replaces the whole list; records should already follow the "@@"-terminated format that
     * getStockList, containsStock and countStockEntries parse.
     */
    public void saveStock(String listId, String records) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(("Stock_" + listId), records);
        editor.apply();
    }

    /**
     * Stored under "StockCP_" + listId, separate from the list itself, so saveStock and this
     * method each write only their own key.
     */
    public void saveStockChangePercent(String listId, String changePercents) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(("StockCP_" + listId), changePercents);
        editor.apply();
    }
}
