/*
 * Part of the stand-in finance server: the quote endpoints. Stands in for Yahoo Finance's crumb,
 * V7 (crumb required) and V6 quotes, currency pairs such as "HKDUSD=X" (computed from the rate
 * table) and the v8 chart history, and for the old Google Finance quotes by id and id look-up.
 * Everything is answered from FinanceServer's data table.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuoteRoutes {
    private static final Pattern PAIR = Pattern.compile("([A-Z]{3})([A-Z]{3})=X");

    public static void register(FinanceServer s) {
        // The crumb is random per server start and is handed out with no cookie check, whereas
        // Yahoo ties its crumb to a session cookie.
        String crumb = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
        s.route("finance.yahoo.com/v1/test/getcrumb", (ex, host, path, q) -> FinanceServer.send(ex, 200, "text/plain", crumb));
        s.route("finance.yahoo.com/v7/finance/quote", (ex, host, path, q) -> {
            if (crumb.equals(q.get("crumb"))) yahooQuotes(s, ex, q);
            else FinanceServer.send(ex, 401, "application/json",
                    "{\"finance\":{\"result\":null,\"error\":{\"code\":\"Unauthorized\",\"description\":\"Invalid Crumb\"}}}");
        });
        s.route("finance.yahoo.com/v6/finance/quote", (ex, host, path, q) -> yahooQuotes(s, ex, q));
        s.route("finance.yahoo.com/v8/finance/chart/", (ex, host, path, q) -> chart(s, ex, path));
        // Old Google Finance: quotes by id ("id|id" or "id,id,"), and the ids of "EXCHANGE:CODE" entries.
        FinanceServer.Route byId = (ex, host, path, q) -> {
            StringBuilder sb = new StringBuilder();
            for (String id : q.getOrDefault("q", "").split("[,|]")) {
                FinanceServer.Quote o = s.byId(id);
                if (o == null) continue;
                sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(str(o.id)).append(",\"t\":").append(str(o.code))
                        .append(",\"e\":").append(str(o.exchange)).append(",\"l\":").append(str(FinanceServer.fmt(o.last)))
                        .append(",\"lt\":").append(str(o.time)).append(",\"c\":").append(str(signed(o.change(), 2)))
                        .append(",\"cp\":").append(str(fmt(o.percent(), 2))).append("}");
            }
            FinanceServer.send(ex, 200, "application/json", "// [" + sb + "]");
        };
        s.route("www.google.com/finance/info", byId);
        s.route("finance.google.com/finance/info", byId);
        s.route("finance.google.com/finance", (ex, host, path, q) -> {
            StringBuilder sb = new StringBuilder();
            for (String entry : q.getOrDefault("q", "").split(",")) {
                for (FinanceServer.Quote o : s.quotes.values()) {
                    if (!entry.equals(o.exchange + ":" + o.code)) continue;
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(str(o.id)).append(",\"t\":")
                            .append(str(o.code)).append(",\"e\":").append(str(o.exchange)).append(",\"name\":").append(str(o.name)).append("}");
                }
            }
            FinanceServer.send(ex, 200, "application/json", "// [" + sb + "]");
        });
    }

    /** The quotes asked for in "symbols" that exist, as {"quoteResponse":{"result":[...],"error":null}}. */
    private static void yahooQuotes(FinanceServer s, HttpExchange ex, Map<String, String> q) throws IOException {
        boolean formatted = "true".equals(q.get("formatted"));
        StringBuilder sb = new StringBuilder();
        for (String symbol : q.getOrDefault("symbols", "").split(",")) {
            FinanceServer.Quote o = s.quotes.get(symbol);
            String type = o == null ? "" : o.symbol.startsWith("^") ? "INDEX" : "EQUITY";
            int digits = 2;
            Matcher m = PAIR.matcher(symbol);
            if (o == null && m.matches() && s.ratesPerUsd.containsKey(m.group(1)) && s.ratesPerUsd.containsKey(m.group(2))) {
                o = new FinanceServer.Quote();
                o.symbol = symbol;
                o.exchange = "CCY";
                o.name = m.group(1) + "/" + m.group(2);
                // A pair is derived from the per-USD table, so every price field holds one rate
                // and change and percent are always zero, unlike live FX quotes; with HKD at 7.8
                // and USD at 1, "HKDUSD=X" gives 1 / 7.8 ≈ 0.1282.
                o.last = o.prev = o.open = o.high = o.low = o.hi52 = o.lo52 = s.ratesPerUsd.get(m.group(2)) / s.ratesPerUsd.get(m.group(1));
                o.time = LocalTime.now(ZoneOffset.UTC).withSecond(0).withNano(0).toString();
                o.pe = o.eps = o.marketCap = o.beta = "-";
                type = "CURRENCY";
                digits = 4;
            }
            if (o == null) continue;
            long time = LocalDate.now(ZoneOffset.UTC).atTime(LocalTime.parse(o.time)).toEpochSecond(ZoneOffset.UTC);
            // Language and region are always zh-Hant-HK and HK here, whatever the request asks
            // for, where Yahoo follows its lang and region parameters.
            sb.append(sb.length() == 0 ? "{" : ",{").append("\"language\":\"zh-Hant-HK\",\"region\":\"HK\",\"quoteType\":\"")
                    .append(type).append("\",\"symbol\":").append(str(o.symbol)).append(",\"exchange\":").append(str(o.exchange))
                    .append(",\"shortName\":").append(str(o.name)).append(",\"longName\":").append(str(o.name))
                    .append(field("regularMarketPrice", o.last, fmt(o.last, digits), formatted))
                    .append(field("regularMarketChange", o.change(), fmt(o.change(), digits), formatted))
                    .append(field("regularMarketChangePercent", o.percent(), fmt(o.percent(), 2) + "%", formatted))
                    .append(field("regularMarketTime", time, o.time, formatted))
                    .append(field("regularMarketPreviousClose", o.prev, fmt(o.prev, digits), formatted))
                    .append(field("regularMarketOpen", o.open, fmt(o.open, digits), formatted))
                    .append(field("regularMarketDayHigh", o.high, fmt(o.high, digits), formatted))
                    .append(field("regularMarketDayLow", o.low, fmt(o.low, digits), formatted))
                    .append(field("regularMarketVolume", o.volume, String.format(Locale.US, "%,d", o.volume), formatted))
                    .append(field("fiftyTwoWeekHigh", o.hi52, fmt(o.hi52, digits), formatted))
                    .append(field("fiftyTwoWeekLow", o.lo52, fmt(o.lo52, digits), formatted))
                    .append(field("trailingPE", o.pe, formatted)).append(field("epsTrailingTwelveMonths", o.eps, formatted))
                    .append(field("marketCap", o.marketCap, formatted)).append(field("beta", o.beta, formatted)).append("}");
        }
        FinanceServer.send(ex, 200, "application/json", "{\"quoteResponse\":{\"result\":[" + sb + "],\"error\":null}}");
    }

    /** Daily closes of one symbol: the first table value is the previous close, the rest end today. */
    private static void chart(FinanceServer s, HttpExchange ex, String path) throws IOException {
        String symbol = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        double[] d = s.history.get(symbol);
        if (d == null) {
            FinanceServer.send(ex, 404, "application/json", "{\"chart\":{\"result\":null,\"error\":{\"code\":\"Not Found\","
                    + "\"description\":\"No data found, symbol may be delisted\"}}}");
            return;
        }
        // Closes are placed on consecutive calendar days at 08:00 UTC, weekends included, and the
        // range and interval parameters are ignored, whereas Yahoo's chart skips non-trading days
        // and honours those parameters.
        long today = LocalDate.now(ZoneOffset.UTC).atTime(8, 0).toEpochSecond(ZoneOffset.UTC);
        StringBuilder ts = new StringBuilder(), close = new StringBuilder();
        for (int i = 1; i < d.length; i++) {
            ts.append(i == 1 ? "" : ",").append(today - (d.length - 1 - i) * 86400L);
            close.append(i == 1 ? "" : ",").append(d[i]);
        }
        FinanceServer.send(ex, 200, "application/json", "{\"chart\":{\"result\":[{\"meta\":{\"symbol\":" + str(symbol)
                + ",\"regularMarketPrice\":" + d[d.length - 1] + ",\"chartPreviousClose\":" + d[0] + "},\"timestamp\":[" + ts
                + "],\"indicators\":{\"quote\":[{\"close\":[" + close + "]}]}}],\"error\":null}}");
    }

    // ,"name":raw or ,"name":{"raw":..,"fmt":..}
    private static String field(String name, double raw, String fmt, boolean formatted) {
        String r = raw == Math.rint(raw) ? String.valueOf((long) raw) : String.valueOf(Math.round(raw * 1e6) / 1e6);
        return ",\"" + name + "\":" + (formatted ? "{\"raw\":" + r + ",\"fmt\":" + str(fmt) + "}" : r);
    }

    // A table text such as "22.40", "3.9T" or "-" (missing: left out).
    private static String field(String name, String text, boolean formatted) {
        if (text.equals("-")) return "";
        int unit = "KMBT".indexOf(text.charAt(text.length() - 1)) + 1;
        double raw = Double.parseDouble(unit == 0 ? text : text.substring(0, text.length() - 1));
        return field(name, unit == 0 ? raw : Math.rint(raw * Math.pow(1000, unit)), text, formatted);
    }

    private static String fmt(double v, int digits) {
        return String.format(Locale.US, "%,." + digits + "f", v);
    }

    private static String signed(double v, int digits) {
        return (v >= 0 ? "+" : "") + fmt(v, digits);
    }

    private static String str(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
