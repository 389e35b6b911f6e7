// Stand-in for SciChart (not the real library): a surface's x or y axes, in the order added.
package com.scichart.charting.visuals.axes;

import java.util.ArrayList;

public class AxisCollection extends ArrayList<IAxis> {
    /** The first axis added, or null when there is none. */
    public IAxis getDefault() {
        return isEmpty() ? null : get(0);
    }
}
