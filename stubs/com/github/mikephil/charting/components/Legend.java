// Stand-in for MPAndroidChart: Legend (never drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
