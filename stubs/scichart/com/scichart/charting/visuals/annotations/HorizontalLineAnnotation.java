// Stand-in for SciChart's HorizontalLineAnnotation (not the real library): keeps its y position, draws nothing.
package com.scichart.charting.visuals.annotations;

import android.content.Context;

public class HorizontalLineAnnotation extends AnnotationBase {
    private Comparable<?> y1;

    public HorizontalLineAnnotation(Context context) {
    }

    public void setHorizontalGravity(int gravity) {
    }

    public void setY1(Comparable<?> y1) {
        this.y1 = y1;
    }

    public Comparable<?> getY1() {
        return y1;
    }

    /** Removes this line from the annotations of the surface it was added to. */
    public void detach() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }
}
