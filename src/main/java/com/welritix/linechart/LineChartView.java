/*
 * Maps chart-unit coordinates onto a plot rectangle inside the view and draws the grid, the x
 * labels and then each line, clipped to that rectangle. Per-axis settings sit in two-element
 * arrays indexed by X and Y; the constructor fills them from styled attributes, and setGridSize
 * changes them later. setViewPort sets the unit range that toX and toY stretch across the plot,
 * whose edges are found again from paddings, label sizes and fixed gaps on every call. Touches go
 * to a GestureDetector, whose single-tap handler looks through all lines for the nearest shown
 * point within reach and passes it to the listener.
 */
package com.welritix.linechart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velvetor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws lines of points inside a viewport of chart units, over a grid with value labels.
 * "horizontal" attributes are those of the x axis (grid lines at x steps, labels below the chart),
 * "vertical" ones those of the y axis (grid lines at y steps, labels on the left). A tap near a
 * point reports it with its line and redraws.
 */
public class LineChartView extends View {

	public interface OnChartPointClickListener {
		void onPointClick(LinePoint selectedPoint, Line selectedLine);
	}

	/**
	 * Indexes into every two-element per-axis array below.
	 */
	private static final int X = 0, Y = 1;

	private List<Line> lines = new ArrayList<Line>();
	private SparseArray<String> horValues = new SparseArray<String>();
	private OnChartPointClickListener pointClickListener;
	private GestureDetector gestureDetector;
	private float density;

	// viewport in chart units
	private float left = 0, bottom = 0, right = 100, top = 100;
	// per axis: grid on, step, sublines on and count between two grid lines, labels on
	private boolean[] grid = new boolean[2];
	private float[] step = new float[2];
	private boolean[] sublines = new boolean[2];
	private int[] sublinesCount = new int[2];
	private boolean[] values = new boolean[2];
	private Paint[] gridPaint = new Paint[2];
	private Paint[] sublinesPaint = new Paint[2];
	private Paint[] valuesPaint = new Paint[2];

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineChartView);
		grid[X] = a.getBoolean(R.styleable.LineChartView_horizontal_grid, true);
		grid[Y] = a.getBoolean(R.styleable.LineChartView_vertical_grid, true);
		// With the default viewport of 0 to 100, a step of 10 draws 11 grid lines per axis: 0, 10,
		// …, 100.
		step[X] = a.getFloat(R.styleable.LineChartView_horizontal_grid_step, 10);
		step[Y] = a.getFloat(R.styleable.LineChartView_vertical_grid_step, 10);
		sublines[X] = a.getBoolean(R.styleable.LineChartView_horizontal_grid_sublines, false);
		sublines[Y] = a.getBoolean(R.styleable.LineChartView_vertical_grid_sublines, false);
		sublinesCount[X] = a.getInt(R.styleable.LineChartView_horizontal_grid_sublines_count, 0);
		sublinesCount[Y] = a.getInt(R.styleable.LineChartView_vertical_grid_sublines_count, 0);
		values[X] = a.getBoolean(R.styleable.LineChartView_horizontal_values, true);
		values[Y] = a.getBoolean(R.styleable.LineChartView_vertical_values, true);
		gridPaint[X] = paint(a.getColor(R.styleable.LineChartView_horizontal_grid_color, 0xFFCCCCCC),
				a.getDimension(R.styleable.LineChartView_horizontal_grid_thikness, density));
		gridPaint[Y] = paint(a.getColor(R.styleable.LineChartView_vertical_grid_color, 0xFFCCCCCC),
				a.getDimension(R.styleable.LineChartView_vertical_grid_thikness, density));
		sublinesPaint[X] = paint(a.getColor(R.styleable.LineChartView_horizontal_grid_sublines_color, 0xFFEEEEEE),
				a.getDimension(R.styleable.LineChartView_horizontal_grid_sublines_thikness, density / 2));
		sublinesPaint[Y] = paint(a.getColor(R.styleable.LineChartView_vertical_grid_sublines_color, 0xFFEEEEEE),
				a.getDimension(R.styleable.LineChartView_vertical_grid_sublines_thikness, density / 2));
		valuesPaint[X] = paint(a.getColor(R.styleable.LineChartView_horizontal_values_color, 0xFF616161), 0);
		valuesPaint[X].setTextSize(a.getDimension(R.styleable.LineChartView_horizontal_values_size, 10 * density));
		valuesPaint[X].setTextAlign(Paint.Align.CENTER);
		valuesPaint[Y] = paint(a.getColor(R.styleable.LineChartView_vertical_values_color, 0xFF616161), 0);
		valuesPaint[Y].setTextSize(a.getDimension(R.styleable.LineChartView_vertical_values_size, 10 * density));
		// Right alignment puts the end of each y label at plotLeft minus 4dp, just left of the
		// plot.
		valuesPaint[Y].setTextAlign(Paint.Align.RIGHT);
		a.recycle();

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true here makes the detector report the down event as handled, so the
				// view keeps getting the rest of the gesture and a tap can be recognised.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// False when no point is hit or no listener is set, which lets onTouchEvent fall
				// back to the View's own handling.
				return clickPoint(e.getX(), e.getY());
			}
		});
	}

	private static Paint paint(int color, float width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		return paint;
	}

	public void setOnPointClickListener(OnChartPointClickListener listener) {
		pointClickListener = listener;
	}

	/** Labels below the chart, keyed by their x in chart units. */
	public void setHorValuesText(SparseArray<String> horValues) {
		this.horValues = horValues;
		invalidate();
	}

	public void addLine(Line line) {
		lines.add(line);
		invalidate();
	}

	/** The part of the chart shown, in chart units. */
	public void setViewPort(int left, int bottom, int right, int top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
		invalidate();
	}

	/** Grid steps in chart units, and sublines drawn between two grid lines (0 for none). */
	public void setGridSize(int xStep, int xSublines, int yStep, int ySublines) {
		step[X] = xStep;
		step[Y] = yStep;
		sublinesCount[X] = xSublines;
		sublinesCount[Y] = ySublines;
		sublines[X] = xSublines > 0;
		sublines[Y] = ySublines > 0;
		invalidate();
	}

	private float plotLeft() {
		// The left margin is the width of the label for top plus 6dp; with top 100, that is the
		// width of "100" plus 6dp.
		return getPaddingLeft() + (values[Y] ? valuesPaint[Y].measureText(label(top)) + 6 * density : 0);
	}

	private float plotRight() {
		return getWidth() - getPaddingRight() - 8 * density;
	}

	private float plotTop() {
		return getPaddingTop() + 24 * density;
	}

	private float plotBottom() {
		// The bottom margin holds the x labels: their text size plus 6dp, or nothing when they are
		// off.
		return getHeight() - getPaddingBottom() - (values[X] ? valuesPaint[X].getTextSize() + 6 * density : 0);
	}

	private float toX(float x) {
		// Linear mapping: with left 0, right 100 and a plot from 40 to 340 px, x = 25 maps to 40 +
		// 0.25 × 300 = 115 px.
		return plotLeft() + (x - left) / (right - left) * (plotRight() - plotLeft());
	}

	private float toY(float y) {
		// Inverted, because pixel y grows downward: y equal to bottom lands on plotBottom, y equal
		// to top on plotTop.
		return plotBottom() - (y - bottom) / (top - bottom) * (plotBottom() - plotTop());
	}

	private static String label(float value) {
		// Whole values drop the decimal: 10.0 gives "10" and 2.5 gives "2.5".
		return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// An empty or inverted viewport would make toX or toY divide by zero or flip, so nothing
		// is drawn.
		if (right <= left || top <= bottom) {
			return;
		}
		drawGrid(canvas);
		for (int i = 0; i < horValues.size(); i++) {
			int x = horValues.keyAt(i);
			// Keys are whole chart units, and only labels inside the viewport are drawn.
			if (values[X] && x >= left && x <= right) {
				// kept whole inside the view at both ends
				float half = valuesPaint[X].measureText(horValues.valueAt(i)) / 2;
				// For example, a 40 px wide label whose toX is 5 moves to px 20, so its left edge
				// lands on 0.
				float px = Math.max(half, Math.min(getWidth() - half, toX(x)));
				// The baseline sits one descent above the bottom padding, so descenders stay
				// inside the view.
				canvas.drawText(horValues.valueAt(i), px, getHeight() - getPaddingBottom()
						- valuesPaint[X].descent(), valuesPaint[X]);
			}
		}
		canvas.save();
		// The clip cuts lines and point circles at the plot's sides and bottom, but it runs up to
		// the view's top, so content above plotTop still shows in the top gap.
		canvas.clipRect(plotLeft(), 0, plotRight(), plotBottom());
		for (Line line : lines) {
			drawLine(canvas, line);
		}
		canvas.restore();
	}

	private void drawGrid(Canvas canvas) {
		for (int axis = X; axis <= Y; axis++) {
			float from = axis == X ? left : bottom;
			float to = axis == X ? right : top;
			if (step[axis] <= 0) {
				continue;
			}
			// The spacing of all lines: step 10 with 4 sublines gives a line every 2 units, and
			// every fifth one is a main grid line.
			float subStep = step[axis] / (sublinesCount[axis] + 1);
			// Starts at the first multiple of subStep at or above from; the subStep/1000 slack
			// keeps the line at `to` even when repeated float addition lands slightly past it.
			for (float v = (float) Math.ceil(from / subStep) * subStep; v <= to + subStep / 1000; v += subStep) {
				// A value counts as a main line when it lies within 0.001 of a whole number of
				// steps, which absorbs float drift from the loop.
				boolean main = Math.abs(v / step[axis] - Math.round(v / step[axis])) < 0.001f;
				if (!main && !sublines[axis]) {
					continue;
				}
				Paint paint = main ? gridPaint[axis] : sublinesPaint[axis];
				// The grid flag decides only whether lines are drawn: y labels below still appear
				// with the y grid off, and x labels come from horValues, not from this loop.
				if (axis == X && grid[X]) {
					canvas.drawLine(toX(v), plotTop(), toX(v), plotBottom(), paint);
				} else if (axis == Y && grid[Y]) {
					canvas.drawLine(plotLeft(), toY(v), plotRight(), toY(v), paint);
				}
				if (axis == Y && main && values[Y]) {
					// ascent is negative, so subtracting half of it moves the baseline down and
					// centres the label on the grid line.
					canvas.drawText(label(v), plotLeft() - 4 * density, toY(v) - valuesPaint[Y].ascent() / 2,
							valuesPaint[Y]);
				}
			}
		}
	}

	private void drawLine(Canvas canvas, Line line) {
		List<LinePoint> points = line.getPoints();
		if (points.isEmpty()) {
			return;
		}
		Path path = new Path();
		// Points are joined in list order, with no sorting by x.
		for (int i = 0; i < points.size(); i++) {
			LinePoint p = points.get(i);
			if (i == 0) {
				path.moveTo(toX(p.x), toY(p.y));
			} else {
				path.lineTo(toX(p.x), toY(p.y));
			}
		}
		if (line.isFilled()) {
			// The fill copies the line's path and closes it down to plotBottom under the last and
			// the first point; it is drawn before the stroke so the line stays on top.
			Path fill = new Path(path);
			fill.lineTo(toX(points.get(points.size() - 1).x), plotBottom());
			fill.lineTo(toX(points.get(0).x), plotBottom());
			fill.close();
			canvas.drawPath(fill, line.filledPaint);
		}
		canvas.drawPath(path, line.getPaint());
		for (LinePoint p : points) {
			// Drawn after the path so the circles cover the line; points outside the x range get
			// no marker.
			if (p.x >= left && p.x <= right) {
				p.draw(canvas, toX(p.x), toY(p.y));
			}
		}
	}

	/** Reports the shown point nearest to a tap, if one lies within reach of it. */
	private boolean clickPoint(float px, float py) {
		LinePoint nearest = null;
		Line nearestLine = null;
		float best = 0;
		for (Line line : lines) {
			for (LinePoint p : line.getPoints()) {
				// At least 16dp, so small markers stay easy to hit; the default 5dp radius gives a
				// 16dp reach.
				float reach = Math.max(p.radiusPx(), 16 * density);
				float d = (float) Math.hypot(toX(p.x) - px, toY(p.y) - py);
				// A closer hit must be strictly nearer, so on equal distances the earliest line
				// and point win.
				if (p.x >= left && p.x <= right && d <= reach && (nearest == null || d < best)) {
					nearest = p;
					nearestLine = line;
					best = d;
				}
			}
		}
		if (nearest == null || pointClickListener == null) {
			return false;
		}
		pointClickListener.onPointClick(nearest, nearestLine);
		// Redraws after the listener runs, so changes it makes to points appear.
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The View's own handling runs only when the detector does not take the event.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
