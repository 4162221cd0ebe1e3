/*
 * Part of the stand-in finance server: stands in for Google's finance suggestions
 * (www.google.com/complete/search), Google's legacy finance search (www.google.com/finance/match),
 * Google Finance quote pages (www.google.com.hk/finance/quote/NUMBER:EXCHANGE), Yahoo's mobile
 * newsfeed for one symbol (finance.mobile.yahoo.com/dp/newsfeed?category=SYMBOL) and the Yahoo HK
 * RSS feed of all news (hk.finance.yahoo.com/rss/). Answers are built from FinanceServer's data
 * table; unknown symbols are left out, as the real sites do.
 */
package stubserver;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class SiteRoutes {

    public static void register(FinanceServer s) {
        // Suggestions: a ")]}'" guard line, then [[[text, kind, [], {t, x, nq}], ...], {"q"}].
        s.route("www.google.com/complete/search", (ex, host, path, q) -> {
            String k = q.getOrDefault("q", "").trim();
            List<String> rows = new ArrayList<>();
            // Suggestions are every quote whose symbol, code or name contains the text, in table
            // order, with no ranking or cap on their number, unlike Google's ranked and limited
            // suggestions.
            for (FinanceServer.Quote x : k.isEmpty() ? List.<FinanceServer.Quote>of() : s.search(k)) {
                rows.add("[" + js(x.name) + ",0,[],{\"t\":" + js(x.code) + ",\"x\":" + js(x.exchange)
                        + ",\"nq\":" + js(html(x.name)) + "}]");
            }
            FinanceServer.send(ex, 200, "application/json", ")]}'\n[[" + String.join(",", rows) + "],{\"q\":" + js(k) + "}]");
        });
        // Legacy search: {"matches":[{id, t, n, e, x}, ...]}; e (type) and x both name the exchange.
        s.route("www.google.com/finance/match", (ex, host, path, q) -> {
            String k = q.getOrDefault("q", "").trim();
            List<String> rows = new ArrayList<>();
            for (FinanceServer.Quote x : k.isEmpty() ? List.<FinanceServer.Quote>of() : s.search(k)) {
                rows.add("{\"id\":" + js(x.id) + ",\"t\":" + js(x.code) + ",\"n\":" + js(html(x.name))
                        + ",\"e\":" + js(x.exchange) + ",\"x\":" + js(x.exchange) + "}");
            }
            FinanceServer.send(ex, 200, "application/json", "{\"matches\":[" + String.join(",", rows) + "]}");
        });
        // Quote page: label/value rows computed from the quote; no rows for an unknown symbol.
        s.route("www.google.com.hk/finance/quote/", (ex, host, path, q) -> {
            String[] id = path.substring(path.lastIndexOf('/') + 1).split(":");
            FinanceServer.Quote x = null;
            for (FinanceServer.Quote c : s.quotes.values()) {
                if (id.length == 2 && c.code.equals(id[0]) && c.exchange.equals(id[1])) x = c;
            }
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>");
            if (x == null) {
                b.append("Google Finance</title></head><body><div>We couldn't find any match for your search.</div>");
            } else {
                b.append(html(x.name)).append(" (").append(x.code).append(") - Google Finance</title></head><body>")
                        .append("<div class=\"zzDege\">").append(html(x.name)).append("</div><div class=\"YMlKec fxKbKc\">")
                        .append(FinanceServer.fmt(x.last)).append("</div>");
                String[][] rows = {
                        {"Previous close", FinanceServer.fmt(x.prev)},
                        {"Day range", FinanceServer.fmt(x.low) + " - " + FinanceServer.fmt(x.high)},
                        {"Year range", FinanceServer.fmt(x.lo52) + " - " + FinanceServer.fmt(x.hi52)},
                        {"Market cap", x.marketCap},
                        {"Volume", String.format(java.util.Locale.US, "%,d", x.volume)},
                        {"P/E ratio", x.pe},
                        {"Primary exchange", x.exchange}};
                for (String[] r : rows) {
                    b.append("<div class=\"gyFHrc\"><span class=\"mfs7Fc\">").append(r[0])
                            .append("</span><div class=\"P6K39c\">").append(html(r[1])).append("</div></div>");
                }
            }
            FinanceServer.send(ex, 200, "text/html", b.append("</body></html>").toString());
        });
        // Mobile newsfeed: the items about the category symbol, newest first.
        s.route("finance.mobile.yahoo.com/dp/newsfeed", (ex, host, path, q) -> {
            List<String> rows = new ArrayList<>();
            for (FinanceServer.News n : newest(s, q.getOrDefault("category", ""))) {
                rows.add("{\"type\":\"article\",\"title\":" + js(n.title) + ",\"link\":" + js(n.link) + ",\"publisher\":"
                        + js(n.source) + ",\"published_at\":" + time(n).toEpochSecond() + "}");
            }
            FinanceServer.send(ex, 200, "application/json", "{\"items\":{\"result\":[" + String.join(",", rows) + "]}}");
        });
        // RSS 2.0 feed of all news, newest first.
        s.route("hk.finance.yahoo.com/rss/", (ex, host, path, q) -> {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                    + "<title>Yahoo Finance</title><link>https://hk.finance.yahoo.com/</link><description>Latest financial news</description>");
            for (FinanceServer.News n : newest(s, null)) {
                b.append("<item><title>").append(html(n.title)).append("</title><link>").append(html(n.link))
                        .append("</link><guid>").append(html(n.link)).append("</guid><pubDate>")
                        .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(time(n))).append("</pubDate><source url=\"")
                        .append(html(n.link)).append("\">").append(html(n.source)).append("</source></item>");
            }
            FinanceServer.send(ex, 200, "application/rss+xml", b.append("</channel></rss>").toString());
        });
    }

    /** News about symbol (all news when null), newest first. */
    private static List<FinanceServer.News> newest(FinanceServer s, String symbol) {
        List<FinanceServer.News> out = new ArrayList<>();
        for (FinanceServer.News n : s.news) if (symbol == null || n.symbol.equals(symbol)) out.add(n);
        // The table times compare as text in time order because they are "yyyy-MM-dd HH:mm"; a
        // later "2024-05-02 09:00" sorts ahead of "2024-05-01 18:30".
        out.sort((a, b) -> b.time.compareTo(a.time));
        return out;
    }

    /** The table's "yyyy-MM-dd HH:mm" time, in Hong Kong time. */
    private static ZonedDateTime time(FinanceServer.News n) {
        // Table times carry no zone and are read as Hong Kong time, so the feed's epoch seconds
        // and pubDate are the same for every reader.
        return LocalDateTime.parse(n.time.replace(' ', 'T')).atZone(ZoneId.of("Asia/Hong_Kong"));
    }

    private static String html(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String js(String t) {
        return "\"" + t.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
