// Stand-in for an Apex AGM marker (not real hardware): keeps its own settings and answers the
// app's frames per the app's protocol; passages and stored records are served by AgmRecords.
package com.talvatra.pigview.standin;

public class AgmDevice extends StandInDevice {
    public final AgmRecords records = new AgmRecords(this);

    public AgmDevice(String name, String address) {
        super(name, address, 0xBD24);
    }

    @Override
    protected void onFrame(int id, byte[] frame) {
        records.onFrame(id, frame);
    }
}
