// Stand-in for SciChart's Direction2D (not the real library): the directions a zoom or pan modifier may act in.
package com.scichart.charting;

public enum Direction2D {
    XDirection,
    YDirection,
    XyDirection
}
