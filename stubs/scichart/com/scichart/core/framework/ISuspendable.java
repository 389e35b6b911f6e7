// Stand-in for SciChart (not the real library): something whose redraws an UpdateSuspender may hold; the stand-in never redraws.
package com.scichart.core.framework;

public interface ISuspendable {
}
