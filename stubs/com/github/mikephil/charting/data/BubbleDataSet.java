// Stand-in for MPAndroidChart: BubbleDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

public class BubbleDataSet extends DataSet<BubbleEntry> {

    public BubbleDataSet(List<BubbleEntry> values, String label) {
        super(values, label);
    }
}
