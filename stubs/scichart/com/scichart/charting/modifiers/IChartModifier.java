// Stand-in for SciChart (not the real library): a chart modifier (zoom, pan, legend); the stand-in handles no touches.
package com.scichart.charting.modifiers;

public interface IChartModifier {
}
