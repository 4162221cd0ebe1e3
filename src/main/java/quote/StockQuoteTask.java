/*
 * Builds one request from the selected source's base url plus the ids, and reads the reply as a
 * JSON array. It copies each quote's id and four fields into a Bundle under "<index>_<key>", then
 * sends exactly one message whatever the outcome.
 */
package quote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import quotes.QuoteFetcher;
import util.AppConfig;

/**
 * Legacy quotes by id ("id|id|...") from AppConfig.sources[sourceIndex]: posts 1 with "StockSize",
 * "<j>_id" and "<j>_" + the source's key for time, price, change percent and change; 8 (network),
 * 5 (unreadable) or 3 (no quote) otherwise.
 */
public class StockQuoteTask extends Thread {
    /**
     * The four fields are looked up per source, so the bundle keys follow AppConfig.fieldKeys for
     * the current sourceIndex.
     */
    private static final int[] fields = {AppConfig.timeField, AppConfig.priceField,
            AppConfig.changePercentField, AppConfig.changeField};
    private final Handler handler;
    private final String ids;

    public StockQuoteTask(Handler handler, String ids) {
        this.handler = handler;
        this.ids = ids;
    }

    @Override
    public void run() {
        Message msg;
        try {
            String body = QuoteFetcher.read(AppConfig.sources[AppConfig.sourceIndex] + ids);
            // Starts at the first '[' so any prefix before the array is skipped. With no '[' at
            // all, indexOf gives -1, substring throws, and the message becomes 5.
            JSONArray list = new JSONArray(body.substring(body.indexOf('[')));
            Bundle data = new Bundle();
            data.putInt("StockSize", list.length());
            for (int j = 0; j < list.length(); j++) {
                JSONObject q = list.getJSONObject(j);
                data.putString(j + "_id", q.optString("id"));
                for (int f : fields) {
                    // fieldKeys is indexed [field][source], so the same field can use a different
                    // JSON key for each source.
                    String key = AppConfig.fieldKeys[f][AppConfig.sourceIndex];
                    data.putString(j + "_" + key, q.optString(key));
                }
            }
            // An empty array still gets the bundle attached, with StockSize 0, but it is sent as 3
            // instead of 1.
            msg = Message.obtain(handler, list.length() == 0 ? 3 : 1);
            msg.setData(data);
        } catch (IOException e) {
            msg = Message.obtain(handler, 8);
        } catch (Exception e) {
            msg = Message.obtain(handler, 5);
        }
        handler.sendMessage(msg);
    }
}
