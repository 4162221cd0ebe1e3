/*
 * Binds rows like a plain SimpleAdapter, then recolours every bound view that is a TextView with
 * StockListAdapter.textColor for the theme fixed at construction.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose text follows the theme: dark text on the light theme
 * (AppConstants.chartModeLine), light text on the dark one.
 */
public class StockAdapter extends SimpleAdapter {
	private final int[] to;
	private final int theme;

	public StockAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int theme) {
		super(context, data, resource, from, to);
		this.to = to;
		this.theme = theme;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// This runs on every call, recycled rows included, so each row always takes this adapter's
		// theme colour. Ids in to that are not TextViews are left alone.
		for (int id : to) {
			View v = row.findViewById(id);
			if (v instanceof TextView) {
				((TextView) v).setTextColor(StockListAdapter.textColor(theme));
			}
		}
		return row;
	}
}
