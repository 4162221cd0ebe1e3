/*
 * Downloads a page on this thread, matches each label element with the value element that follows
 * it, and collects both into two parallel ";"-joined strings. The result is delivered to the
 * handler as one message. Any exception while reading or matching replaces the whole result with
 * message 5.
 */
package q0;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quotes.QuoteFetcher;

/**
 * Reads a Google Finance quote page and picks out its label/value rows ("Previous close",
 * "Day range", ...). Posts 1 with "rtnTitle" (the labels) and "rtnValue" (the values), each
 * joined by ";" in page order, both "" when the page holds no quote; 5 when the page cannot be
 * read.
 */
public class QuoteFetchThread extends Thread {
	/**
	 * DOTALL lets ".*?" cross line breaks in the page, and the lazy quantifiers pair each label
	 * with the nearest following value rather than the last one on the page.
	 */
	private static final Pattern ROW = Pattern.compile(
			"class=\"mfs7Fc\"[^>]*>(.*?)</span>.*?class=\"P6K39c\"[^>]*>(.*?)</div>", Pattern.DOTALL);
	private final Handler handler;
	private final String url;

	public QuoteFetchThread(Activity activity, Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		StringBuilder titles = new StringBuilder();
		StringBuilder values = new StringBuilder();
		try {
			Matcher row = ROW.matcher(QuoteFetcher.read(url));
			// n counts the matched rows so that the separator is written only between rows. The
			// titles and values strings therefore always hold the same number of parts.
			for (int n = 0; row.find(); n++) {
				if (n > 0) {
					titles.append(';');
					values.append(';');
				}
				titles.append(text(row.group(1)));
				values.append(text(row.group(2)));
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(5);
			return;
		}
		Bundle data = new Bundle();
		data.putString("rtnTitle", titles.toString());
		data.putString("rtnValue", values.toString());
		Message msg = handler.obtainMessage(1);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/** Plain text of an HTML fragment; ";" would split the row, so it becomes ",". */
	private static String text(String html) {
		// Turning ';' into ',' keeps a value such as "1;2" from being read as two entries when the
		// receiver splits on ";".
		return Html.fromHtml(html).toString().replace(';', ',').trim();
	}
}
