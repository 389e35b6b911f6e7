// Stand-in for SciChart (not the real library): base of the renderable series; keeps the data series and visibility.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.charting.model.dataSeries.IDataSeries;

public abstract class RenderableSeriesBase {
    private IDataSeries<?, ?> dataSeries;
    private boolean isVisible = true;

    public void setDataSeries(IDataSeries<?, ?> dataSeries) {
        this.dataSeries = dataSeries;
    }

    public IDataSeries<?, ?> getDataSeries() {
        return dataSeries;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean getIsVisible() {
        return isVisible;
    }
}
