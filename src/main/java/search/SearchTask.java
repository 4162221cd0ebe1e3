/*
 * Fetches the given url and unwraps the first element of the reply array into a list of
 * suggestions. It keeps only the suggestions that carry a stock object and copies each label in
 * AppConstants.searchFieldLabels from them into a Bundle numbered from 0. A request failure sends
 * 8; any parse failure sends 5 and discards partial results.
 */
package search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stock.AppConstants;
import quotes.QuoteFetcher;

/**
 * Keyword search through Google's finance suggestions (AppConstants.googleCompleteUrl + keywords).
 * The reply is a ")]}'" guard line and a JSON array whose first element lists the suggestions;
 * a stock suggestion carries an object with its symbol, exchange and name under the keys of
 * AppConstants.searchFieldLabels. Posts 1 with "StockSize" and "i_t", "i_x", "i_nq"; 5 when the
 * reply cannot be read; 8 when the request fails.
 */
public class SearchTask extends Thread {
	private final Handler handler;
	private final String url;

	public SearchTask(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		String body;
		try {
			body = QuoteFetcher.read(url);
		} catch (Exception e) {
			handler.sendEmptyMessage(8);
			return;
		}
		Bundle data = new Bundle();
		try {
			// Starting at the first '[' skips the guard line. The suggestions are the array's
			// element 0.
			JSONArray list = new JSONArray(body.substring(body.indexOf('['))).getJSONArray(0);
			int count = 0;
			for (int i = 0; i < list.length(); i++) {
				// Plain query suggestions have no stock object and are skipped.
				JSONObject stock = list.getJSONArray(i).optJSONObject(3);
				// Only objects with a "t" entry count as stocks.
				if (stock == null || !stock.has("t")) {
					continue;
				}
				for (String[] label : AppConstants.searchFieldLabels) {
					// Uses count, not i, so the stored keys have no gaps. For example, a query
					// followed by two stocks gives "0_…" and "1_…", with a StockSize of 2.
					data.putString(count + "_" + label[0], stock.optString(label[0]));
				}
				count++;
			}
			data.putInt("StockSize", count);
		} catch (Exception e) {
			handler.sendEmptyMessage(5);
			return;
		}
		Message msg = handler.obtainMessage(1);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
