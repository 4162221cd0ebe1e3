package search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.stock.AppConstants;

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
			body = read(url);
		} catch (Exception e) {
			handler.sendEmptyMessage(8);
			return;
		}
		Bundle data = new Bundle();
		try {
			JSONArray list = new JSONArray(body.substring(body.indexOf('['))).getJSONArray(0);
			int count = 0;
			for (int i = 0; i < list.length(); i++) {
				// Plain query suggestions have no stock object and are skipped.
				JSONObject stock = list.getJSONArray(i).optJSONObject(3);
				if (stock == null || !stock.has("t")) {
					continue;
				}
				for (String[] label : AppConstants.searchFieldLabels) {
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

	/**
	 * Reads a page as UTF-8 text, asking for English (quote pages then name their rows in English,
	 * which GooSingleActivity translates). A failed connection or an error status throws.
	 */
	public static String read(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("User-Agent", AppConstants.userAgent);
		conn.setRequestProperty("Accept-Language", "en");
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
