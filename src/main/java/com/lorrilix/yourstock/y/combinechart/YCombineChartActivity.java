/*
 * Turns the extras into a Yahoo symbol, fetches a month of daily closes on a background thread and
 * draws them in ChartView. The thread always sends exactly one message to ChartHandler on the main
 * looper. Its what code says how far the thread got: 8 if reading failed, 5 if the reply could not
 * be parsed or held no closes, and 1 with the closes and previous close otherwise.
 */
package com.lorrilix.yourstock.y.combinechart;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

import app.stock.AppConstants;
import app.stock.ExchangeMap;
import app.stock.StockPrefs;
import quotes.QuoteFetcher;
import ui.ActionBarHelper;

/**
 * The price history of one stock over a month, drawn as a line with the previous close marked.
 * Extras: stockNumber (a Yahoo symbol, or a legacy number with stockType), stockName, stockType,
 * mYesterdayPrice (used as the previous close when above 0).
 */
public class YCombineChartActivity extends AppCompatActivity {

	ChartView chartView;
	private TextView messageText;
	private String symbol;
	private float yesterdayPrice;
	private ChartHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean light = new StockPrefs(this).getTheme() == AppConstants.chartModeLine;
		setContentView(R.layout.ychart_activity);
		ActionBarHelper.setup(this, R.id.ychart_root);
		findViewById(R.id.ychart_root).setBackgroundColor(light ? Color.WHITE : Color.BLACK);
		Bundle b = getIntent().getExtras();
		// Precondition: the extras carry stockNumber.
		symbol = toYahooSymbol(b.getString("stockNumber").trim(), b.getString("stockType"));
		// An absent mYesterdayPrice reads as 0, which makes the handler fall back to the reply's
		// previous close.
		yesterdayPrice = b.getFloat("mYesterdayPrice");
		((TextView) findViewById(R.id.ychart_title)).setText(symbol + " " + b.getString("stockName"));
		messageText = findViewById(R.id.ychart_message);
		chartView = findViewById(R.id.ychart_view);
		chartView.setColors(light ? Color.BLUE : Color.YELLOW, light ? Color.BLACK : Color.WHITE);
		handler = new ChartHandler();
		fetchChart();
	}

	/**
	 * A symbol already ending in its exchange's Yahoo suffix, or starting with "^", is kept. Else
	 * (GooSingleActivity appends ".HK" to any legacy number) the ".HK" is cut and the symbol built
	 * as YStockMainActivity.refreshQuotes does.
	 */
	private static String toYahooSymbol(String number, String type) {
		String suffix = ExchangeMap.getYahooSuffix(type);
		// Example: "^HSI" is returned unchanged, as is a number already ending in its type's
		// suffix.
		if (number.startsWith("^") || (suffix.length() > 0 && number.endsWith(suffix))) return number;
		if (number.endsWith(".HK")) number = number.substring(0, number.length() - 3);
		String code = type == null ? number : ExchangeMap.mapIndexSymbol(type, number);
		// A mapped code starting with "." becomes an index symbol, such as ".DJI" to "^DJI", and
		// gets no suffix. Any other dots become "-", as in "BRK.B" to "BRK-B", before the suffix
		// is added.
		if (code.startsWith(".")) code = "^" + code.substring(1);
		code = code.replace(".", "-");
		return code.startsWith("^") ? code : code + suffix;
	}

	private void fetchChart() {
		findViewById(R.id.ychart_progress).setVisibility(View.VISIBLE);
		new Thread(() -> {
			// Starts as 8, so a failure while reading reports a network problem.
			Message msg = Message.obtain(handler, 8);
			try {
				String body = QuoteFetcher.read("https://query1.finance.yahoo.com/v8/finance/chart/"
						+ URLEncoder.encode(symbol, "UTF-8") + "?range=1mo&interval=1d");
				// Set once the body is read, so any JSON error from here on reports an unreadable
				// reply.
				msg.what = 5;
				JSONObject result = new JSONObject(body).getJSONObject("chart")
						.getJSONArray("result").getJSONObject(0);
				JSONArray close = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0)
						.getJSONArray("close");
				// Days without a close come as null and are left out.
				float[] closes = new float[close.length()];
				int n = 0;
				for (int i = 0; i < close.length(); i++) {
					if (!close.isNull(i)) closes[n++] = (float) close.getDouble(i);
				}
				// Example: closes [10, null, 11] fill the first two slots and are copied into
				// points [10, 11].
				float[] points = new float[n];
				System.arraycopy(closes, 0, points, 0, n);
				Bundle data = new Bundle();
				data.putFloatArray("closes", points);
				// A missing chartPreviousClose becomes NaN, which ChartView treats as no dashed
				// line.
				data.putFloat("previousClose", (float) result.getJSONObject("meta").optDouble("chartPreviousClose", Double.NaN));
				msg.setData(data);
				msg.what = n > 0 ? 1 : 5;
			} catch (Exception e) {
			}
			// Sent outside the try, so every path, success or caught exception, reports back
			// exactly once.
			msg.sendToTarget();
		}).start();
	}

	/** 1: the closes; 5: unreadable reply; 8: network failure or unknown symbol. */
	public class ChartHandler extends Handler {
		public ChartHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The spinner is hidden for every outcome.
			findViewById(R.id.ychart_progress).setVisibility(View.GONE);
			if (msg.what == 1) {
				Bundle data = msg.getData();
				chartView.setData(data.getFloatArray("closes"), yesterdayPrice > 0 ? yesterdayPrice : data.getFloat("previousClose"));
			} else {
				messageText.setText(msg.what == 5 ? R.string.ychart_format_error : R.string.ychart_load_failed);
				messageText.setVisibility(View.VISIBLE);
			}
		}
	}
}
