/*
 * Fetches one url, keeps at most count entries of the returned array, and posts their ids in
 * order. The ending flag is passed back unchanged so the receiver can tell which batch this was.
 */
package quotes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;

/**
 * Looks up the ids of "EXCHANGE:CODE" entries (a JSON list of objects with "id") and posts 100 with
 * "CidSize", the first count ids under "0".."n-1" and "ending"; 101 when the request or reply fails.
 */
public class QuoteBatchThread extends Thread {
    private final Handler handler;
    private final String url;
    private final int count;
    private final boolean ending;

    public QuoteBatchThread(Handler handler, String url, int count, boolean ending) {
        this.handler = handler;
        this.url = url;
        this.count = count;
        this.ending = ending;
    }

    @Override
    public void run() {
        Message msg;
        try {
            String body = QuoteFetcher.read(url);
            JSONArray list = new JSONArray(body.substring(body.indexOf('[')));
            Bundle data = new Bundle();
            // Caps the result at what was both asked for and returned. For example, count 5 with a
            // 3-entry reply gives keys "0" to "2" and a CidSize of 3.
            int n = Math.min(count, list.length());
            // getString throws for an entry without "id", and the whole batch then becomes 101.
            for (int i = 0; i < n; i++) data.putString(String.valueOf(i), list.getJSONObject(i).getString("id"));
            data.putInt("CidSize", n);
            // The flag is only carried through; this thread does not use it.
            data.putBoolean("ending", ending);
            msg = Message.obtain(handler, 100);
            msg.setData(data);
        } catch (Exception e) {
            msg = Message.obtain(handler, 101);
        }
        handler.sendMessage(msg);
    }
}
