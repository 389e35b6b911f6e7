// Stand-in for SciChart's PinchZoomModifier (not the real library): accepted and never zooms.
package com.scichart.charting.modifiers;

import com.scichart.charting.Direction2D;

public class PinchZoomModifier implements IChartModifier {
    public PinchZoomModifier() {
    }

    public void setDirection(Direction2D direction) {
    }
}
