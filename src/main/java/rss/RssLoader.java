/*
 * Reads RSS items with a pull parser instead of JSON; fetching, the error codes and display all
 * stay as in NewsLoader.
 */
package rss;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A NewsLoader for RSS 2.0 feeds: each item's title, link, source and pubDate make one row.
 */
public class RssLoader extends NewsLoader {

	public RssLoader(ListView listView, Context context, Handler handler, int theme) {
		super(listView, context, handler, theme);
	}

	@Override
	protected List<Map<String, String>> parse(String body) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(body));
		List<Map<String, String>> rows = new ArrayList<>();
		Map<String, String> row = null;
		// row is non-null only between an item's start and end tags, so channel-level title and
		// link elements are ignored.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String tag = parser.getName();
			if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
				// link and source default to "" so that getUrl and getCompany never see a missing
				// key. Title and time have no default and stay absent if the item lacks them.
				row = new HashMap<>();
				row.put("link", "");
				row.put("source", "");
			} else if (event == XmlPullParser.START_TAG && row != null
					&& ("title".equals(tag) || "link".equals(tag) || "source".equals(tag))) {
				// nextText moves the parser to the element's end tag and returns its text.
				row.put(tag, parser.nextText().trim());
			} else if (event == XmlPullParser.START_TAG && row != null && "pubDate".equals(tag)) {
				String date = parser.nextText().trim();
				try {
					// Parses the RSS date form (day name, day, month name, year, time, zone
					// offset) and reformats it with formatTime. A date that does not fit is kept
					// as the feed wrote it.
					date = formatTime(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date));
				} catch (Exception e) {
					// shown as the feed gives it
				}
				row.put("time", date);
			} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
				// A row is added only at an item's end tag, so every field read inside the item is
				// already in it.
				rows.add(row);
				row = null;
			}
		}
		return rows;
	}
}
