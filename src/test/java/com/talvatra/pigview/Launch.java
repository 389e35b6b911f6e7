package com.talvatra.pigview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.talvatra.pigview.standin.AgmDevice;
import com.talvatra.pigview.standin.AgmRecords;
import com.talvatra.pigview.standin.EmrxDevice;
import com.talvatra.pigview.standin.EmtxDevice;
import com.talvatra.pigview.standin.S3000Device;
import com.talvatra.pigview.standin.StandInDevice;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; run it alone: mvn -q test -Dtest=Launch). Starts the app as its launcher
 * icon does, on a phone with the four stand-in devices advertising, prints each screen's visible
 * texts and saves it as target/screens/NAME.png. -Dpigview.connect=NAME taps that device's row and
 * waits until its main screen reads connected; -Dpigview.event=yes then has the device report an
 * event (EMRX: a magnetic pulse, S3000: a detection, AGM: a passage).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test public void launch() throws Exception {
        Host h = new Host();
        String[] server = System.getProperty("pigview.passageServer", "10.213.77.2:47110").split(":");
        StandInDevice[] devices = {
                new EmtxDevice("EMA001", "00:11:22:33:44:01"),
                new EmrxDevice("T5H001", "00:11:22:33:44:02"),
                new S3000Device("SIG001", "00:11:22:33:44:03"),
                new AgmDevice("AGM001", "00:11:22:33:44:04", server[0], Integer.parseInt(server[1])),
        };
        h.start();
        for (StandInDevice d : devices) d.advertise();
        h.run(200);
        show(h, "device-list");

        String name = System.getProperty("pigview.connect", "");
        for (StandInDevice d : devices) {
            if (!d.name.equals(name)) continue;
            h.tapRow(R.id.device_list_recycler_view, name);
            h.until(20000, () -> h.texts().contains("Connected"));
            h.run(1500);
            show(h, name);
            if (!System.getProperty("pigview.event", "").isEmpty()) {
                if (d instanceof EmrxDevice) ((EmrxDevice) d).pulse();
                if (d instanceof S3000Device) ((S3000Device) d).detect(1);
                if (d instanceof AgmDevice) ((AgmDevice) d).records.sendFull(new AgmRecords.Passage(
                        LocalDateTime.now(ZoneOffset.UTC), 0, 1, 0, 45.25, 12.5, 100000, 7, 500));
                h.run(2000);
                show(h, name + "-event");
            }
        }
    }

    private static void show(Host h, String label) throws Exception {
        System.out.println("== " + label + " (" + h.top().getClass().getSimpleName() + ")");
        for (String t : h.texts()) System.out.println("  " + t.replace("\n", " / "));
        View v = h.top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, label + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
