// Stand-in for SciChart's ColorMap (not the real library): keeps its colours and stops.
package com.scichart.charting.visuals.renderableSeries;

public class ColorMap {
    private final int[] colors;
    private final float[] stops;

    public ColorMap(int[] colors, float[] stops) {
        this.colors = colors.clone();
        this.stops = stops.clone();
    }

    public int[] getColors() {
        return colors.clone();
    }

    public float[] getStops() {
        return stops.clone();
    }
}
