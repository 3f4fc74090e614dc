/*
 * Unlike Android, which uses the UUID to find the service on the remote device, this shadow
 * ignores it and reaches whichever unit is paired at the device's address.
 */
package com.melrilia.series5.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the stand-in Series5 unit: Robolectric's Bluetooth device, whose RFCOMM socket
 * reaches the unit paired at its address. Each socket is new; with no unit in reach the
 * socket's connect fails.
 */
@Implements(BluetoothDevice.class)
public class ShadowSeries5Device extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Series5Unit unit = Series5Unit.inReach(device.getAddress());
        if (unit != null) {
            unit.attach((ShadowBluetoothSocket) Shadow.extract(socket));
        } else {
            socket.close();
        }
        return socket;
    }
}
