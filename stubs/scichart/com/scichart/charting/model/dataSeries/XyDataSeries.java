// Stand-in for SciChart's XyDataSeries (not the real library): keeps the appended x, y points.
package com.scichart.charting.model.dataSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps appended x and y values in two parallel lists, and finds the Y range by skipping NaN
 * values, giving NaN of the Y type when none remain.
 */
public class XyDataSeries<TX, TY> implements IDataSeries<TX, TY> {
    private final Class<TY> yType;
    private final List<TX> xValues = new ArrayList<>();
    private final List<TY> yValues = new ArrayList<>();
    private String seriesName;

    /**
     * The xType argument is ignored; yType is kept only to box that NaN.
     */
    public XyDataSeries(Class<TX> xType, Class<TY> yType) {
        this.yType = yType;
    }

    /** Appends the pairs (x[i], y[i]) until either runs out. */
    public void append(Iterable<TX> x, Iterable<TY> y) {
        Iterator<TX> xs = x.iterator();
        Iterator<TY> ys = y.iterator();
        while (xs.hasNext() && ys.hasNext()) {
            xValues.add(xs.next());
            yValues.add(ys.next());
        }
    }

    public void clear() {
        xValues.clear();
        yValues.clear();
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

    @Override
    public TY getYMax() {
        return YRange.extreme(yType, true, yValues);
    }

    @Override
    public TY getYMin() {
        return YRange.extreme(yType, false, yValues);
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
