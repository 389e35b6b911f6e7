// Stand-in for SciChart's IRange (not the real library): a mutable min/max range.
package com.scichart.data.model;

public interface IRange<T extends Comparable<T>> {
    T getMin();

    T getMax();

    IRange<T> setMin(T min);

    IRange<T> setMax(T max);
}
