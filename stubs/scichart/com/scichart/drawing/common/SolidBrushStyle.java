// Stand-in for SciChart's SolidBrushStyle (not the real library): a fill style that is accepted and not drawn.
package com.scichart.drawing.common;

public class SolidBrushStyle extends BrushStyle {
    public SolidBrushStyle(int color) {
    }
}
