/*
 * Sends the keywords URL-encoded to the match endpoint and copies each match's id and four column
 * values into a Bundle numbered in reply order. It posts one message: 1 with the bundle, 8 when
 * the request fails, or 5 when the reply is not the expected object.
 */
package search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

import util.AppConfig;
import quotes.QuoteFetcher;

/**
 * Legacy keyword search (Google finance match): the reply is {"matches":[{"id", "t", "n", ...}, ...]}.
 * Posts 1 with "StockSize", "i_id" and "i_" + the AppConfig.columnKeys key of the number, name,
 * type and exchange columns; 5 when the reply cannot be read; 8 when the request
 * fails.
 */
public class StockSearchThread extends Thread {
	private static final String SEARCH_URL = "https://www.google.com/finance/match?matchtype=matchall&q=";
	private static final int[] COLUMNS = { AppConfig.NUMBER_COLUMN, AppConfig.NAME_COLUMN,
			AppConfig.TYPE_COLUMN, AppConfig.EXCHANGE_COLUMN };
	private final Handler handler;
	private final String keywords;

	public StockSearchThread(Handler handler, String keywords) {
		this.handler = handler;
		this.keywords = keywords;
	}

	@Override
	public void run() {
		String body;
		try {
			// Encoding errors and request failures both end here and are reported as 8.
			body = QuoteFetcher.read(SEARCH_URL + URLEncoder.encode(keywords, "UTF-8"));
		} catch (Exception e) {
			handler.sendEmptyMessage(8);
			return;
		}
		Bundle data = new Bundle();
		try {
			JSONArray matches = new JSONObject(body).getJSONArray("matches");
			for (int i = 0; i < matches.length(); i++) {
				JSONObject match = matches.getJSONObject(i);
				// getString throws for a match without "id", which discards every match and sends
				// 5.
				data.putString(i + "_id", match.getString("id"));
				for (int column : COLUMNS) {
					// Only the first key in each column's entry in AppConfig.columnKeys is read
					// and written.
					String key = AppConfig.columnKeys[column][0];
					data.putString(i + "_" + key, match.optString(key));
				}
			}
			// StockSize is written only after every match is stored, so a partial bundle is never
			// sent.
			data.putInt("StockSize", matches.length());
		} catch (Exception e) {
			handler.sendEmptyMessage(5);
			return;
		}
		Message msg = handler.obtainMessage(1);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
