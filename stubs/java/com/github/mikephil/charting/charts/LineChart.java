// Stand-in for MPAndroidChart (the 2.1.x API the app was written for), which no registry serves: a
// plain line chart view. It keeps the LineData it is given (getData) and draws it without
// interaction or animation: the background, each data set as a polyline with its points and value
// labels (through the data's ValueFormatter), and the x labels at the axis position, skipping
// labelsToSkip after each one drawn. Setters for what it doesn't draw only store their values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private LineData mData;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private int mBorderColor = Color.BLACK;
    private String mDescription = "";
    private boolean mAutoScaleMinMax;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /**
     * The axis returned here is never drawn, so its settings change nothing on screen, unlike
     * MPAndroidChart, where the right Y axis draws its labels beside the content.
     */
    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    /**
     * The description is stored but never drawn, unlike MPAndroidChart, which draws it in a corner
     * of the chart.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMax = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Shows the data at once: this chart does not animate. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * In MPAndroidChart this also recomputes the min, max and axis ranges; here onDraw computes
     * them on every draw, so only a redraw is asked for.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float margin = 16 * mDensity;
        mViewPortHandler.setContentRect(margin, margin, w - margin, h - 2 * margin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF area = mViewPortHandler.getContentRect();
        if (mData == null || area.width() <= 0 || area.height() <= 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mGridBackgroundColor);
        // Only the background is filled; unlike MPAndroidChart, no grid lines and no legend are
        // drawn.
        canvas.drawRect(area, mPaint);

        List<String> xVals = mData.getXVals();
        float step = xVals.size() > 1 ? area.width() / (xVals.size() - 1) : 0;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (!mAutoScaleMinMax || min > 0) {
            min = Math.min(min, 0);
        }
        float range = max > min ? max - min : 1;

        ValueFormatter formatter = mData.getValueFormatter();
        List<LineDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            LineDataSet set = sets.get(i);
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = area.left + e.getXIndex() * step;
                float y = area.bottom - (e.getVal() - min) / range * area.height();
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(set.getValueTextSize() * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getYVals()) {
                float x = area.left + e.getXIndex() * step;
                float y = area.bottom - (e.getVal() - min) / range * area.height();
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleSize() * mDensity, mPaint);
                String label = formatter != null
                        ? formatter.getFormattedValue(e.getVal(), e, i, mViewPortHandler)
                        : String.valueOf(e.getVal());
                mPaint.setColor(set.getColor());
                canvas.drawText(label, x, y - set.getCircleSize() * mDensity - 2 * mDensity, mPaint);
            }
        }

        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize(10 * mDensity);
        float labelY = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? area.bottom + 14 * mDensity : area.top - 4 * mDensity;
        for (int i = 0; i < xVals.size(); i += mXAxis.getLabelsToSkip() + 1) {
            canvas.drawText(xVals.get(i), area.left + i * step, labelY, mPaint);
        }
    }
}
