// Stand-in for MPAndroidChart: BubbleData.
package com.github.mikephil.charting.data;

public class BubbleData extends BarLineScatterCandleBubbleData<BubbleDataSet> {

    public BubbleData() {
        super();
    }
}
