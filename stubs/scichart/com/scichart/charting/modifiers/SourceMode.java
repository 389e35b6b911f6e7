// Stand-in for SciChart's SourceMode (not the real library): which series a legend lists.
package com.scichart.charting.modifiers;

public enum SourceMode {
    AllSeries
}
