/*
 * Robolectric tests of MainActivity's options menu. Each test starts the activity through Phone's
 * helpers and fills a fresh RoboMenu from it. It then clicks items through the activity's shadow
 * and checks the toast, dialog or started intent that follows. A link made by one test is stopped
 * after it, so every test starts without a connection.
 */
package com.melrilia.series5;

import static com.melrilia.series5.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrilia.series5.stubs.Series5Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void tearDown() {
        // btservice is a static field on MainActivity, so a link from the Bluetooth test would
        // otherwise still be up when the next test starts.
        disconnect();
    }

    /**
     * The menu is built anew on each call, so it shows the activity's state at that moment. That
     * is why the Bluetooth test rebuilds it after connecting.
     */
    private static Menu optionsMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Idling lets work that the click posts run before the started intent is read.
     * getNextStartedActivity removes that intent, so repeated calls each see the next one, or null
     * when nothing was started.
     */
    private static Intent choose(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theBluetoothIconShowsTheConnectedDevice() throws Exception {
        MainActivity activity = start(true);
        // Item 0 is the Bluetooth item. Before any link its icon is the plain one, and clicking it
        // only shows the no-device toast.
        assertEquals(R.drawable.device_access_bluetooth, shadowOf(optionsMenu(activity).findItem(0).getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(0);
        assertEquals(activity.getString(R.string.no_device_connected), ShadowToast.getTextOfLatestToast());

        // connectTo builds a new activity, so the reference is replaced and the menu below is
        // filled from the connected one.
        activity = connectTo(new Series5Unit("51234", LocalDateTime.now()));
        assertEquals(R.drawable.device_access_bluetooth_connected, shadowOf(optionsMenu(activity).findItem(0).getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(0);
        idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The message is built from the name given to pairAs and from UNIT_ADDRESS.
        assertEquals("Device: Series5\nMAC: " + UNIT_ADDRESS, shadowOf(info).getMessage());
    }

    @Test
    public void settingsAreOnlyOnTablets() {
        // Without the sw600dp qualifier that the next test sets, the menu holds no settings item.
        assertNull(optionsMenu(start(true)).findItem(R.id.menu_settings));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theLayoutSwitchChangesTheNextStart() {
        MainActivity activity = start(true);
        assertNotNull(optionsMenu(activity).findItem(R.id.menu_settings));
        Intent settings = choose(activity, R.id.menu_settings);
        assertEquals(SettingsMenuActivity.class.getName(), settings.getComponent().getClassName());

        SettingsMenuActivity screen = Robolectric.buildActivity(SettingsMenuActivity.class, settings).setup().get();
        // Clicking position 0 of the settings list changes what the next MainActivity reads at
        // start. The test passes when the activity started below shows the pager.
        screen.getListView().performItemClick(null, 0, 0);

        assertEquals(View.VISIBLE, start(true).findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        Intent about = choose(start(true), R.id.menu_about);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();

        assertEquals("Version 1.0", text(screen, R.id.textViewVersion));
        // The app name is taken from the first child of the content view's first child.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Series5", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void webLinksOpenTheirAddresses() {
        MainActivity activity = start(true);
        // Items and addresses are matched by index, so both arrays must stay the same length and
        // in the same order.
        int[] items = {R.id.menu_createDatafile, R.id.menu_onlineUserGuide, R.id.menu_roadSafetyProducts};
        String[] addresses = {"http://vendor.example/series5", "http://vendor.example/series5/online-user-guide", "http://vendor.example/road-safety"};
        for (int i = 0; i < items.length; i++) {
            Intent link = choose(activity, items[i]);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(addresses[i], link.getDataString());
        }
    }
}
