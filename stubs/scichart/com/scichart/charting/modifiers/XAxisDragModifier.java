// Stand-in for SciChart's XAxisDragModifier (not the real library): accepted and never drags.
package com.scichart.charting.modifiers;

public class XAxisDragModifier extends AxisDragModifierBase {
    public XAxisDragModifier() {
    }
}
