/*
 * Makes a single attempt at one url, using host number 1 and no fallback, and posts the parsed
 * quotes numbered from 0 along with the caller's ending flag.
 */
package quotes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Reads the quotes of one url (a Yahoo template gets its host number and crumb) and posts 102 with
 * "StockSize", "<n>_<label>" from 0 and "ending"; 103 when the request or its reply fails.
 */
public class QuoteFetchThread extends Thread {
    private final Handler handler;
    private final String url;
    private final boolean ending;

    public QuoteFetchThread(Handler handler, String url, boolean ending) {
        this.handler = handler;
        this.url = url;
        this.ending = ending;
    }

    @Override
    public void run() {
        Message msg;
        try {
            // Unlike QuoteFetcher.run, an empty reply is not treated as a failure here: it is
            // posted as 102 with a StockSize of 0.
            Bundle data = QuoteFetcher.parse(QuoteFetcher.read(QuoteFetcher.fill(url, 1)), 0);
            data.putBoolean("ending", ending);
            msg = Message.obtain(handler, 102);
            msg.setData(data);
        } catch (Exception e) {
            msg = Message.obtain(handler, 103);
        }
        handler.sendMessage(msg);
    }
}
