/*
 * Typed wrapper over one SharedPreferences file. Each getter reads a fixed key with a default, and
 * each setter writes with apply, so a later read from the same preferences sees the new value at
 * once. Stock lists are kept per page under "GStock_" plus the page string and are counted by
 * their "@@" separators. Holdings collect in one string that only grows. An instance holds nothing
 * but the preferences object.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

import app.stock.AppConstants;

/**
 * Settings of the legacy list and of the whole app. Kept in the "YStockInfo" file that
 * app.stock.StockPrefs uses, so the theme ("MyTheme") and the rate keys ("NbRate",
 * "NbLaunchCount", "MaxLaunchCount") are the ones StockPrefs writes. Legacy keys start with "G".
 */
public class SettingsStore {
    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences("YStockInfo", Context.MODE_PRIVATE);
    }

    /** 1 shows the legacy list, 2 the Y list; a fresh install starts at 2. */
    public int getMode() {
        return preferences.getInt("Mode", 2);
    }

    public void setMode(int mode) {
        preferences.edit().putInt("Mode", mode).apply();
    }

    /** Below 111 until the rate reminder has been shown once. */
    public int getRateState() {
        return preferences.getInt("RateState", 0);
    }

    public void setRateState(int state) {
        preferences.edit().putInt("RateState", state).apply();
    }

    /**
     * Counts one launch per call. Due when the app is not rated yet and the count has reached its
     * ceiling (30 unless StockPrefs.resetLaunchCount stored another).
     */
    public boolean isRateDue() {
        // The count is stored before the check, so every call advances it even when nothing is
        // due. At the default ceiling of 30, the 30th call is the first due one, and later calls
        // stay due while NbRate is false.
        long count = preferences.getLong("NbLaunchCount", 0) + 1;
        preferences.edit().putLong("NbLaunchCount", count).apply();
        return !preferences.getBoolean("NbRate", false) && count >= preferences.getLong("MaxLaunchCount", 30);
    }

    /** The theme StockPrefs.saveTheme stores. */
    public int getTheme() {
        return preferences.getInt("MyTheme", AppConstants.chartModeLine);
    }

    public String getCurrentPage() {
        return preferences.getString("GPage", "1");
    }

    public void setCurrentPage(String page) {
        preferences.edit().putString("GPage", page).apply();
    }

    /** A page's records, each code;type;number;name;price;change;percent;time followed by "@@". */
    public String getStockList(String page) {
        return preferences.getString("GStock_" + page, "");
    }

    public void saveStockList(String page, String list) {
        preferences.edit().putString("GStock_" + page, list).apply();
    }

    public int getStockCount(String page) {
        String list = getStockList(page);
        // Each "@@" removes two characters, so "a@@b@@" gives (6 - 2) / 2 = 2. A record without
        // its trailing "@@" is not counted, and an empty list gives 0.
        return (list.length() - list.replace("@@", "").length()) / 2;
    }

    public boolean isKeepSearchOn() {
        return preferences.getBoolean("GKeepSearch", false);
    }

    public void setKeepSearchOn(boolean on) {
        preferences.edit().putBoolean("GKeepSearch", on).apply();
    }

    /** Language and region of the device locale, e.g. "zh-HK"; "en-US" when it has no region. */
    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        // A locale with no country, such as plain "en", would give "en-", so the whole locale is
        // replaced by en-US.
        if (locale.getCountry().isEmpty()) {
            locale = Locale.US;
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /** A random id made on first use and kept from then on. */
    public String getUserKey() {
        String key = preferences.getString("GUserKey", "");
        // An empty stored value counts as missing. The first call therefore writes a new random
        // UUID, and every later call returns that same string.
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString();
            preferences.edit().putString("GUserKey", key).apply();
        }
        return key;
    }

    /**
     * Appends a legacy holding as StockPortfoliosSearchActivity builds it,
     * id;type;number;name;price;;quantity + "@@" + getUserKey().
     */
    public void appendStockEntry(String entry) {
        // The entry is appended exactly as given, so its separator must already be part of it.
        preferences.edit().putString("GPortfolio", getPortfolioList() + entry).apply();
    }

    /** The holdings appendStockEntry stored, in order; split on "@@" + getUserKey(). */
    public String getPortfolioList() {
        return preferences.getString("GPortfolio", "");
    }
}
