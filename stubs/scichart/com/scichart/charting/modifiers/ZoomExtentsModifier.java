// Stand-in for SciChart's ZoomExtentsModifier (not the real library): accepted and never zooms.
package com.scichart.charting.modifiers;

import com.scichart.charting.Direction2D;

public class ZoomExtentsModifier implements IChartModifier {
    public ZoomExtentsModifier() {
    }

    public void setDirection(Direction2D direction) {
    }

    public void setReceiveHandledEvents(boolean receiveHandledEvents) {
    }
}
