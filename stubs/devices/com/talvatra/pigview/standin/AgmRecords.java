// Stand-in for an Apex AGM marker's stored passages and raw records (not real hardware).
package com.talvatra.pigview.standin;

public class AgmRecords {
    private final AgmDevice dev;

    AgmRecords(AgmDevice dev) {
        this.dev = dev;
    }

    /** Frames that AgmDevice does not handle itself. */
    void onFrame(int id, byte[] frame) {
    }
}
