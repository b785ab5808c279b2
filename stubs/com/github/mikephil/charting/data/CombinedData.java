// Stand-in for MPAndroidChart: CombinedData (line and bubble data only).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;

/** getDataSets() lists the line data's sets, then the bubble data's, as they were when set. */
public class CombinedData extends BarLineScatterCandleBubbleData<IBarLineScatterCandleBubbleDataSet<? extends Entry>> {

    private LineData lineData;
    private BubbleData bubbleData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        lineData = data;
        collectDataSets();
    }

    public void setData(BubbleData data) {
        bubbleData = data;
        collectDataSets();
    }

    public LineData getLineData() {
        return lineData;
    }

    public BubbleData getBubbleData() {
        return bubbleData;
    }

    private void collectDataSets() {
        dataSets.clear();
        if (lineData != null) {
            dataSets.addAll(lineData.getDataSets());
        }
        if (bubbleData != null) {
            dataSets.addAll(bubbleData.getDataSets());
        }
    }
}
