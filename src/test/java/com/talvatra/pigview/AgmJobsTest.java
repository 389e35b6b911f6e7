package com.talvatra.pigview;

import static org.junit.Assert.*;

import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.standin.AgmDevice;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Apex AGM jobs A1-A7, through the app as it joins itself, against the stand-in AGM. */
@RunWith(RobolectricTestRunner.class)
public class AgmJobsTest {
    static final int ROWS = R.id.activity_recycler_view;
    final Host h = new Host();

    /** Starts the app, taps the unit's row and runs until the main screen shows it connected. */
    AgmDevice connect(AgmDevice dev) {
        h.start();
        dev.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "AGM001");
        h.until(8000, () -> h.top() instanceof ApexAgmActivityMain && h.texts().contains("Connected")
                && h.texts().contains("Armed"));
        return dev;
    }

    /** The texts of the main screen's row with this name. */
    List<String> row(String name) {
        return Host.texts(h.row(ROWS, name));
    }

    @Test public void a1SyncShowsTheStatusRows() {
        AgmDevice dev = connect(new AgmDevice("AGM001", "00:11:22:33:44:04"));
        assertEquals(0x0000, (int) dev.receivedIds().get(0));
        assertEquals(0x0002, (int) dev.receivedIds().get(1));
        System.out.println(h.texts());
    }
}
