// Stand-in for SciChart's FastUniformHeatmapRenderableSeries (not the real library): keeps data, min/max and colour map, draws nothing.
package com.scichart.charting.visuals.renderableSeries;

public class FastUniformHeatmapRenderableSeries extends RenderableSeriesBase {
    private double minimum;
    private double maximum;
    private ColorMap colorMap;

    public FastUniformHeatmapRenderableSeries() {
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
