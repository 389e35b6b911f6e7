// Stand-in for SciChart's FastBandRenderableSeries (not the real library): keeps its data series, draws nothing.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.drawing.common.BrushStyle;
import com.scichart.drawing.common.PenStyle;

public class FastBandRenderableSeries extends RenderableSeriesBase {
    public FastBandRenderableSeries() {
    }

    public void setStrokeStyle(PenStyle style) {
    }

    public void setStrokeY1Style(PenStyle style) {
    }

    public void setFillBrushStyle(BrushStyle style) {
    }

    public void setFillY1BrushStyle(BrushStyle style) {
    }
}
