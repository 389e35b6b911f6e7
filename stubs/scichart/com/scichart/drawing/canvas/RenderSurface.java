// Stand-in for SciChart's canvas RenderSurface (not the real library): a plain object, renders nothing.
package com.scichart.drawing.canvas;

import android.content.Context;

import com.scichart.drawing.common.IRenderSurface;

public class RenderSurface implements IRenderSurface {
    public RenderSurface(Context context) {
    }
}
