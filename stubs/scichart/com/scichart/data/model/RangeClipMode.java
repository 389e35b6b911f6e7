// Stand-in for SciChart's RangeClipMode (not the real library): which ends of a visible range are clipped to its limit.
package com.scichart.data.model;

public enum RangeClipMode {
    Min,
    MinMax
}
