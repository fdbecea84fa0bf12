/*
 * Draws a row of step dots, the segments that join them and a label under each dot, at a fixed
 * height scaled by screen density. The setters only store values. Nothing changes on screen until
 * drawView asks for a new layout and a redraw, after which onMeasure and onDraw read the stored
 * fields. One shared Paint is reused for every shape, so each drawing step sets its colour just
 * before it draws.
 */
package com.calrador.mobile.customer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The booking step bar: one dot per label on a horizontal bar, with each label under its dot.
 * Dots, bar segments and labels up to the completed position are drawn in the progress and label
 * colours, the rest in the bar colour. The setters return the view so they can be chained;
 * drawView redraws it with the current values.
 */
public class StepsView extends View {

    private String[] mLabels = new String[0];
    /**
     * Index of the last completed step: segment i is coloured when i < this value and dot i when i
     * <= it, so at the default 0 the first dot is coloured but no segment is.
     */
    private int mCompletedPosition;
    private int mBarColor = Color.LTGRAY;
    private int mProgressColor = Color.GREEN;
    private int mLabelColor = Color.GREEN;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, read once at construction; every size in onMeasure and onDraw is a dp figure
     * multiplied by it.
     */
    private final float mDensity;

    public StepsView(Context context) {
        this(context, null);
    }

    public StepsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The array is kept as given, not copied, and its length sets the number of steps; it must not
     * be null, since onDraw reads its length.
     */
    public StepsView setLabels(String[] labels) {
        mLabels = labels;
        return this;
    }

    public StepsView setCompletedPosition(int completedPosition) {
        mCompletedPosition = completedPosition;
        return this;
    }

    public StepsView setBarColorIndicator(int barColor) {
        mBarColor = barColor;
        return this;
    }

    public StepsView setProgressColorIndicator(int progressColor) {
        mProgressColor = progressColor;
        return this;
    }

    public StepsView setLabelColorIndicator(int labelColor) {
        mLabelColor = labelColor;
        return this;
    }

    /**
     * Call this after the setters: requestLayout lets onMeasure run again and invalidate schedules
     * onDraw.
     */
    public void drawView() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is 56 dp plus vertical padding, e.g. 168 px at density 3 with no padding;
        // resolveSize lets an exact or smaller parent limit take over, while the width is whatever
        // the spec gives.
        int height = (int) (56 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mLabels.length;
        // With no labels there are no cells, so nothing is drawn and no width is split by zero.
        if (count == 0) {
            return;
        }

        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each step gets an equal cell with its dot at the centre, e.g. 300 px across 3 labels
        // gives 100 px cells and dots at 50, 150 and 250 px past the left padding.
        float cellWidth = width / count;
        float radius = 8 * mDensity;
        float barY = getPaddingTop() + 16 * mDensity;
        // The label baseline sits 18 dp below the bottom of the dot.
        float labelY = barY + radius + 18 * mDensity;

        // bar segments between neighbouring dots
        mPaint.setStrokeWidth(3 * mDensity);
        // There are count - 1 segments, each running from one dot's centre to the next; they are
        // drawn before the dots so the dots cover their ends.
        for (int i = 0; i < count - 1; i++) {
            float startX = left + cellWidth * i + cellWidth / 2;
            float endX = startX + cellWidth;
            mPaint.setColor(i < mCompletedPosition ? mProgressColor : mBarColor);
            canvas.drawLine(startX, barY, endX, barY, mPaint);
        }

        mPaint.setTextSize(13 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            float centerX = left + cellWidth * i + cellWidth / 2;
            boolean done = i <= mCompletedPosition;
            mPaint.setColor(done ? mProgressColor : mBarColor);
            canvas.drawCircle(centerX, barY, radius, mPaint);
            mPaint.setColor(done ? mLabelColor : mBarColor);
            canvas.drawText(mLabels[i], centerX, labelY, mPaint);
        }
    }
}
