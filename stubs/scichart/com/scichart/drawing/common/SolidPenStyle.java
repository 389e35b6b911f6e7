// Stand-in for SciChart's SolidPenStyle (not the real library): a line style that is accepted and not drawn.
package com.scichart.drawing.common;

public class SolidPenStyle extends PenStyle {
    public SolidPenStyle(int color, boolean antiAliasing, float thickness, float[] strokeDashArray) {
    }
}
