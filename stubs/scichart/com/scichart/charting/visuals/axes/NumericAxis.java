// Stand-in for SciChart's NumericAxis (not the real library): keeps the range objects, title and label flag it is given.
package com.scichart.charting.visuals.axes;

import android.content.Context;

import com.scichart.data.model.IRange;
import com.scichart.data.model.RangeClipMode;

public class NumericAxis implements IAxis {
    private IRange<?> visibleRange;
    private IRange<?> visibleRangeLimit;
    private String axisTitle;
    private boolean drawLabels = true;

    public NumericAxis(Context context) {
    }

    @Override
    public void setVisibleRange(IRange<?> range) {
        visibleRange = range;
    }

    @Override
    public IRange<?> getVisibleRange() {
        return visibleRange;
    }

    @Override
    public void setVisibleRangeLimit(IRange<?> limit) {
        visibleRangeLimit = limit;
    }

    @Override
    public IRange<?> getVisibleRangeLimit() {
        return visibleRangeLimit;
    }

    /**
     * The mode is ignored in this stub, so the visible range is never clipped to its limit, unlike
     * SciChart, which clips by this mode.
     */
    @Override
    public void setVisibleRangeLimitMode(RangeClipMode mode) {
    }

    @Override
    public void setAxisTitle(String title) {
        axisTitle = title;
    }

    @Override
    public String getAxisTitle() {
        return axisTitle;
    }

    @Override
    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    @Override
    public boolean getDrawLabels() {
        return drawLabels;
    }
}
