// Stand-in for SciChart's FastMountainRenderableSeries (not the real library): keeps its data series, draws nothing.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.drawing.common.BrushStyle;
import com.scichart.drawing.common.PenStyle;

public class FastMountainRenderableSeries extends RenderableSeriesBase {
    public FastMountainRenderableSeries() {
    }

    public void setZeroLineY(double zeroLineY) {
    }

    public void setStrokeStyle(PenStyle style) {
    }

    public void setAreaStyle(BrushStyle style) {
    }
}
