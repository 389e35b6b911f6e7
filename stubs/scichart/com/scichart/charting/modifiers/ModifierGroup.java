// Stand-in for SciChart's ModifierGroup (not the real library): accepts a group of modifiers, which all do nothing.
package com.scichart.charting.modifiers;

public class ModifierGroup implements IChartModifier {
    public ModifierGroup(IChartModifier... modifiers) {
    }
}
