// Stand-in for MPAndroidChart: LineDataProvider.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/**
 * Unlike the library's, it extends no other provider interface.
 */
public interface LineDataProvider {

    LineData getLineData();
}
