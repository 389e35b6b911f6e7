// Stand-in for SciChart's SciChartHeatmapColourMap (not the real library): a View that keeps min, max and colour map, draws nothing.
package com.scichart.charting.visuals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scichart.charting.visuals.renderableSeries.ColorMap;

/**
 * Keeps the minimum, maximum and colour map it is given but draws nothing, unlike SciChart's,
 * which paints the colour scale.
 */
public class SciChartHeatmapColourMap extends View {
    private double minimum;
    private double maximum;
    private ColorMap colorMap;

    public SciChartHeatmapColourMap(Context context) {
        super(context);
    }

    public SciChartHeatmapColourMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setColorMap(ColorMap colorMap) {
        this.colorMap = colorMap;
    }

    public ColorMap getColorMap() {
        return colorMap;
    }
}
