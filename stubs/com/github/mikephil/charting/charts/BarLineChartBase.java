// Stand-in for MPAndroidChart: BarLineChartBase (with Chart's members), a plain View drawing each line data set as a polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Keeps the data and settings it is given. onDraw draws every line data set as a polyline in its
 * colour, scaled into the view inside the viewport offsets (x from the data's range, y from the
 * left axis minimum to the data's maximum); axes, legend, description, fills, bubbles and the
 * marker are not drawn.
 */
public abstract class BarLineChartBase<T extends BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>> extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private MarkerView marker;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground;
    private boolean highlightPerDragEnabled = true;
    private int maxVisibleCount = 100;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The axes get the minimum and maximum over all sets, whatever each set's axis dependency is,
     * and with no spacing added. The library computes each axis from the sets that depend on it
     * and pads the range by 10% at the bottom and top.
     */
    public void setData(T data) {
        this.data = data;
        if (data != null && data.getEntryCount() > 0) {
            float[] range = yRange(data);
            axisLeft.calculate(range[0], range[1]);
            axisRight.calculate(range[0], range[1]);
        }
        invalidate();
    }

    public T getData() {
        return data;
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

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    /**
     * These touch, drag, scale and highlight flags are only stored, because this stub handles no
     * touch events. In the library they control panning, zooming and highlighting.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return scaleEnabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public boolean isDrawGridBackgroundEnabled() {
        return drawGridBackground;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return highlightPerDragEnabled;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleCount = count;
    }

    public int getMaxVisibleCount() {
        return maxVisibleCount;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            return;
        }
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (IBarLineScatterCandleBubbleDataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX());
            }
        }
        // The vertical range runs from the left axis minimum to the data maximum for every set.
        // The library maps each set through its own axis, using that axis's padded minimum and
        // maximum.
        float yMin = axisLeft.getAxisMinimum();
        float yMax = Math.max(yRange(data)[1], yMin);
        float width = getWidth() - offsetLeft - offsetRight;
        float height = getHeight() - offsetTop - offsetBottom;
        float xSpan = xMax > xMin ? xMax - xMin : 1f;
        float ySpan = yMax > yMin ? yMax - yMin : 1f;
        float density = getResources().getDisplayMetrics().density;

        linePaint.setStyle(Paint.Style.STROKE);
        for (IBarLineScatterCandleBubbleDataSet<? extends Entry> set : data.getDataSets()) {
            if (!(set instanceof ILineDataSet) || set.getEntryCount() < 2) {
                continue;
            }
            ILineDataSet lineSet = (ILineDataSet) set;
            Path path = new Path();
            for (int i = 0; i < lineSet.getEntryCount(); i++) {
                Entry e = lineSet.getEntryForIndex(i);
                float px = offsetLeft + (e.getX() - xMin) / xSpan * width;
                float py = offsetTop + height - (e.getY() - yMin) / ySpan * height;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setColor(lineSet.getColor());
            linePaint.setStrokeWidth(lineSet.getLineWidth() * density);
            linePaint.setPathEffect(lineSet.getDashPathEffect());
            canvas.drawPath(path, linePaint);
        }
    }

    private static float[] yRange(BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>> data) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (IBarLineScatterCandleBubbleDataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getY());
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        return new float[]{min, max};
    }
}
