/*
 * Drives one full session and prints the screen after each step. It enables GPS and grants
 * location and storage permissions in the shadows before the activity starts. It then follows the
 * same steps as Phone.linkTo, but waits straight for the unit date instead of the Connected state.
 * Printing draws the window, then walks the view tree depth first, writing one line per visible
 * button or non-empty text view.
 */
package com.melrilia.series5;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrilia.series5.stubs.Series5Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * The start: runs MainActivity under Robolectric with the stand-in Series5 unit in reach as a
 * paired Bluetooth device, searches, connects to the unit as a user does, and prints what the
 * screen shows at each step. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        // The unit's clock starts at this time and runs on from it. The printed date is therefore
        // this time plus the seconds the run takes to read it.
        Series5Unit unit = new Series5Unit("51234", LocalDateTime.of(2024, 3, 15, 14, 30, 5));
        BluetoothDevice device = unit.pairAs("Series5", Phone.UNIT_ADDRESS);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Granting these through the application's shadow before start means permission checks
        // made by the app report them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Phone.start(true);
        print("Started", activity);

        Phone.click(activity, R.id.button_search);
        Phone.found(activity, device);
        print("Search devices tapped; the unit was found", activity);

        Phone.tapDevice(activity, 0);
        Phone.idleUntil(() -> Phone.text(activity, R.id.textViewUnitDate).length() > 0);
        Phone.wait(Duration.ofSeconds(2));
        print("The unit was tapped and read", activity);

        // Stops the static service, so the link does not outlive this run.
        Phone.disconnect();
    }

    private static void print(String step, MainActivity activity) {
        // getTextOfLatestToast gives null when no toast has been shown, so the line then reads
        // "toast: null".
        System.out.println("==== " + step + " (toast: " + ShadowToast.getTextOfLatestToast() + ")");
        View screen = activity.getWindow().getDecorView();
        // a frame lets the pager's scroll reach the page it moves to
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        print(screen);
    }

    private static void print(View view) {
        // getGlobalVisibleRect is false for a view lying wholly outside the window, such as a
        // pager page that is off screen. Returning here also skips that view's whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Button extends TextView, so it must be tested first or buttons would print as plain text
        // without their enabled state.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + (view.isEnabled() ? "]" : "] (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Newlines become " / " so that each view prints as one line.
            System.out.println(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
