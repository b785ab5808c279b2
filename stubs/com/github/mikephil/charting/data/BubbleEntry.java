// Stand-in for MPAndroidChart: BubbleEntry.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class BubbleEntry extends Entry {

    private final float size;

    public BubbleEntry(float x, float y, float size, Drawable icon, Object data) {
        super(x, y, icon, data);
        this.size = size;
    }

    public float getSize() {
        return size;
    }
}
