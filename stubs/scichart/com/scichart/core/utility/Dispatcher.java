// Stand-in for SciChart's Dispatcher (not the real library): posts work to the main (UI) thread.
package com.scichart.core.utility;

import android.os.Handler;
import android.os.Looper;

public final class Dispatcher {
    private Dispatcher() {
    }

    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
