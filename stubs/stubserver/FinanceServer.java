/*
 * Stand-in for the finance sites the app reads (Yahoo quotes, crumb, chart, news and RSS, Google
 * complete search and quote pages, the legacy quote source): one small HTTP server on 127.0.0.1
 * that answers from the data table finance-data.txt beside this file. Requests reach it through
 * Routing, which maps "https://host/path?query" onto "http://127.0.0.1:PORT/host/path?query".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every site is answered from one fixed local table, so prices never move between requests as they
 * do on the live sites.
 */
public class FinanceServer {

    /** One row of the quote table. */
    public static class Quote {
        public String symbol, exchange, code, id, name, time;
        public double last, prev, open, high, low, hi52, lo52;
        public long volume;
        public String pe, eps, marketCap, beta;

        public double change() { return last - prev; }
        public double percent() { return prev == 0 ? 0 : (last - prev) * 100 / prev; }
    }

    /** One news item. */
    public static class News {
        public String symbol, title, link, source, time;
    }

    /** Answers one request; path is the part after the host, query the raw query string. */
    public interface Route {
        void handle(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException;
    }

    public final Map<String, Quote> quotes = new LinkedHashMap<>();
    public final Map<String, double[]> history = new LinkedHashMap<>();
    public final List<News> news = new ArrayList<>();
    public final Map<String, Double> ratesPerUsd = new LinkedHashMap<>();
    /** Hosts or paths that tests make fail with a 500. */
    public final List<String> failing = new ArrayList<>();
    /** Every request seen, as host + path + "?" + query. */
    public final List<String> requests = new ArrayList<>();

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private HttpServer server;

    public FinanceServer() throws IOException {
        InputStream in = FinanceServer.class.getResourceAsStream("finance-data.txt");
        if (in == null) in = new java.io.FileInputStream("stubs/stubserver/finance-data.txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "Q": {
                    Quote q = new Quote();
                    q.symbol = f[1]; q.exchange = f[2]; q.code = f[3]; q.id = f[4]; q.name = f[5];
                    q.last = Double.parseDouble(f[6]); q.prev = Double.parseDouble(f[7]);
                    q.open = Double.parseDouble(f[8]); q.high = Double.parseDouble(f[9]);
                    q.low = Double.parseDouble(f[10]); q.volume = Long.parseLong(f[11]);
                    q.hi52 = Double.parseDouble(f[12]); q.lo52 = Double.parseDouble(f[13]);
                    q.pe = f[14]; q.eps = f[15]; q.marketCap = f[16]; q.beta = f[17]; q.time = f[18];
                    quotes.put(q.symbol, q);
                    break;
                }
                case "H": {
                    String[] v = f[2].split(",");
                    double[] d = new double[v.length];
                    for (int i = 0; i < v.length; i++) d[i] = Double.parseDouble(v[i]);
                    history.put(f[1], d);
                    break;
                }
                case "N": {
                    News n = new News();
                    n.symbol = f[1]; n.title = f[2]; n.link = f[3]; n.source = f[4]; n.time = f[5];
                    news.add(n);
                    break;
                }
                case "R":
                    ratesPerUsd.put(f[1], Double.parseDouble(f[2]));
                    break;
            }
        }
        r.close();
    }

    /** Adds a route for requests whose host + path starts with prefix, e.g. "finance.yahoo.com/v7/". */
    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    public int start(int port) throws IOException {
        QuoteRoutes.register(this);
        SiteRoutes.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String full = ex.getRequestURI().getRawPath().substring(1);
            int slash = full.indexOf('/');
            String host = slash < 0 ? full : full.substring(0, slash);
            String path = slash < 0 ? "/" : full.substring(slash);
            String raw = ex.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(host + path + (raw == null ? "" : "?" + raw));
            }
            // Any host or path containing a listed text gets a plain 500, whatever the real site
            // would have sent.
            for (String f : failing) {
                if ((host + path).contains(f)) {
                    send(ex, 500, "text/plain", "failure");
                    return;
                }
            }
            Map<String, String> query = parseQuery(raw);
            // The longest matching prefix wins; the host's leading "queryN." is not part of it.
            String key = (host.replaceFirst("^query\\d+\\.", "") + path);
            String best = null;
            for (String p : routes.keySet()) {
                if (key.startsWith(p) && (best == null || p.length() > best.length())) best = p;
            }
            if (best == null) {
                send(ex, 404, "text/plain", "not found");
            } else {
                routes.get(best).handle(ex, host, path, query);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream o = ex.getResponseBody();
            o.write(b);
            o.close();
        }
    }

    /** Formats a price with two decimals, as the sites show it. */
    public static String fmt(double v) {
        return String.format(Locale.US, "%,.2f", v);
    }

    /** Looks a quote up by its legacy id. */
    public Quote byId(String id) {
        for (Quote q : quotes.values()) if (q.id.equals(id)) return q;
        return null;
    }

    /** Quotes whose symbol, code or name contains the keyword, ignoring case. */
    public List<Quote> search(String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        List<Quote> out = new ArrayList<>();
        for (Quote q : quotes.values()) {
            if (q.symbol.toLowerCase(Locale.ROOT).contains(k) || q.code.toLowerCase(Locale.ROOT).contains(k)
                    || q.name.toLowerCase(Locale.ROOT).contains(k)) out.add(q);
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = new FinanceServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("FinanceServer on 127.0.0.1:" + port);
    }
}
