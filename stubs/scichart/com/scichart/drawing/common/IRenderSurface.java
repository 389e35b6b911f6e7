// Stand-in for SciChart (not the real library): a surface a chart would render onto; the stand-in renders nothing.
package com.scichart.drawing.common;

public interface IRenderSurface {
}
