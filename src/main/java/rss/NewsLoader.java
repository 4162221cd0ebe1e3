/*
 * Fetches a feed on a new thread, turns it into rows through parse, and swaps the rows in and sets
 * the adapter on the main thread. Subclasses change only parse, which RssLoader does. The getUrl
 * and getCompany lookups use the positions of the rows last shown.
 */
package rss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.lorrilix.yourstock.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapter.StockAdapter;
import quotes.QuoteFetcher;

/**
 * Loads a Yahoo mobile newsfeed ({"items":{"result":[{"title", "link", "publisher",
 * "published_at" (seconds)}, ...]}}) in a background thread and shows it in the list as rows of
 * title, source and time, coloured by the theme. Posts 1 once the rows are shown, 5 when the
 * feed cannot be fetched and 15 when the reply is unreadable or holds no item.
 */
public class NewsLoader {
	private final ListView listView;
	private final Context context;
	private final Handler handler;
	private final int theme;
	/**
	 * Changed only on the main thread. getUrl and getCompany read it, so their index is the
	 * position in the list as last shown.
	 */
	private final List<Map<String, String>> items = new ArrayList<>();

	public NewsLoader(ListView listView, Context context, Handler handler, int theme) {
		this.listView = listView;
		this.context = context;
		this.handler = handler;
		this.theme = theme;
	}

	/** Loads the first url. */
	public void execute(final String... urls) {
		new Thread() {
			@Override
			public void run() {
				String body;
				try {
					// Only urls[0] is read. With no urls at all, the index exception is caught
					// here, and the message becomes 5.
					body = QuoteFetcher.read(urls[0]);
				} catch (Exception e) {
					handler.sendEmptyMessage(5);
					return;
				}
				List<Map<String, String>> rows;
				try {
					rows = parse(body);
				} catch (Exception e) {
					// A parse error is folded into the empty case, so both unreadable feeds and
					// feeds without items send 15.
					rows = null;
				}
				if (rows == null || rows.isEmpty()) {
					handler.sendEmptyMessage(15);
					return;
				}
				final List<Map<String, String>> shown = rows;
				// The list view and items are touched only on the main looper; the worker thread
				// builds rows only in its own list.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						items.clear();
						items.addAll(shown);
						listView.setAdapter(new StockAdapter(context, items, R.layout.news_row,
								new String[] { "title", "source", "time" },
								new int[] { R.id.news_title, R.id.news_source, R.id.news_time }, theme));
						// Message 1 is sent only after the adapter is in place, so the receiver
						// can already read items.
						handler.sendEmptyMessage(1);
					}
				});
			}
		}.start();
	}

	protected List<Map<String, String>> parse(String body) throws Exception {
		JSONArray result = new JSONObject(body).getJSONObject("items").getJSONArray("result");
		List<Map<String, String>> rows = new ArrayList<>();
		for (int i = 0; i < result.length(); i++) {
			JSONObject item = result.getJSONObject(i);
			Map<String, String> row = new HashMap<>();
			// getString throws for an item without a title, and the whole feed is then reported as
			// 15.
			row.put("title", item.getString("title"));
			row.put("link", item.optString("link"));
			row.put("source", item.optString("publisher"));
			// The timestamp is in seconds, so it is multiplied by 1000 for Date. A missing value
			// gives 0, the epoch.
			row.put("time", formatTime(new Date(item.optLong("published_at") * 1000)));
			rows.add(row);
		}
		return rows;
	}

	protected static String formatTime(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
		// parse runs on worker threads. It formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	/** Link of row i, "" when it has none. */
	public String getUrl(int i) {
		// Throws for an index outside the rows last shown.
		return items.get(i).get("link");
	}

	/** Source (publisher) of row i. */
	public String getCompany(int i) {
		return items.get(i).get("source");
	}
}
