/*
 * Scales the closes and the previous close into the view's bounds and draws them on each onDraw.
 * The chart activity calls setColors once and then setData, which swaps the data and invalidates
 * so the next draw uses the new points. Sizes are set once in density-scaled pixels, and the text
 * size doubles as the margin for labels and padding.
 */
package com.lorrilix.yourstock.y.combinechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the closing prices as a line across the view and the previous close as a dashed
 * horizontal line, with the highest and lowest value written at the left.
 */
public class ChartView extends View {
	// The drawn points: closes oldest first, and the previous close (NaN: none).
	float[] closes = new float[0];
	float previousClose = Float.NaN;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		closePaint.setStyle(Paint.Style.STROKE);
		closePaint.setColor(Color.RED);
		closePaint.setPathEffect(new DashPathEffect(new float[] { 6 * density, 4 * density }, 0));
		textPaint.setTextSize(12 * density);
	}

	void setColors(int line, int text) {
		linePaint.setColor(line);
		textPaint.setColor(text);
	}

	void setData(float[] closes, float previousClose) {
		this.closes = closes;
		this.previousClose = previousClose;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = closes.length;
		if (n == 0) return;
		float min = closes[0], max = closes[0];
		for (float c : closes) {
			min = Math.min(min, c);
			max = Math.max(max, c);
		}
		// The previous close widens the range, so its dashed line always falls inside the plotted
		// area.
		if (!Float.isNaN(previousClose)) {
			min = Math.min(min, previousClose);
			max = Math.max(max, previousClose);
		}
		float pad = textPaint.getTextSize();
		float left = pad * 5, width = getWidth() - left - pad, height = getHeight() - 2 * pad;
		// A flat series would give a range of 0. Using 1 avoids dividing by zero and puts every
		// point on the top line.
		float range = max > min ? max - min : 1;
		Path path = new Path();
		for (int i = 0; i < n; i++) {
			// Example: closes 10, 12 and 11 sit at x = left, left + width/2 and left + width. 12
			// is the max, so it is drawn at y = pad, and 10 at pad + height. A single close is
			// centred.
			float x = left + (n > 1 ? width * i / (n - 1) : width / 2);
			float y = pad + height * (max - closes[i]) / range;
			if (i == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		canvas.drawPath(path, linePaint);
		if (!Float.isNaN(previousClose)) {
			float y = pad + height * (max - previousClose) / range;
			canvas.drawLine(left, y, left + width, y, closePaint);
		}
		canvas.drawText(String.valueOf(max), 0, pad, textPaint);
		canvas.drawText(String.valueOf(min), 0, pad + height, textPaint);
	}
}
