// Stand-in for SciChart's XyyDataSeries (not the real library): keeps the appended x, y, y1 points.
package com.scichart.charting.model.dataSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps appended x, y and y1 values in three parallel lists; the Y range is taken across both y
 * lists together, with NaN values skipped.
 */
public class XyyDataSeries<TX, TY> implements IDataSeries<TX, TY> {
    private final Class<TY> yType;
    private final List<TX> xValues = new ArrayList<>();
    private final List<TY> yValues = new ArrayList<>();
    private final List<TY> y1Values = new ArrayList<>();
    private String seriesName;

    public XyyDataSeries(Class<TX> xType, Class<TY> yType) {
        this.yType = yType;
    }

    public void append(TX x, TY y, TY y1) {
        xValues.add(x);
        yValues.add(y);
        y1Values.add(y1);
    }

    public void clear() {
        xValues.clear();
        yValues.clear();
        y1Values.clear();
    }

    public int getCount() {
        return xValues.size();
    }

    public List<TX> getXValues() {
        return Collections.unmodifiableList(xValues);
    }

    public List<TY> getYValues() {
        return Collections.unmodifiableList(yValues);
    }

    public List<TY> getY1Values() {
        return Collections.unmodifiableList(y1Values);
    }

    /** Largest of all Y and Y1 values. */
    @Override
    public TY getYMax() {
        return YRange.extreme(yType, true, yValues, y1Values);
    }

    /** Smallest of all Y and Y1 values. */
    @Override
    public TY getYMin() {
        return YRange.extreme(yType, false, yValues, y1Values);
    }

    @Override
    public void setSeriesName(String name) {
        seriesName = name;
    }

    @Override
    public String getSeriesName() {
        return seriesName;
    }
}
