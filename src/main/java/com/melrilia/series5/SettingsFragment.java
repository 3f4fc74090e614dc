/*
 * Runs Bluetooth discovery, connection and unpairing for the app's single BluetoothService. The
 * search button's current label decides whether a tap starts or stops discovery. Found devices are
 * held in two public static collections, a device list and a string adapter, indexed in step.
 * Tapping a row takes the MAC address from the end of the row text and connects through
 * MainActivity.btservice. A long press offers removal of the bond. The disconnect button cancels
 * MessageFragment's file read before stopping the service.
 */
package com.melrilia.series5;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SettingsFragment extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";

    private static final String TAG = "SettingsFragment";

    /**
     * This request code is used by both the search button and a row tap to ask the user to turn
     * Bluetooth on.
     */
    private static int REQUEST_ENABLE_BT = 1;

    /**
     * arrayListBluetoothDevices and arrayAdapter must stay aligned by position, because the
     * context-menu delete uses one index for both.
     */
    public static ArrayList<BluetoothDevice> arrayListBluetoothDevices;
    public static ArrayAdapter<String> arrayAdapter;
    private static BluetoothAdapter mBluetoothAdapter;
    private TextView devicelist_startup;
    private ProgressBar pgb;
    private View view;
    private Button button_searchdevices;
    public static ListView listViewDevices;
    /**
     * The last tapped device and its address are static, so getActualBluetoothDevice returns them
     * without a fragment instance.
     */
    private static BluetoothDevice connected_device;
    private static String address;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        view = inflater.inflate(R.layout.activity_settings, container, false);
        listViewDevices = view.findViewById(R.id.listViewDevices);
        // Registering the list makes a long press on a row open the device context menu.
        registerForContextMenu(listViewDevices);
        Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        pgb = view.findViewById(R.id.progressBar1);
        listViewDevices.setOnItemClickListener(mDeviceClickListener);
        // A fresh list and adapter replace the static ones each time the view is created, so
        // earlier results are dropped.
        arrayListBluetoothDevices = new ArrayList<>();
        arrayAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1);
        listViewDevices.setAdapter(arrayAdapter);

        button_searchdevices = view.findViewById(R.id.button_search);
        devicelist_startup = view.findViewById(R.id.textViewListViewStartup);
        devicelist_startup.setTypeface(light);

        button_searchdevices.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, the user is asked to enable it and this tap starts no
                // search.
                if (!mBluetoothAdapter.isEnabled()) {
                    Toast.makeText(view.getContext(), getResources().getString(R.string.activate_bt), Toast.LENGTH_SHORT).show();
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else if (MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTING) {
                    // The label acts as the search state: it switches to stop_search when
                    // discovery starts, and back to search_devices on stop or on a row tap.
                    if (button_searchdevices.getText().toString().equals(getResources().getString(R.string.search_devices))) {
                        Toast.makeText(view.getContext(), getResources().getString(R.string.searching), Toast.LENGTH_SHORT).show();
                        devicelist_startup.setText(getResources().getString(R.string.devicelist_searching));
                        devicelist_startup.setVisibility(View.VISIBLE);
                        pgb.setVisibility(View.VISIBLE);
                        arrayAdapter.clear();
                        arrayListBluetoothDevices.clear();
                        // A discovery that is already running is cancelled before a new one
                        // starts.
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        mBluetoothAdapter.startDiscovery();
                        devicelist_startup.setText(getResources().getString(R.string.devicelist_searching));
                        button_searchdevices.setText(R.string.stop_search);
                    } else {
                        Toast.makeText(view.getContext(), getResources().getString(R.string.search_stopped), Toast.LENGTH_SHORT).show();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        button_searchdevices.setText(R.string.search_devices);
                    }
                } else {
                    Toast.makeText(view.getContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Disconnect button ***********************************************************************
        Button button_Disconnect = view.findViewById(R.id.buttonDisconnect);
        // The read task is cancelled first. A cancelled AsyncTask never reaches onPostExecute, so
        // a file still being read cannot trigger an "S" send after the service stops.
        button_Disconnect.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //Cancel file receive thread in MessageFragment
                if (MessageFragment.readFiletask != null)
                    MessageFragment.readFiletask.cancel(true);
                //Disconnect
                MainActivity.btservice.stop();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handling a tap on a device row: Bluetooth must be enabled first, and the tap is refused
     * while the service is connecting; otherwise the device is connected.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(view.getContext(), "Aktivate Bluetooth and connect again", Toast.LENGTH_SHORT).show();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } //Bluetooth is activated
            else if (MainActivity.btservice.getState() != BluetoothService.STATE_CONNECTING) {
                // Discovery is stopped and the search label reset before connecting, so the button
                // starts a new search on its next tap.
                mBluetoothAdapter.cancelDiscovery();
                pgb.setVisibility(View.GONE);
                button_searchdevices.setText(R.string.search_devices);
                //Stop connection
                MainActivity.btservice.stop();
                //read MAC address from listitem
                String info = ((TextView) v).getText().toString();
                // The row text must end in the address and be at least 17 characters long. For
                // example, "Name 00:11:22:33:44:55" yields "00:11:22:33:44:55", which is six hex
                // pairs and five colons.
                address = info.substring(info.length() - 17);
                connected_device = mBluetoothAdapter.getRemoteDevice(address);
                // Rows whose text contains the state_found string also hide the pagerMessage
                // layout before connecting.
                if (info.contains(getResources().getString(R.string.state_found))) {
                    final RelativeLayout pager = getActivity().findViewById(R.id.pagerMessage);
                    pager.setVisibility(View.GONE);
                }
                //Connect to New bluetooth device
                MainActivity.btservice.connect(connected_device, mBluetoothAdapter);
                Toast.makeText(view.getContext(), getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(view.getContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Returns the device from the most recent row tap, or null if no row has been tapped yet.
     */
    public static BluetoothDevice getActualBluetoothDevice() {
        return connected_device;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_devices, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is used as a list index; ArrayAdapter reports each item's position as its id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete_device:
                try {
                    BluetoothDevice device = arrayListBluetoothDevices.get((int) info.id);
                    // removeBond is called by reflection because it is not part of the public
                    // BluetoothDevice API. The rows are removed only after the call returns.
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                    String deviceListItem = arrayAdapter.getItem((int) info.id);
                    // The row is removed by its text value, so if two rows read the same, the
                    // first match goes. The device is removed by position.
                    arrayAdapter.remove(deviceListItem);
                    arrayListBluetoothDevices.remove((int) info.id);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.unpair_fail), Toast.LENGTH_SHORT).show();
                }
                // The delete item is always reported as handled, even when unpairing failed.
                return true;
        }
        return super.onContextItemSelected(item);
    }

}
