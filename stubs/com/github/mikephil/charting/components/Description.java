// Stand-in for MPAndroidChart: Description (never drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
