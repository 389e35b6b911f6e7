// Stand-in for SciChart (not the real library): finds the min and max of stored Y values and boxes results in the series' Y type.
package com.scichart.charting.model.dataSeries;

final class YRange {
    private YRange() {
    }

    /** Smallest (max == false) or largest (max == true) non-NaN value of the lists, or NaN of yType. */
    @SafeVarargs
    static <TY> TY extreme(Class<TY> yType, boolean max, Iterable<TY>... lists) {
        TY best = null;
        double bestValue = Double.NaN;
        for (Iterable<TY> list : lists) {
            for (TY y : list) {
                double v = ((Number) y).doubleValue();
                if (Double.isNaN(v)) continue;
                if (best == null || (max ? v > bestValue : v < bestValue)) {
                    best = y;
                    bestValue = v;
                }
            }
        }
        return best != null ? best : box(yType, Double.NaN);
    }

    /** The value as an instance of yType (Float or Double). */
    @SuppressWarnings("unchecked")
    static <T> T box(Class<T> type, double value) {
        if (type == Float.class) return (T) Float.valueOf((float) value);
        return (T) Double.valueOf(value);
    }
}
