/*
 * Registers itself in a static map keyed by MAC address, which pairAs fills and the shadowed
 * device reads when the app opens a socket. Attaching starts a daemon thread that passes each
 * chunk read from the app to answer and writes back any reply unless silenced. answer checks a
 * pending time setting first, then the upload step, and only then single commands, so any message
 * during an upload counts as upload data.
 */
package com.melrilia.series5.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Series5 unit, the device at the far end of the Bluetooth link; the device
 * itself is not rebuilt. Written from the app's side of the exchange only: it sits on the far
 * end of the Robolectric socket that the app opens (see ShadowSeries5Device) and answers each
 * command the way the app's handler expects. It keeps its own unit number, a clock that the
 * "T" exchange sets and "DO" reads back, and the data file lines that an upload sends it.
 */
public class Series5Unit {

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    private static final Map<String, Series5Unit> IN_REACH = new HashMap<>();

    private final String number;
    private LocalDateTime clockSetTo;
    private long clockSetAt;
    private volatile boolean silent;
    private boolean awaitingTime;
    private int uploadStep;
    private final List<String> upload = new ArrayList<>();
    private List<String> dataFile = Collections.emptyList();
    private OutputStream toApp;

    public Series5Unit(String number, LocalDateTime clock) {
        this.number = number;
        setClock(clock);
    }

    /** Puts the unit in reach as a paired Bluetooth device with this name and MAC address. */
    public BluetoothDevice pairAs(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        IN_REACH.put(address, this);
        return device;
    }

    static Series5Unit inReach(String address) {
        return IN_REACH.get(address);
    }

    /** Takes the far end of a socket that the app connects, and answers on it. */
    synchronized void attach(ShadowBluetoothSocket socket) {
        OutputStream link = socket.getInputStreamFeeder();
        InputStream fromApp = socket.getOutputStreamSink();
        toApp = link;
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = fromApp.read(buffer)) > 0) {
                    String reply = answer(new String(buffer, 0, count));
                    if (reply != null && !silent) send(reply);
                }
            } catch (IOException e) {
                // the app closed its end
            }
            close(link);
        });
        answering.setDaemon(true);
        answering.start();
    }

    /** Sends a message of the unit's own to the app. */
    public synchronized void send(String message) throws IOException {
        toApp.write(message.getBytes());
        toApp.flush();
    }

    /** Ends the link from the unit's side, as when the unit is switched off. */
    public synchronized void switchOff() {
        close(toApp);
    }

    private static void close(OutputStream link) {
        try {
            link.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A silent unit receives commands and answers none. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public synchronized LocalDateTime getClock() {
        return clockSetTo.plusNanos((System.nanoTime() - clockSetAt));
    }

    /** The 37 lines of the last data file uploaded in full. */
    public synchronized List<String> getDataFile() {
        return dataFile;
    }

    private void setClock(LocalDateTime clock) {
        clockSetTo = clock;
        clockSetAt = System.nanoTime();
    }

    synchronized String answer(String message) {
        if (awaitingTime) {
            awaitingTime = false;
            setClock(LocalDateTime.parse(message, CLOCK));
            return "O";
        }
        switch (uploadStep) {
            case 1: // lines 0 to 12, each asked for with M
                upload.add(message);
                if (upload.size() < 13) return "M";
                uploadStep = 2;
                return "O";
            case 2: // character 31 of lines 0 to 7
                uploadStep = 3;
                return "A";
            case 3: // the first six characters of line 12
                uploadStep = 4;
                return "O";
            case 4: // "A"
                uploadStep = 5;
                return "W";
            case 5: // lines 13 to 36, each asked for with I
                upload.add(message);
                if (upload.size() < 37) return "I";
                uploadStep = 6;
                return "O";
            case 6: // "W": the data file is complete
                uploadStep = 0;
                dataFile = new ArrayList<>(upload);
                return "O";
        }
        switch (message) {
            case "N":
                return "N" + number + "\r";
            case "DO":
                return "D" + getClock().format(CLOCK);
            case "P":
                return "P";
            case "T":
                awaitingTime = true;
                return "T";
            case "S":
                upload.clear();
                uploadStep = 1;
                return "S";
        }
        return null;
    }
}
