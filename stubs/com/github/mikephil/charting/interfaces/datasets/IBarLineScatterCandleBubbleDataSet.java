// Stand-in for MPAndroidChart: IBarLineScatterCandleBubbleDataSet (here also the base of every data set interface).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IBarLineScatterCandleBubbleDataSet<T extends Entry> {

    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    int getColor();

    void setDrawValues(boolean enabled);

    void setValueTextColor(int color);

    void setValueTextSize(float size);
}
