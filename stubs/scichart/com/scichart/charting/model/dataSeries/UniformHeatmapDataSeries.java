// Stand-in for SciChart's UniformHeatmapDataSeries (not the real library): keeps the grid sizes, start/step and z values.
package com.scichart.charting.model.dataSeries;

public class UniformHeatmapDataSeries<TX, TY, TZ> implements IDataSeries<TX, TY> {
    private final Class<TY> yType;
    private final int xSize;
    private final int ySize;
    private TZ[] zValues;
    private TX startX;
    private TX stepX;
    private TY startY;
    private TY stepY;
    private String seriesName;

    public UniformHeatmapDataSeries(Class<TX> xType, Class<TY> yType, Class<TZ> zType, int xSize, int ySize) {
        this.yType = yType;
        this.xSize = xSize;
        this.ySize = ySize;
    }

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    /** Stores a copy; value (x, y) is at index x + y * xSize. */
    public void updateZValues(TZ[] values) {
        zValues = values.clone();
    }

    /** A copy of the last z values given, or null before any. */
    public TZ[] getZValues() {
        return zValues == null ? null : zValues.clone();
    }

    public void setStartX(TX startX) {
        this.startX = startX;
    }

    public TX getStartX() {
        return startX;
    }

    public void setStepX(TX stepX) {
        this.stepX = stepX;
    }

    public TX getStepX() {
        return stepX;
    }

    public void setStartY(TY startY) {
        this.startY = startY;
    }

    public TY getStartY() {
        return startY;
    }

    public void setStepY(TY stepY) {
        this.stepY = stepY;
    }

    public TY getStepY() {
        return stepY;
    }

    /** Y of the last grid row or the first, whichever is larger; NaN until start and step are set. */
    @Override
    public TY getYMax() {
        return YRange.box(yType, Math.max(firstRowY(), lastRowY()));
    }

    /** Y of the first grid row or the last, whichever is smaller; NaN until start and step are set. */
    @Override
    public TY getYMin() {
        return YRange.box(yType, Math.min(firstRowY(), lastRowY()));
    }

    private double firstRowY() {
        if (startY == null || stepY == null || ySize == 0) return Double.NaN;
        return ((Number) startY).doubleValue();
    }

    private double lastRowY() {
        if (startY == null || stepY == null || ySize == 0) return Double.NaN;
        return ((Number) startY).doubleValue() + ((Number) stepY).doubleValue() * (ySize - 1);
    }

    @Override
    public void setSeriesName(String name) {
        seriesName = name;
    }

    @Override
    public String getSeriesName() {
        return seriesName;
    }
}
