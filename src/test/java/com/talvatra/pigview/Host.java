package com.talvatra.pigview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.talvatra.pigview.device_state.DeviceState;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the phone around the app under Robolectric: Bluetooth on, the permissions a user grants,
 * storage mounted, sounds decodable; starts the activities the app starts, as the system would,
 * and runs the main looper's clock along with real time (the app's send queue runs on a Timer).
 */
public class Host {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents the app started that name no activity of its own (e.g. asking to turn Bluetooth on). */
    public final List<Intent> implicit = new ArrayList<>();

    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // a new phone: the support library keeps its broadcast manager in a static field, which
        // would otherwise still hold the receivers of the services of an earlier test
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** Starts the app as its launcher icon does and runs until the device list shows. */
    public Activity start() {
        stack.push(Robolectric.buildActivity(StartupActivity.class).setup());
        run(300);
        return top();
    }

    public String stackNames() {
        StringBuilder b = new StringBuilder();
        for (ActivityController<? extends Activity> c : stack) b.append(c.get().getClass().getSimpleName()).append(c.get().isFinishing() ? "(finishing) " : " ");
        return b.toString();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Runs the app for ms of real time, with the main looper's clock following. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step(10);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
        // what other threads handed to the main thread meanwhile is taken in before returning
        step(0);
    }

    /**
     * Advances the main looper's clock by ms, one task at a time, so that an activity the app
     * starts comes up (and the one behind it pauses) before the next task runs, as on a phone.
     */
    private void step(long ms) {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        long target = SystemClock.uptimeMillis() + ms;
        while (true) {
            settle();
            Duration next = l.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > target) break;
            if (next.toMillis() > SystemClock.uptimeMillis()) l.idleFor(Duration.ofMillis(next.toMillis() - SystemClock.uptimeMillis()));
            l.runOneTask();
        }
        if (target > SystemClock.uptimeMillis()) l.idleFor(Duration.ofMillis(target - SystemClock.uptimeMillis()));
        settle();
    }

    /** Runs until the condition holds, failing after ms of real time. */
    public void until(long ms, java.util.function.BooleanSupplier ok) {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + top().getClass().getSimpleName());
            run(20);
        }
    }

    /** Starts what the app asked to start and closes what it finished. */
    @SuppressWarnings("unchecked")
    private void settle() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() == null) { implicit.add(i); continue; }
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
                ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(i.getComponent(), 0);
                if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && c.isInstance(top())) {
                    stack.peek().newIntent(i);
                    continue;
                }
                if (!stack.isEmpty()) stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(c, i).setup());
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) { throw new RuntimeException(e); }
        }
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
        }
    }

    /** The app's StateService, bound as the app's own screens bind it. */
    public StateService service() {
        final StateService[] s = new StateService[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, StateService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { s[0] = ((StateService.LocalBinder) b).GetService(); }
            @Override public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return s[0];
    }

    /** The interface a scan result of this device gives, for a device state built by a test. */
    public static DeviceState.Itf itf(String name, String address, DeviceState.DevType type) {
        DeviceState.Itf itf = new DeviceState.Itf();
        itf.itf_type = DeviceState.ItfType.BLE_MLDP;
        itf.address = address;
        itf.name = name;
        itf.dev_type = type;
        return itf;
    }

    /** Presses Back on the screen in front. */
    public void back() {
        top().onBackPressed();
        run(100);
    }

    /** Every visible text on the screen in front, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) out.addAll(texts(((ViewGroup) v).getChildAt(n)));
        return out;
    }

    public List<String> texts() {
        return texts(top().getWindow().getDecorView());
    }

    /** Taps the row of a RecyclerView on the screen in front that shows this text. */
    public void tapRow(int recyclerId, String text) {
        row(recyclerId, text).performClick();
        run(100);
    }

    public void longPressRow(int recyclerId, String text) {
        row(recyclerId, text).performLongClick();
        run(100);
    }

    public View row(int recyclerId, String text) {
        RecyclerView r = top().findViewById(recyclerId);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, 1080, r.getMeasuredHeight());
        for (int n = 0; n < r.getChildCount(); n++)
            if (texts(r.getChildAt(n)).contains(text)) return r.getChildAt(n);
        throw new AssertionError("no row shows " + text + " in " + texts(r));
    }
}
