/*
 * Checks MainActivity's start-up and its device-list screen under Robolectric. This covers the
 * phone and tablet layouts, starting without Bluetooth, search and its results, unpairing, and
 * copying the unit number. Devices come from Robolectric's Bluetooth shadows, and found hands each
 * one to the activity. Shared helpers such as start, click, found, devices and idle come from
 * Phone.
 */
package com.melrilia.series5;

import static com.melrilia.series5.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gets the device from the default adapter and sets its name and bond state on the shadow. The
     * bond state decides the status line the list shows for it.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void aPhoneStartsWithTwoTitledPagesAndAsksForWhatIsMissing() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turns GPS off so that start-up has to show the location_unavailable dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start(false);

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("DEVICES", pager.getAdapter().getPageTitle(0));
        assertEquals("UNIT", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.button_search));
        assertNotNull(activity.findViewById(R.id.buttonLightTest));
        // Start-up must request storage and fine location in a single request, and ask for
        // Bluetooth to be enabled.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(activity.getString(R.string.location_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsBothPanesSideBySide() {
        // Recreated, as after the forced turn to landscape
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // Lets the recreated activity attach its fragments before they are counted.
        idle();
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

        // On a tablet, the pager is hidden and the two panes are shown, one holding the search
        // button and the other the unit controls.
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firstDividerMain).getVisibility());
        assertTrue(activity.findViewById(R.id.linearLayoutMainSettings).findViewById(R.id.button_search).isShown());
        assertTrue(activity.findViewById(R.id.linearLayoutMainPager).findViewById(R.id.buttonLightTest).isShown());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndEnds() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, because the activity is expected to finish and show the BTNA toast
        // before it would start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.BTNA), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsEachFoundDeviceOnceUntilStopped() {
        MainActivity activity = start(true);
        click(activity, R.id.button_search);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(activity.getString(R.string.stop_search), text(activity, R.id.button_search));

        BluetoothDevice unit = device(UNIT_ADDRESS, "Series5", BluetoothDevice.BOND_BONDED);
        // The unit is reported twice but must be listed once. A bonded device shows "Paired
        // available" and an unbonded one shows "Found".
        found(activity, unit);
        found(activity, device("00:12:6F:00:00:02", "Other", BluetoothDevice.BOND_NONE));
        found(activity, unit);
        ListView list = devices(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Device: Series5\nPaired available\nMAC: " + UNIT_ADDRESS, list.getAdapter().getItem(0));
        assertEquals("Device: Other\nFound\nMAC: 00:12:6F:00:00:02", list.getAdapter().getItem(1));

        click(activity, R.id.button_search);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(activity.getString(R.string.search_devices), text(activity, R.id.button_search));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        MainActivity activity = start(true);
        click(activity, R.id.button_search);
        // Ends the search with no device found. idle lets the receiver update the progress bar,
        // the empty-list text and the button.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(activity.getString(R.string.devicelist_empty), text(activity, R.id.textViewListViewStartup));
        assertEquals(activity.getString(R.string.search_devices), text(activity, R.id.button_search));
    }

    @Test
    public void searchingNeedsBluetoothOn() {
        MainActivity activity = start(false);
        // With start(false), the search click must only toast activate_bt and must not start
        // discovery.
        click(activity, R.id.button_search);

        assertEquals(activity.getString(R.string.activate_bt), ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    /**
     * Long-clicks the first row and picks the first entry of the dialog that opens. idle lets the
     * list update afterwards.
     */
    private static void unpairFirstDevice(MainActivity activity) {
        devices(activity).getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void unpairingRemovesTheDeviceOrSaysItFailed() {
        MainActivity activity = start(true);
        click(activity, R.id.button_search);
        BluetoothDevice unit = device(UNIT_ADDRESS, "Series5", BluetoothDevice.BOND_BONDED);
        shadowOf(unit).setCreatedBond(true);
        found(activity, unit);
        BluetoothDevice other = device("00:12:6F:00:00:02", "Other", BluetoothDevice.BOND_BONDED);
        found(activity, other);
        // The second device throws on bond calls, so its unpair fails.
        shadowOf(other).setShouldThrowSecurityExceptions(true);

        // After the unit is removed, Other becomes row 0. The second unpair must then fail, show
        // unpair_fail and leave the list at one row.
        unpairFirstDevice(activity);
        assertEquals(BluetoothDevice.BOND_NONE, unit.getBondState());
        assertEquals(1, devices(activity).getAdapter().getCount());

        unpairFirstDevice(activity);
        assertEquals(activity.getString(R.string.unpair_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, devices(activity).getAdapter().getCount());
    }

    @Test
    public void tappingTheUnitNumberCopiesIt() {
        MainActivity activity = start(true);
        ((TextView) activity.findViewById(R.id.textViewUnitNumber)).setText("51234");
        // A tap must put the shown unit number on the clipboard as plain text and confirm it with
        // a toast.
        click(activity, R.id.textViewUnitNumber);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("51234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
