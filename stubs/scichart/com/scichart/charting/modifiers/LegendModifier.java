// Stand-in for SciChart's LegendModifier (not the real library): accepted and shows no legend.
package com.scichart.charting.modifiers;

import android.content.Context;

public class LegendModifier implements IChartModifier {
    public LegendModifier(Context context) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setShowCheckboxes(boolean showCheckboxes) {
    }

    public void setSourceMode(SourceMode sourceMode) {
    }

    public void setLegendPosition(int gravity, int margin) {
    }
}
