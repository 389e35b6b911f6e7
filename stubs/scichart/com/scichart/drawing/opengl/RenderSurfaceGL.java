// Stand-in for SciChart's OpenGL RenderSurfaceGL (not the real library): a plain object, renders nothing.
package com.scichart.drawing.opengl;

import android.content.Context;

import com.scichart.drawing.common.IRenderSurface;

public class RenderSurfaceGL implements IRenderSurface {
    public RenderSurfaceGL(Context context) {
    }
}
