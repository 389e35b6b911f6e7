// Stand-in for SciChart's UpdateSuspender (not the real library): holds nothing, since the stand-in never redraws.
package com.scichart.core.framework;

public class UpdateSuspender {
    public UpdateSuspender(ISuspendable target) {
    }

    public void dispose() {
    }
}
