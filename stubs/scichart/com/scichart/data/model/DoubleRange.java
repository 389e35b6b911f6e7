// Stand-in for SciChart's DoubleRange (not the real library): a double range changed in place by setMin/setMax.
package com.scichart.data.model;

public class DoubleRange implements IRange<Double> {
    private Double min;
    private Double max;

    public DoubleRange(Double min, Double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public Double getMin() {
        return min;
    }

    @Override
    public Double getMax() {
        return max;
    }

    @Override
    public DoubleRange setMin(Double min) {
        this.min = min;
        return this;
    }

    @Override
    public DoubleRange setMax(Double max) {
        this.max = max;
        return this;
    }
}
