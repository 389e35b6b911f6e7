// Stand-in for SciChart (not the real library): base of the line annotations; remembers the collection it was added to.
package com.scichart.charting.visuals.annotations;

import com.scichart.drawing.common.PenStyle;

public abstract class AnnotationBase {
    /** Set by AnnotationCollection.add, so that detach() knows where to remove from. */
    AnnotationCollection owner;

    public void setIsEditable(boolean isEditable) {
    }

    public void setStroke(PenStyle stroke) {
    }

    public void show() {
    }
}
