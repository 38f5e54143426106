package com.welritix.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One point of a Line, in chart units. When visible it is drawn as a circle of the given radius
 * (dp); when its text is visible, the text is drawn above it.
 */
public class LinePoint {

	public enum Type {
		CIRCLE
	}

	int x;
	int y;
	private float density;
	private int radius = 5;
	private boolean visible;
	private boolean textVisible;
	private String text = "";
	private Type type = Type.CIRCLE;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LinePoint(Context context, int x, int y) {
		this.x = x;
		this.y = y;
		density = context.getResources().getDisplayMetrics().density;
		fillPaint.setColor(0xFFFFFFFF);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2 * density);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getY() {
		return y;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTextVisible(boolean textVisible) {
		this.textVisible = textVisible;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public Paint getTextPaint() {
		return textPaint;
	}

	/** Radius in pixels. */
	float radiusPx() {
		return radius * density;
	}

	/** Draws the point at the given pixel position. */
	void draw(Canvas canvas, float px, float py) {
		if (visible && type == Type.CIRCLE) {
			canvas.drawCircle(px, py, radiusPx(), fillPaint);
			canvas.drawCircle(px, py, radiusPx(), strokePaint);
		}
		if (textVisible) {
			canvas.drawText(text, px, py - radiusPx() - 4 * density, textPaint);
		}
	}
}
