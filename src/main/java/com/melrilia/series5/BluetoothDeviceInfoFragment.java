/*
 * Builds a one-button alert dialog for whichever device SettingsFragment currently reports. The
 * device is read when the dialog is created, not when the fragment is made. The message is the
 * device label, then the name, then the MAC address on its own line.
 */
package com.melrilia.series5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the name and MAC address of the connected device.
 */
public class BluetoothDeviceInfoFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BluetoothDevice device = SettingsFragment.getActualBluetoothDevice();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_info)
                .setMessage(getResources().getString(R.string.device) + device.getName() + "\nMAC: " + device.getAddress())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
