/*
 * Wraps one preferences key that holds the whole portfolio as a single string; callers read it,
 * rewrite it and save it whole.
 */
package portfolio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Y portfolio, kept in the app's "YStockInfo" preferences as records ending "@@"
 * (area code;number;name;buy price;buy count;quantity).
 */
public class PortfolioStore {
	private final SharedPreferences preferences;

	public PortfolioStore(Context context) {
		preferences = context.getSharedPreferences("YStockInfo", Context.MODE_PRIVATE);
	}

	public String getStocks() {
		return preferences.getString("Portfolios", "");
	}

	public void saveStocks(String records) {
		// apply() writes asynchronously, but a getStocks call right after it already sees the new
		// value.
		preferences.edit().putString("Portfolios", records).apply();
	}

	/** The number of records, i.e. of "@@" terminators. */
	public int count() {
		String records = getStocks();
		// Each "@@" removes two characters. For "a@@b@@", the length is 6 and "ab" is 2, so (6 −
		// 2) / 2 = 2 records. An empty store gives 0.
		return (records.length() - records.replace("@@", "").length()) / 2;
	}
}
