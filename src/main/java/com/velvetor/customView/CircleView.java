/*
 * Draws a 240-degree dial with 41 ticks, a knob and the current value, and lets the user drag
 * around it to pick one of 41 steps shown as 10 to 50. onMeasure sizes the circles from the width
 * and precomputes the ticks, so drawing relies on a measure pass having run. Touches go through
 * reportLevel, which turns the touch angle into a step, redraws and notifies the listener;
 * setValue sets the step directly. Angles start at the left horizontal and grow upward: -30 is
 * lower left, 90 is top, 210 is lower right.
 */
package com.velvetor.customView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.velvetor.R;

import java.util.ArrayList;
import java.util.List;

public class CircleView extends View {

    /**
     * Lower bound on the width when the parent leaves the size open; the upper bound is the screen
     * width.
     */
    private static final int MIN_WIDTH = 300;
    /**
     * Every fifth tick is a major one with a numeric label, giving nine labels across the 41
     * ticks.
     */
    private static final int SPECVALUE = 5;
    /**
     * Number of 6-degree steps across the 240-degree sweep (240 / 40); ticks and the step index
     * run from 0 to 40.
     */
    private static final int SCALECOUNTS = 40;

    public static enum FontType {
        VALUE,
        UNIT
    }

    /**
     * Endpoints of one tick; index is the label slot 0 to 8 for major ticks and stays -1 for minor
     * ones, which onDraw leaves unlabelled.
     */
    class ScaleLines {
        public float startX;
        public float startY;
        public float stopX;
        public float stopY;
        public int index = -1;
    }

    private Paint mOutterPaint;
    private Paint mCrudePaint;
    private Paint mInnerPaint;
    private Paint mBluePaint;
    private Paint mScalePaint;
    private int mOrientation = -1;
    /**
     * Set in onMeasure: outer is 30% of the width, inner a third of that, and the thick arc sits 5
     * px outside the outer circle.
     */
    private int mOuterRadius;
    private int mInnerRadius;
    private int mCrudeRadius;
    /**
     * Centre of the knob, recomputed by resetRularPoints on every draw.
     */
    private float mRulerX, mRulerY;
    private int mRulerRadius = 10;
    private Paint mNumberPaint;
    /**
     * Label size cache, measured on the first draw and reused while both values are nonzero.
     */
    private float mMaxTextWidth = 0, mMaxTextHeight = 0;

    private int screenWidth;
    @SuppressWarnings("unused")
    private int screenHeight;

    private float mValueFontSize = 50;
    private float mUnitFontSize = 30;
    private int centerX;
    private int centerY;

    /**
     * Current step, 0 to 40 when set by touch; the shown number and the listener level are index +
     * 10.
     */
    private int index;

    private List<ScaleLines> lineLists = new ArrayList<ScaleLines>();
    private String value;

    public CircleView(Context context) {

        super(context);
        initCircleResources(context);
    }

    public CircleView(Context context, AttributeSet attrs) {

        super(context, attrs);
        initCircleResources(context);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initCircleResources(context);

    }

    // 档位变化监听器对象
    public OnLevelStatusListener onLevelStatusListener = null;

    // 设置档位变化监听器
    public void setOnLevelStatusListener(OnLevelStatusListener onLevelStatusListener) {
        this.onLevelStatusListener = onLevelStatusListener;
    }

    // 档位变化监听器接口
    public interface OnLevelStatusListener {
        // 档位改变回调
        void onLevelStatusChanged(int level);
    }

    @SuppressWarnings("deprecation")
	private void initCircleResources(Context context) {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // The screen width caps the size chosen in onMeasure.
        screenWidth = point.x;
        screenHeight = point.y;
        mOrientation = wm.getDefaultDisplay().getRotation();

        mOutterPaint = new Paint();
        mOutterPaint.setStrokeWidth(3);
        mOutterPaint.setColor(Color.WHITE);
        mOutterPaint.setStyle(Style.STROKE);
        mOutterPaint.setAntiAlias(true);

        mCrudePaint = new Paint();
        mCrudePaint.setStrokeWidth(10);
        mCrudePaint.setColor(Color.WHITE);
        mCrudePaint.setStyle(Style.STROKE);
        mCrudePaint.setAntiAlias(true);

        mInnerPaint = new Paint();
        mInnerPaint.setStyle(Style.FILL);
        mInnerPaint.setColor(Color.WHITE);
        mInnerPaint.setAntiAlias(true);

        mScalePaint = new Paint();
        mScalePaint.setStyle(Style.FILL);
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setAlpha(200);
        mScalePaint.setAntiAlias(true);

        // Its text size is overwritten in onDraw with the value and unit font sizes.
        mBluePaint = new Paint();
        mBluePaint.setTextSize(45);
        mBluePaint.setAntiAlias(true);
        mBluePaint.setColor(getResources().getColor(R.color.blue));

        mNumberPaint = new Paint();
        mNumberPaint.setTextSize(30);
        mNumberPaint.setColor(Color.WHITE);
        mNumberPaint.setAntiAlias(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize;
        int widthmode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A zero dimension keeps the previous geometry and tick list.
        if (widthSize == 0 || heightSize == 0) {
            return;
        }

        // With room left open, a width of 1200 on a 1080-wide screen becomes 1080 and 200 becomes
        // 300, and the height is forced equal for a square dial; with EXACTLY both sizes stay as
        // given.
        if (widthmode == MeasureSpec.AT_MOST || widthmode == MeasureSpec.UNSPECIFIED) {
            if (widthSize > screenWidth) {
                widthSize = screenWidth;
            } else if (widthSize < MIN_WIDTH) {
                widthSize = MIN_WIDTH;
            }
            heightSize = widthSize;
        }

        // These only set drawing geometry; the measured size comes from super.onMeasure above. For
        // a width of 600 the centre is (300, 300), the outer radius 180, the inner 60 and the arc
        // radius 185.
        centerX = widthSize / 2;
        centerY = heightSize / 2;
        mOuterRadius = (int) (widthSize * 0.3);
        mInnerRadius = (mOuterRadius / 3);
        mCrudeRadius = (mOuterRadius + 5);

        // Cleared because measuring can run many times; tick i sits at i*6-30 degrees, so i=0 is
        // -30 and i=40 is 210, and i = 0, 5, ..., 40 get label slots 0 to 8.
        lineLists.clear();
        int index = 0;
        for (int i = 0; i <= SCALECOUNTS; i++) {
            ScaleLines scalelines = getScaleLine(i * (240 / SCALECOUNTS) - 30);
            if (i % SPECVALUE == 0) {
                scalelines.index = index;
                index++;
            }
            lineLists.add(scalelines);
        }

        invalidate();

    }

    /**
     * Places the knob centre 15 px inside the outer circle. All four branches reduce to x =
     * centerX - r*cos(a) and y = centerY - r*sin(a); for example, a = 90 with r = 165 and centre
     * (300, 300) gives (300, 135).
     */
    private void resetRularPoints(int angel) {

        mRulerX = 0;
        mRulerY = 0;
        if (angel <= 0) {
            mRulerX = (float) (centerX - (mOuterRadius - 15)
                    * Math.cos(Math.toRadians(Math.abs(angel))));
            mRulerY = (float) (centerY + (mOuterRadius - 15)
                    * Math.sin(Math.toRadians(Math.abs(angel))));
        } else if (angel > 0 && angel <= 90) {
            mRulerX = (float) (centerX - (mOuterRadius - 15)
                    * Math.cos(Math.toRadians(Math.abs(angel))));
            mRulerY = (float) (centerY - (mOuterRadius - 15)
                    * Math.sin(Math.toRadians(Math.abs(angel))));
        } else if (angel > 90 && angel < 180) {
            mRulerX = (float) (centerX + (mOuterRadius - 15)
                    * Math.abs(Math.cos(Math.toRadians(angel))));
            mRulerY = (float) (centerY - (mOuterRadius - 15)
                    * Math.sin(Math.toRadians(Math.abs(angel))));
        } else {
            mRulerX = (float) (centerX + (mOuterRadius - 15)
                    * Math.abs(Math.cos(Math.toRadians(angel))));
            mRulerY = (float) (centerY + (mOuterRadius - 15)
                    * Math.abs(Math.sin(Math.toRadians(angel))));
        }

    }

    /**
     * One tick runs outward from 10 px beyond the thick arc, and both ends use the same formula as
     * resetRularPoints. Ticks at -30, 30, 90, 150 and 210 (i = 0, 10, 20, 30, 40) are 20 px long,
     * the rest 10.
     */
    private ScaleLines getScaleLine(int angel) {

        float startX, startY, endX, endY;
        int lineLength = 10;

        if (angel == -30 || angel == 30 || angel == 90 || angel == 150 || angel == 210)
            lineLength = 20;

        if (angel <= 0) {
            startX = (float) (centerX - (mCrudeRadius + 10)
                    * Math.cos(Math.toRadians(Math.abs((angel)))));
            startY = (float) (centerY + (mCrudeRadius + 10)
                    * Math.sin(Math.toRadians(Math.abs((angel)))));

            endX = (float) (centerX - (mCrudeRadius + 10 + lineLength)
                    * Math.cos(Math.toRadians(Math.abs((angel)))));
            endY = (float) (centerY + (mCrudeRadius + 10 + lineLength)
                    * Math.sin(Math.toRadians(Math.abs((angel)))));
        } else if (angel > 0 && angel <= 90) {
            startX = (float) (centerX - (mCrudeRadius + 10)
                    * Math.cos(Math.toRadians(Math.abs(angel))));
            startY = (float) (centerY - (mCrudeRadius + 10)
                    * Math.sin(Math.toRadians(Math.abs(angel))));

            endX = (float) (centerX - (mCrudeRadius + 10 + lineLength)
                    * Math.cos(Math.toRadians(Math.abs(angel))));
            endY = (float) (centerY - (mCrudeRadius + 10 + lineLength)
                    * Math.sin(Math.toRadians(Math.abs(angel))));
        } else if (angel > 90 && angel < 180) {
            startX = (float) (centerX + (mCrudeRadius + 10)
                    * Math.abs(Math.cos(Math.toRadians(angel))));
            startY = (float) (centerY - (mCrudeRadius + 10)
                    * Math.sin(Math.toRadians(Math.abs(angel))));

            endX = (float) (centerX + (mCrudeRadius + 10 + lineLength)
                    * Math.abs(Math.cos(Math.toRadians(angel))));
            endY = (float) (centerY - (mCrudeRadius + 10 + lineLength)
                    * Math.sin(Math.toRadians(Math.abs(angel))));
        } else {
            startX = (float) (centerX + (mCrudeRadius + 10)
                    * Math.abs(Math.cos(Math.toRadians(angel))));
            startY = (float) (centerY + (mCrudeRadius + 10)
                    * Math.abs(Math.sin(Math.toRadians(angel))));

            endX = (float) (centerX + (mCrudeRadius + 10 + lineLength)
                    * Math.abs(Math.cos(Math.toRadians(angel))));
            endY = (float) (centerY + (mCrudeRadius + 10 + lineLength)
                    * Math.abs(Math.sin(Math.toRadians(angel))));
        }

        ScaleLines scaleLine = new ScaleLines();
        scaleLine.startX = startX;
        scaleLine.startY = startY;
        scaleLine.stopX = endX;
        scaleLine.stopY = endY;
        return scaleLine;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true for every event, ACTION_DOWN included, keeps the rest of the drag coming
        // to this view; only DOWN and MOVE change the level.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            reportLevel(event.getX(), event.getY());
        }
        return true;
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (canvas == null)
            return;

        canvas.drawCircle(centerX, centerY, mOuterRadius, mOutterPaint);

        canvas.drawCircle(centerX, centerY, mInnerRadius, mInnerPaint);

        final RectF arcRectF = new RectF(centerX - mCrudeRadius, centerY - mCrudeRadius, centerX
                + mCrudeRadius, centerY + mCrudeRadius);
        // Canvas arc angles run clockwise from the positive x axis, so starting at 150 and
        // sweeping 240 covers the tick span from lower left over the top to lower right.
        canvas.drawArc(arcRectF, 150, 240, false, mCrudePaint);
        Paint progressPaint = new Paint(mCrudePaint);
        progressPaint.setStrokeWidth(12);
        progressPaint.setColor(getResources().getColor(R.color.gray_line));
        // The overlay covers index*6 degrees, so index 20 draws 120 degrees and ends at the top.
        canvas.drawArc(arcRectF, 150, index * (240 / SCALECOUNTS), false, progressPaint);

        // The knob sits at the same angle where the progress overlay ends.
        resetRularPoints(index * (240 / SCALECOUNTS) - 30);

        canvas.drawCircle(mRulerX, mRulerY, mRulerRadius, mCrudePaint);

        for (int i = 0; i < lineLists.size(); i++) {
            ScaleLines scaleLine = lineLists.get(i);
            canvas.drawLine(scaleLine.startX, scaleLine.startY, scaleLine.stopX, scaleLine.stopY,
                    mScalePaint);
            float textX = scaleLine.stopX;
            float textY = scaleLine.stopY;

            // The width is measured from the current value's text only the first time; later draws
            // keep it.
            if (mMaxTextWidth == 0 || mMaxTextHeight == 0) {
                FontMetrics fm = mNumberPaint.getFontMetrics();
                mMaxTextWidth = mNumberPaint.measureText(String
                        .valueOf((10 + index)));
                mMaxTextHeight = (float) (Math.ceil(fm.descent - fm.top) + 2);
            }

            // Each label slot nudges its text off the dial by a fraction of the cached size:
            // leftward on the left side, upward near the top, rightward on the right. Minor ticks
            // fall to default and get no text.
            switch (scaleLine.index) {
            case 0:
                textX = textX - mMaxTextWidth;
                textY += mMaxTextHeight / 2;
                break;
            case 1:
                textX = textX - mMaxTextWidth;
                textY += mMaxTextHeight / 4;
                break;
            case 2:
                textX = textX - mMaxTextWidth;
                break;
            case 3:
                textX = textX - mMaxTextWidth / 2;
                textY -= mMaxTextHeight / 4;
                break;
            case 4:
                textX = textX - mMaxTextWidth / 2;
                textY -= mMaxTextHeight / 4;
                break;
            case 5:
                textY -= mMaxTextHeight / 4;
                break;
            case 6:
                textX += mMaxTextWidth / 4;
                break;
            case 7:
                textX += mMaxTextWidth / 4;
                textY += mMaxTextHeight / 4;
                break;
            case 8:
                textX += mMaxTextWidth / 4;
                textY += mMaxTextHeight / 2;
                break;
            default:
                continue;
            }
            // Slot k reads 10 + 5k, so slot 0 reads 10 and slot 8 reads 50, matching the centre
            // number 10 + index at steps 0, 5, ..., 40.
            canvas.drawText(String.valueOf(scaleLine.index * 5 + 10), textX, textY,
                    mNumberPaint);

        }

        mBluePaint.setTextSize(mValueFontSize);

        float textWidth = mBluePaint.measureText(String.valueOf(10 + index));
        // The value's baseline is the centre line, and the unit below is lowered by half the value
        // text's height.
        canvas.drawText(String.valueOf(10 + index), centerX - textWidth / 2, centerY, mBluePaint);

        FontMetrics fm = mBluePaint.getFontMetrics();
        double textHeight = Math.ceil(fm.descent - fm.top) + 2;

        mBluePaint.setTextSize(mUnitFontSize);
        float textHzWidth = mBluePaint.measureText("(HZ)");
        canvas.drawText("(HZ)", centerX - textHzWidth / 2,
                (float) (centerY + textHeight / 2), mBluePaint);
    }

    /**
     * Returns a new bitmap scaled separately on each axis with filtering; for example, 200x100 to
     * 100x100 scales by 0.5 and 1.
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    private void reportLevel(float x, float y) {

        double cal = Math.sqrt((Math.pow(Math.abs(x - centerX), 2) + Math.pow(Math.abs(y - centerY),
                2)));

        // Touches more than 20 px beyond the outer circle are ignored.
        if (cal > mOuterRadius + 20)
            return;

        double degree;

        // The quadrant split rebuilds the dial angle: left-below gives 0 to -90, left-above 0 to
        // 90, right-above 90 to 180, right-below 180 to 270. Straight above the centre, atan of
        // infinity gives 90; straight below gives 270 and is dropped.
        if (x < centerX && y > centerY) {
            degree = -(Math.toDegrees(Math.atan(Math.abs(y - centerY) / Math.abs(centerX - x))));
        } else if (x < centerX && y <= centerY) {
            degree = Math.toDegrees(Math.atan(Math.abs(y - centerY) / Math.abs(centerX - x)));
        } else if (x >= centerX && y <= centerY) {
            degree = 180 - (Math.toDegrees(Math.atan(Math.abs(y - centerY) / Math.abs(x - centerX))));
        } else {
            degree = 180 + (Math.toDegrees(Math.atan(Math.abs(y - centerY) / Math.abs(x - centerX))));
        }

        // Up to 10 degrees past the last step on the right is still accepted, and maps to step 40.
        // A touch on the centre itself has no angle (NaN) and is dropped too.
        if (degree < -30 || degree > 220 || Double.isNaN(degree))
            return;

        int index = 0;

        // Keeps the last step whose angle lies below the touch, so the step rounds down and an
        // exact step angle goes to the step before: 45 degrees gives 12 (42 < 45 < 48), exactly 42
        // gives 11, and -30 gives 0.
        for (int i = 0; i <= SCALECOUNTS; i++) {
            if (degree <= i * (240 / SCALECOUNTS) - 30)
                break;
            index = i;
        }

        // The redraw and the callback fire only on change, so a drag within one step reports once;
        // the listener receives 10 to 50.
        if (this.index != index) {
            this.index = index;
            invalidate();
            if (onLevelStatusListener != null)
                onLevelStatusListener.onLevelStatusChanged(index + 10);
        }
    }

    public void setFontSize(FontType type, float fontSize) {

        // Any type other than VALUE sets the unit size.
        if (type == FontType.VALUE)
            mValueFontSize = fontSize;
        else
            mUnitFontSize = fontSize;
        invalidate();
    }

    public void setValue(int index) {

        // Takes the raw step, not the shown number, with no range check and no listener call;
        // getValue returns the same raw step.
        this.index = index;
        invalidate();

    }
    
    public int getValue(){
    	
    	return index;
    }

}
