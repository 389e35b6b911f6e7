// Stand-in for SciChart (not the real library): what the app reads from any data series.
package com.scichart.charting.model.dataSeries;

public interface IDataSeries<TX, TY> {
    /** Largest Y value (NaN of the Y type when there is none); never null. */
    TY getYMax();

    /** Smallest Y value (NaN of the Y type when there is none); never null. */
    TY getYMin();

    void setSeriesName(String name);

    String getSeriesName();
}
