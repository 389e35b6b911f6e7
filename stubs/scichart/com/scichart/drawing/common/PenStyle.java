// Stand-in for SciChart's PenStyle (not the real library): base of line styles; nothing is drawn with it.
package com.scichart.drawing.common;

public abstract class PenStyle {
}
