// Stand-in for SciChart (not the real library): a surface's annotations; each added annotation learns its collection.
package com.scichart.charting.visuals.annotations;

import java.util.ArrayList;

public class AnnotationCollection extends ArrayList<AnnotationBase> {
    @Override
    public boolean add(AnnotationBase annotation) {
        annotation.owner = this;
        return super.add(annotation);
    }

    @Override
    public void add(int index, AnnotationBase annotation) {
        annotation.owner = this;
        super.add(index, annotation);
    }
}
