/*
 * Binds holdings rows through SimpleAdapter and then recolours every bound TextView. It keeps its
 * own copies of the from and to arrays to know which label each view shows.
 */
package portfolio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;
import util.NumberParser;

/**
 * Holdings rows, bound like SimpleAdapter (view to[i] shows from[i]). The day change
 * ("tvStockChange") and the profit ("tvTotalProfit", "tvProfitChange") are green when above 0
 * and red below it; other text takes the theme's plain colour.
 */
public class PortfolioAdapter extends SimpleAdapter {
	private final String[] from;
	private final int[] to;
	private final int theme;

	public PortfolioAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int theme) {
		super(context, data, resource, from, to);
		this.from = from;
		this.to = to;
		this.theme = theme;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super fills the texts first, so the colour decision below reads the text just bound for
		// this position.
		View row = super.getView(position, convertView, parent);
		// Stops at the shorter of the two arrays, so mismatched lengths never index past either
		// one.
		for (int i = 0; i < to.length && i < from.length; i++) {
			View v = row.findViewById(to[i]);
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				boolean signed = from[i].equals("tvStockChange") || from[i].equals("tvTotalProfit") || from[i].equals("tvProfitChange");
				// A signed column is parsed back from its displayed text; for example, "-1.2" is
				// below 0 and is passed to signColor as a negative number.
				t.setTextColor(signed ? StockListAdapter.signColor(NumberParser.parse(t.getText().toString()), theme) : StockListAdapter.textColor(theme));
			}
		}
		return row;
	}
}
