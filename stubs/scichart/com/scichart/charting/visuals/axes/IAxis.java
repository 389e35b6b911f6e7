// Stand-in for SciChart's IAxis (not the real library): keeps the range objects, title and label flag it is given.
package com.scichart.charting.visuals.axes;

import com.scichart.data.model.IRange;
import com.scichart.data.model.RangeClipMode;

public interface IAxis {
    /** Keeps this very object (not a copy), so later setMin/setMax on it show through. */
    void setVisibleRange(IRange<?> range);

    IRange<?> getVisibleRange();

    void setVisibleRangeLimit(IRange<?> limit);

    IRange<?> getVisibleRangeLimit();

    void setVisibleRangeLimitMode(RangeClipMode mode);

    void setAxisTitle(String title);

    String getAxisTitle();

    void setDrawLabels(boolean drawLabels);

    boolean getDrawLabels();
}
