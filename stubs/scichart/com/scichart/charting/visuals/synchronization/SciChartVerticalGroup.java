// Stand-in for SciChart's SciChartVerticalGroup (not the real library): accepts surfaces, aligns nothing.
package com.scichart.charting.visuals.synchronization;

import com.scichart.charting.visuals.SciChartSurface;

public class SciChartVerticalGroup {
    public SciChartVerticalGroup() {
    }

    public void addSurfaceToGroup(SciChartSurface surface) {
    }
}
