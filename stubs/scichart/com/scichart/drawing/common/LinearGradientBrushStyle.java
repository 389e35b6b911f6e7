// Stand-in for SciChart's LinearGradientBrushStyle (not the real library): a gradient fill that is accepted and not drawn.
package com.scichart.drawing.common;

public class LinearGradientBrushStyle extends BrushStyle {
    public LinearGradientBrushStyle(float x0, float y0, float x1, float y1, int startColor, int endColor) {
    }
}
