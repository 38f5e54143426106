package com.welritix.linechart;

import android.content.Context;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of points in chart units, drawn in its paint's colour; when filled, the area below it
 * is painted in the fill colour.
 */
public class Line {

	private List<LinePoint> points = new ArrayList<LinePoint>();
	private float density;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean filled;
	Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Line(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		filledPaint.setStyle(Paint.Style.FILL);
	}

	public Line setColor(int color) {
		paint.setColor(color);
		return this;
	}

	public Line setFilled(boolean filled) {
		this.filled = filled;
		return this;
	}

	public Line setFilledColor(int color) {
		filledPaint.setColor(color);
		return this;
	}

	public Line setStrokeWidth(int width) {
		paint.setStrokeWidth(width * density);
		return this;
	}

	public List<LinePoint> getPoints() {
		return points;
	}

	public void addPoint(LinePoint point) {
		points.add(point);
	}

	public Paint getPaint() {
		return paint;
	}

	boolean isFilled() {
		return filled;
	}
}
