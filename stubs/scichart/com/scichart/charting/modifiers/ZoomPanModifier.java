// Stand-in for SciChart's ZoomPanModifier (not the real library): accepted and never pans.
package com.scichart.charting.modifiers;

import com.scichart.charting.Direction2D;

public class ZoomPanModifier implements IChartModifier {
    public ZoomPanModifier() {
    }

    public void setDirection(Direction2D direction) {
    }

    public void setReceiveHandledEvents(boolean receiveHandledEvents) {
    }
}
