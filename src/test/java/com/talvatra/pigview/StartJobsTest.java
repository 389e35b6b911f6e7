package com.talvatra.pigview;

import static org.junit.Assert.*;

import com.talvatra.pigview.standin.StandInDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    static class Quiet extends StandInDevice {
        Quiet(String name, String addr) { super(name, addr, 0xBD33); }
        @Override protected void onFrame(int id, byte[] frame) { }
    }

    @Test public void launchShowsTheDeviceListScanning() {
        Host h = new Host();
        h.start();
        assertTrue(h.top() instanceof DeviceListActivity);
        new Quiet("EMA001", "00:11:22:33:44:01").advertise();
        h.run(100);
        System.out.println(h.texts());
    }
}
