// Stand-in for SciChart's AxisDragModifierBase (not the real library): base of axis-drag modifiers; never drags.
package com.scichart.charting.modifiers;

public abstract class AxisDragModifierBase implements IChartModifier {
    public enum AxisDragMode {
        Pan
    }

    public void setDragMode(AxisDragMode dragMode) {
    }
}
