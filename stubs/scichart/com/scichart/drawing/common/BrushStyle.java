// Stand-in for SciChart (not the real library): base of fill styles; nothing is drawn with it.
package com.scichart.drawing.common;

public abstract class BrushStyle {
}
