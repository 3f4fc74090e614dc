/*
 * Static helpers that act as the user and the Bluetooth system around MainActivity. Each action
 * idles the main looper afterwards, so the work it posts has run before the test looks at the
 * screen. linkTo and connectTo chain these steps: start, search, found broadcast, tap. They then
 * poll, because the link itself runs on other threads.
 */
package com.melrilia.series5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melrilia.series5.stubs.Series5Unit;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the user and the phone's Bluetooth system around MainActivity in the tests. */
final class Phone {

    static final String UNIT_ADDRESS = "00:12:6F:00:51:34";

    static MainActivity start(boolean bluetoothOn) {
        // The shadow adapter's enabled flag is set before the activity is built, so setup already
        // sees it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(Duration time) {
        // idleFor moves the looper's clock on by the given time and runs delayed tasks that fall
        // due. For example, wait(2 s) runs messages posted up to two seconds ahead, without
        // sleeping for real.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets the main looper run until done, while the link threads work. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time because the link threads run in real time: ten
        // seconds, polled every 5 ms. Idling comes before each check, so done sees the messages
        // those threads have posted.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** What the Bluetooth system broadcasts when discovery finds a device. */
    static void found(Activity activity, BluetoothDevice device) {
        // The broadcast carries the device as EXTRA_DEVICE, as a real discovery result does, and
        // idling delivers it to the activity's receivers.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    static ListView devices(Activity activity) {
        return (ListView) activity.findViewById(R.id.listViewDevices);
    }

    static void tapDevice(Activity activity, int position) {
        ListView list = devices(activity);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Starts the app, finds the unit and taps it, as a user does, until the link is up. */
    static MainActivity linkTo(Series5Unit unit) throws InterruptedException {
        BluetoothDevice device = unit.pairAs("Series5", UNIT_ADDRESS);
        MainActivity activity = start(true);
        click(activity, R.id.button_search);
        found(activity, device);
        tapDevice(activity, 0);
        // The link is only up once the static BluetoothAdapterState reaches Connected, which
        // happens off the main thread.
        idleUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Connected);
        return activity;
    }

    /** Links to the unit and waits until it has been read and the controls are back. */
    static MainActivity connectTo(Series5Unit unit) throws InterruptedException {
        MainActivity activity = linkTo(unit);
        // A non-empty unit date shows the unit's reply has reached the screen. The two seconds of
        // looper time then run the tasks posted with a delay after it.
        idleUntil(() -> text(activity, R.id.textViewUnitDate).length() > 0);
        wait(Duration.ofSeconds(2));
        return activity;
    }

    /** Ends a connection that a test left open, so that the next test starts disconnected. */
    static void disconnect() {
        // stop is only called when a service exists, so a test that never linked passes here
        // without error.
        if (MainActivity.btservice != null) MainActivity.btservice.stop();
        idle();
    }
}
