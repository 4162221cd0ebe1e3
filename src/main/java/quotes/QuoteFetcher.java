/*
 * Runs the V7 url and then the fallback through fill, read and parse until one yields at least one
 * quote, and reports the outcome as one handler message. fill, read and parse are also static
 * helpers used by the other quote, search and news threads. parse accepts either Yahoo's response
 * object or a plain array whose keys are the bundle labels themselves.
 */
package quotes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.stock.AppConstants;

/**
 * Reads Yahoo quotes in the background: the V7 url (query host number and crumb filled in) first,
 * the V6 fallback when that fails. Posts 1 with "QueryType", "StockSize" and every quote's fields
 * under "<n>_<label>", n counting from side; 8 (network), 5 (unreadable) or 3 (no quote) otherwise.
 */
public class QuoteFetcher extends Thread {
    static final String crumbUrl = "https://query1.finance.yahoo.com/v1/test/getcrumb";

    // Bundle label and the Yahoo field that fills it.
    private static final String[][] fields = {
            {"t", "symbol"}, {"e", "exchange"}, {"l", "regularMarketPrice"}, {"c", "regularMarketChange"},
            {"cp", "regularMarketChangePercent"}, {"lt", "regularMarketTime"}, {"vo", "regularMarketVolume"},
            {"op", "regularMarketOpen"}, {"hi", "regularMarketDayHigh"}, {"lo", "regularMarketDayLow"},
            {"hi52", "fiftyTwoWeekHigh"}, {"lo52", "fiftyTwoWeekLow"}, {"pe", "trailingPE"},
            {"eps", "epsTrailingTwelveMonths"}, {"marketCap", "marketCap"}, {"beat", "beta"},
            {"pre", "regularMarketPreviousClose"}, {"name", "longName"},
    };

    private final Handler handler;
    private final String url, fallbackUrl;
    /**
     * side offsets the bundle index of every quote; queryType is only echoed back in the success
     * message.
     */
    private final int side, queryType;

    public QuoteFetcher(Handler handler, String url, int side, int queryType, String fallbackUrl) {
        this.handler = handler;
        this.url = url;
        this.side = side;
        this.queryType = queryType;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public void run() {
        // Each failed attempt overwrites what, so the message reports the last failure. For
        // example, if V7 finds no quote (3) and V6 throws an IOException, the message is 8.
        int what = 8;
        Bundle data = null;
        String[] urls = {url, fallbackUrl};
        // The loop ends as soon as data is set, so the fallback runs only after a failure. The
        // first url is filled with host 1 and the fallback with host 2.
        for (int i = 0; i < urls.length && data == null; i++) {
            try {
                data = parse(read(fill(urls[i], i + 1)), side);
                // Zero quotes counts as a failure so that the fallback still gets tried.
                if (data.getInt("StockSize") == 0) {
                    data = null;
                    what = 3;
                }
            } catch (IOException e) {
                what = 8;
            } catch (Exception e) {
                what = 5;
            }
        }
        Message msg = Message.obtain(handler, data == null ? what : 1);
        if (data != null) {
            data.putInt("QueryType", queryType);
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    /** Fills a V7/V6 template's query host number and, for V7, a crumb fetched from the quote site. */
    static String fill(String url, int host) throws IOException {
        // Urls without the host placeholder are returned untouched, and no crumb is fetched for
        // them.
        if (!url.contains("%1$d")) return url;
        // The crumb request is made only when the template has "%2$s"; otherwise the "" argument
        // is simply unused. For example, "q%1$d/%2$s" with host 2 and crumb "abc" becomes
        // "q2/abc".
        return String.format(url, host, url.contains("%2$s") ? read(crumbUrl).trim() : "");
    }

    /**
     * Reads a Yahoo reply ({"quoteResponse":{"result":[...]}}) or a list of quote objects keyed by the
     * labels themselves into "<n>_<label>" from first on. Changes get their sign, percents lose "%".
     */
    static Bundle parse(String body, int first) throws Exception {
        // The reply shape is chosen by its first non-blank character: "{" means Yahoo's response
        // object, and anything else is parsed from its first '['.
        boolean yahoo = body.trim().startsWith("{");
        JSONArray list = yahoo ? new JSONObject(body).getJSONObject("quoteResponse").getJSONArray("result")
                : new JSONArray(body.substring(body.indexOf('[')));
        Bundle data = new Bundle();
        data.putInt("StockSize", list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject q = list.getJSONObject(i);
            for (String[] f : fields) {
                String v = value(q, yahoo ? f[1] : f[0]);
                // Yahoo items without longName fall back to shortName.
                if (v.isEmpty() && yahoo && f[0].equals("name")) v = value(q, "shortName");
                // Examples: "-1.5%" becomes "-1.5", "2.3" becomes "+2.3", and an empty value stays
                // "".
                if ((f[0].equals("c") || f[0].equals("cp")) && !v.isEmpty()) {
                    v = v.replace("%", "");
                    if (!v.startsWith("-") && !v.startsWith("+")) v = "+" + v;
                }
                // With first 3, the second quote's symbol is stored under "4_t".
                data.putString((first + i) + "_" + f[0], v);
            }
        }
        return data;
    }

    // A formatted field is {"raw":..,"fmt":..}; a missing one gives "".
    private static String value(JSONObject q, String key) {
        Object o = q.opt(key);
        // For example, {"raw":1.5,"fmt":"1.50"} gives "1.50".
        if (o instanceof JSONObject) return ((JSONObject) o).optString("fmt");
        // Both a missing key and JSON null give "", so every label is always written for every
        // quote.
        return o == null || o == JSONObject.NULL ? "" : o.toString();
    }

    /**
     * GETs a url as text, asking for English (quote pages then name their rows in English, which
     * GooSingleActivity translates); anything but 200 is an IOException.
     */
    public static String read(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent", AppConstants.userAgent);
        con.setRequestProperty("Accept-Language", "en");
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        try {
            // Any non-200 status fails before the body is read. The finally block disconnects in
            // every case.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + con.getResponseCode());
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // readLine drops line ends, so '\n' is re-added; the returned text always ends with a
            // newline when it is not empty.
            for (String line; (line = in.readLine()) != null; ) sb.append(line).append('\n');
            in.close();
            return sb.toString();
        } finally {
            con.disconnect();
        }
    }
}
