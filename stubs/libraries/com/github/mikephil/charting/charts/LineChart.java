// Stand-in for MPAndroidChart: only the members this app calls, written from its callers.
// Not drawn: the description, legend, circles, values and highlight; no touch, drag or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set of its LineData as a polyline (filled below when the set asks for it),
 * with dashed grid lines and the labels of the x axis and the left y axis.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * onDraw never reads this: the right axis is not drawn here, whereas MPAndroidChart draws it
     * unless the caller disables it.
     */
    private final YAxis axisRight = new YAxis();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(dp(0.5f));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Ignores its argument, as do the next three setters; MPAndroidChart keeps these flags to turn
     * touch, drag, scaling and pinch zoom on or off, while this view handles no touch at all.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Removes the data; the chart draws nothing until setData is called again. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** No animation: the chart is simply redrawn. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart draws its no-data text when
        // the data is null.
        if (data == null || data.getEntryCount() == 0) return;

        float xMin = data.getXMin();
        float xMax = data.getXMax();
        float yMin = axisLeft.getAxisMinimum(data.getYMin());
        float yMax = axisLeft.getAxisMaximum(data.getYMax());
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;

        // The plot area leaves room for the left labels and the bottom labels.
        float textHeight = textPaint.getTextSize();
        float labelWidth = axisLeft.isEnabled() ? widestLabel(yMin, yMax) + dp(4) : 0f;
        float left = getPaddingLeft() + labelWidth;
        float right = getWidth() - getPaddingRight() - dp(4);
        float top = getPaddingTop() + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? textHeight + dp(4) : 0f);
        if (right <= left || bottom <= top) return;

        drawYAxis(canvas, yMin, yMax, left, right, top, bottom);
        drawXAxis(canvas, xMin, xMax, left, right, top, bottom);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0) continue;
            Path line = new Path();
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = left + (e.getX() - xMin) / (xMax - xMin) * (right - left);
                float py = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) line.moveTo(px, py);
                else line.lineTo(px, py);
            }
            if (set.isDrawFilledEnabled()) {
                float firstX = left + (set.getEntryForIndex(0).getX() - xMin) / (xMax - xMin) * (right - left);
                float lastX = left + (set.getEntryForIndex(n - 1).getX() - xMin) / (xMax - xMin) * (right - left);
                Path fill = new Path(line);
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, linePaint);
        }
        canvas.restore();
    }

    /** Horizontal grid lines and the left labels, evenly spread from yMin to yMax. */
    private void drawYAxis(Canvas canvas, float yMin, float yMax,
                           float left, float right, float top, float bottom) {
        int count = axisLeft.getLabelCount();
        if (!axisLeft.isEnabled() || count == 0) return;
        gridPaint.setPathEffect(axisLeft.getGridDashPathEffect());
        textPaint.setColor(axisLeft.getTextColor());
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            float value = count == 1 ? yMin : yMin + i * (yMax - yMin) / (count - 1);
            float py = bottom - (value - yMin) / (yMax - yMin) * (bottom - top);
            canvas.drawLine(left, py, right, py, gridPaint);
            String label = axisLeft.getValueFormatter().getFormattedValue(value);
            canvas.drawText(label, left - dp(4), py + textPaint.getTextSize() / 3, textPaint);
        }
    }

    /** Vertical grid lines and the bottom labels, evenly spread from xMin to xMax. */
    private void drawXAxis(Canvas canvas, float xMin, float xMax,
                           float left, float right, float top, float bottom) {
        int count = xAxis.getLabelCount();
        if (!xAxis.isEnabled() || count == 0) return;
        gridPaint.setPathEffect(xAxis.getGridDashPathEffect());
        textPaint.setColor(xAxis.getTextColor());
        for (int i = 0; i < count; i++) {
            float value = count == 1 ? xMin : xMin + i * (xMax - xMin) / (count - 1);
            float px = left + (value - xMin) / (xMax - xMin) * (right - left);
            canvas.drawLine(px, top, px, bottom, gridPaint);
            Paint.Align align = Paint.Align.CENTER;
            if (xAxis.isAvoidFirstLastClippingEnabled() && count > 1) {
                if (i == 0) align = Paint.Align.LEFT;
                else if (i == count - 1) align = Paint.Align.RIGHT;
            }
            textPaint.setTextAlign(align);
            String label = xAxis.getValueFormatter().getFormattedValue(value);
            canvas.drawText(label, px, bottom + dp(4) + textPaint.getTextSize(), textPaint);
        }
    }

    private float widestLabel(float yMin, float yMax) {
        float widest = 0f;
        int count = axisLeft.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = count == 1 ? yMin : yMin + i * (yMax - yMin) / (count - 1);
            widest = Math.max(widest, textPaint.measureText(axisLeft.getValueFormatter().getFormattedValue(value)));
        }
        return widest;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
