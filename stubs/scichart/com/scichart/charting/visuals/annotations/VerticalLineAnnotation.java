// Stand-in for SciChart's VerticalLineAnnotation (not the real library): keeps its x position, draws nothing.
package com.scichart.charting.visuals.annotations;

import android.content.Context;

public class VerticalLineAnnotation extends AnnotationBase {
    private Comparable<?> x1;

    public VerticalLineAnnotation(Context context) {
    }

    public void setVerticalGravity(int gravity) {
    }

    public void setX1(Comparable<?> x1) {
        this.x1 = x1;
    }

    public Comparable<?> getX1() {
        return x1;
    }
}
