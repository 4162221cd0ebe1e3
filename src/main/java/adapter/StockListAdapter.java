/*
 * Turns quote maps into list rows, coloured by theme and by the sign of the row's change. The
 * constructor hands SimpleAdapter no keys or ids, so the base class only inflates or recycles the
 * row. getView does all the binding from its own copies of from and to. The theme can be switched
 * later through setMode, and the static colour helpers are shared with the other adapters and
 * screens.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourstock.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.stock.AppConstants;
import util.NumberParser;

/**
 * Quote rows. View to[i] shows the row's value under from[i]; a text view past the end of from
 * shows "tvTime", and the R.id.ivUp / R.id.ivDown marks show only when the change rises / falls.
 * Price, change and percent are green when the row's "tvChange" is above 0 and red below it; the
 * row is tinted while "uiChange" is "1" (loading) or "2" (just updated).
 */
public class StockListAdapter extends SimpleAdapter {
	private static final String[] SIGNED_KEYS = {"tvStrikePrice", "tvChange", "tvChangePercent"};
	private final String[] from;
	private final int[] to;
	private int theme;

	public StockListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int theme) {
		super(context, data, resource, new String[0], new int[0]);
		this.from = from;
		this.to = to;
		this.theme = theme;
	}

	/**
	 * Only later getView calls see the new theme. Rows already drawn keep their colours until they
	 * are drawn again.
	 */
	public void setMode(int mode) {
		theme = mode;
	}

	/** Plain text colour: black on the light theme, white on the dark one. */
	public static int textColor(int theme) {
		return theme == AppConstants.chartModeLine ? 0xff000000 : 0xffffffff;
	}

	/**
	 * Green above 0, red below 0, the plain text colour at 0: dark green and orange-red on the
	 * light theme, bright green and red on the dark one (the colours of the portfolio totals).
	 */
	public static int signColor(float value, int theme) {
		boolean light = theme == AppConstants.chartModeLine;
		if (value > 0) return light ? 0xff008000 : 0xff00ff00;
		if (value < 0) return light ? 0xffff4000 : 0xffff0000;
		return textColor(theme);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Map data = (Map) getItem(position);
		// One change value drives both the marks and the signed colours. A row whose tvChange
		// parses to 0 shows neither mark and only plain colours.
		float change = NumberParser.parse(String.valueOf(data.get("tvChange")));
		boolean light = theme == AppConstants.chartModeLine;
		Object state = data.get("uiChange");
		if ("1".equals(state)) {
			row.setBackgroundColor(light ? 0xffe0e0e0 : 0xff333333);
		} else if ("2".equals(state)) {
			row.setBackgroundColor(light ? 0xfffff4c0 : 0xff1e3550);
		} else {
			// A recycled row must lose any earlier tint, so the plain case sets a transparent
			// background rather than leaving the old one.
			row.setBackgroundColor(0);
		}
		for (int i = 0; i < to.length; i++) {
			View v = row.findViewById(to[i]);
			if (v instanceof ImageView) {
				// Any ImageView other than R.id.ivUp is treated as the falling mark.
				boolean shown = to[i] == R.id.ivUp ? change > 0 : change < 0;
				v.setVisibility(shown ? View.VISIBLE : View.GONE);
			} else if (v instanceof TextView) {
				String key = i < from.length ? from[i] : "tvTime";
				Object value = data.get(key);
				((TextView) v).setText(value == null ? "" : value.toString());
				((TextView) v).setTextColor(Arrays.asList(SIGNED_KEYS).contains(key) ? signColor(change, theme) : textColor(theme));
			}
		}
		return row;
	}
}
