// Stand-in for SciChart's SciChartSurface (not the real library): a View that keeps axes, series, annotations and modifiers, draws nothing.
package com.scichart.charting.visuals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scichart.charting.modifiers.IChartModifier;
import com.scichart.charting.visuals.annotations.AnnotationCollection;
import com.scichart.charting.visuals.axes.AxisCollection;
import com.scichart.charting.visuals.renderableSeries.RenderableSeriesBase;
import com.scichart.core.framework.ISuspendable;
import com.scichart.drawing.common.IRenderSurface;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds axes, series, annotations and modifiers in plain lists that callers change directly, and
 * never draws them, unlike SciChart's surface.
 */
public class SciChartSurface extends View implements ISuspendable {
    private final AxisCollection xAxes = new AxisCollection();
    private final AxisCollection yAxes = new AxisCollection();
    private final List<RenderableSeriesBase> renderableSeries = new ArrayList<>();
    private final AnnotationCollection annotations = new AnnotationCollection();
    private final List<IChartModifier> chartModifiers = new ArrayList<>();

    public SciChartSurface(Context context) {
        super(context);
    }

    public SciChartSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Always refuses: the stand-in holds no licence and accepts no key. */
    public static void setRuntimeLicenseKey(String key) {
        // SciChart's own method takes the key instead of throwing.
        throw new IllegalStateException("no licence: stand-in");
    }

    public AxisCollection getXAxes() {
        return xAxes;
    }

    public AxisCollection getYAxes() {
        return yAxes;
    }

    public List<RenderableSeriesBase> getRenderableSeries() {
        return renderableSeries;
    }

    public AnnotationCollection getAnnotations() {
        return annotations;
    }

    public List<IChartModifier> getChartModifiers() {
        return chartModifiers;
    }

    public void setRenderSurface(IRenderSurface renderSurface) {
    }
}
