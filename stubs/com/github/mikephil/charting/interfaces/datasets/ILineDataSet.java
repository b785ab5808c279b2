// Stand-in for MPAndroidChart: ILineDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

/**
 * Extends the base directly, where the library's extends ILineRadarDataSet.
 */
public interface ILineDataSet extends IBarLineScatterCandleBubbleDataSet<Entry> {

    float getLineWidth();

    DashPathEffect getDashPathEffect();
}
