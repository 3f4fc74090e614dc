/*
 * Drives MainActivity under Robolectric against a simulated unit, using Phone's static helpers.
 * The tests check the displayed texts, the toasts shown and the state kept in MainActivity's
 * static fields and in BluetoothService. Each test connects or links to the unit, then acts
 * through clicks, picker results or broadcasts. It then waits by polling with idleUntil or by
 * moving the clock forward with Phone.wait. Static state such as MainActivity.btservice outlives a
 * single test, so tearDown disconnects after each one.
 */
package com.melrilia.series5;

import static com.melrilia.series5.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.viewpager.widget.ViewPager;

import com.melrilia.series5.stubs.Series5Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The unit number and clock given here are what the connect test expects to read back on
     * screen.
     */
    private final Series5Unit unit = new Series5Unit("51234", LocalDateTime.of(2023, 7, 14, 9, 30, 5));

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so no test leaves a link open for the next
        // one.
        disconnect();
    }

    /**
     * All four controls must be enabled. The tests expect them to be disabled while the app waits
     * for a reply from the unit.
     */
    private static boolean controlsEnabled(Activity activity) {
        return activity.findViewById(R.id.buttonLightTest).isEnabled() && activity.findViewById(R.id.buttonUploadDataFile).isEnabled()
                && activity.findViewById(R.id.textViewUnitDate).isEnabled() && activity.findViewById(R.id.textViewUnitTime).isEnabled();
    }

    /**
     * Uses showedToast, which matches any toast shown since the last reset, rather than only the
     * latest one. More toasts may follow the one being checked.
     */
    private static void toastSays(Activity activity, int text) throws InterruptedException {
        idleUntil(() -> ShadowToast.showedToast(activity.getString(text)));
    }

    @Test
    public void connectingShowsTheUnitNumberDateAndTime() throws Exception {
        MainActivity activity = connectTo(unit);

        assertEquals("51234", text(activity, R.id.textViewUnitNumber));
        assertEquals("14,July 2023", text(activity, R.id.textViewUnitDate));
        // Only the tens digit of the seconds is checked, which allows the unit's clock to run on a
        // few seconds before the screen is read.
        assertTrue(text(activity, R.id.textViewUnitTime).startsWith("09:30:0"));
        assertTrue(controlsEnabled(activity));
        assertEquals(MainActivity.Connected, MainActivity.BluetoothAdapterState);
        // Page 1 is the UNIT page, so connecting is expected to turn the pager away from the
        // device list.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aSilentUnitGivesATransmissionErrorAfter30Seconds() throws Exception {
        unit.setSilent(true);
        MainActivity activity = linkTo(unit);
        assertFalse(controlsEnabled(activity));

        // Waits 31 seconds, one past the 30-second timeout, so the transmission_error toast must
        // already have fired and unlocked the controls.
        Phone.wait(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.transmission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(controlsEnabled(activity));
    }

    /**
     * The device is found at an address that has no simulated unit behind it. The attempt
     * therefore fails, and the search button must go back to its search label.
     */
    @Test
    public void aFailedConnectGoesBackToNoneWithoutClosing() throws Exception {
        MainActivity activity = start(true);
        click(activity, R.id.button_search);
        found(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:12:6F:00:00:01"));
        tapDevice(activity, 0);

        toastSays(activity, R.string.connection_failed);
        assertEquals(BluetoothService.STATE_NONE, MainActivity.btservice.getState());
        assertEquals(activity.getString(R.string.search_devices), text(activity, R.id.button_search));
    }

    @Test
    public void theDisconnectButtonClosesTheLinkAndSearchesAgain() throws Exception {
        MainActivity activity = connectTo(unit);
        click(activity, R.id.buttonLightTest);
        click(activity, R.id.buttonDisconnect);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connection_closed)));
        assertEquals(BluetoothService.STATE_NONE, MainActivity.btservice.getState());
        assertEquals(MainActivity.Disconnected, MainActivity.BluetoothAdapterState);
        assertTrue(controlsEnabled(activity));
        // stop_search on the button shows that disconnecting starts a new search right away.
        assertEquals(activity.getString(R.string.stop_search), text(activity, R.id.button_search));
    }

    @Test
    public void switchingBluetoothOffOrLosingTheUnitClosesTheConnection() throws Exception {
        MainActivity activity = connectTo(unit);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        toastSays(activity, R.string.connection_closed);
        assertEquals(BluetoothService.STATE_NONE, MainActivity.btservice.getState());

        // Resets the toasts so that the second toastSays can't be satisfied by the
        // connection_closed toast from the Bluetooth-off case above.
        ShadowToast.reset();
        found(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNIT_ADDRESS));
        tapDevice(activity, 0);
        idleUntil(() -> MainActivity.BluetoothAdapterState == MainActivity.Connected);
        unit.switchOff();
        toastSays(activity, R.string.connection_closed);
        assertEquals(MainActivity.Disconnected, MainActivity.BluetoothAdapterState);
    }

    @Test
    public void theLightTestLocksTheControlsUntilTheUnitAnswers() throws Exception {
        MainActivity activity = connectTo(unit);
        click(activity, R.id.buttonLightTest);
        assertFalse(controlsEnabled(activity));

        // Each poll moves the clock forward one second, so the controls reopen only after the
        // unit's reply. The following assertion checks that the reply came before the timeout did.
        idleUntil(() -> {
            Phone.wait(Duration.ofSeconds(1));
            return controlsEnabled(activity);
        });
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.transmission_error)));
    }

    @Test
    public void theLightTestTimesOutWhenTheUnitStaysSilent() throws Exception {
        MainActivity activity = connectTo(unit);
        unit.setSilent(true);
        click(activity, R.id.buttonLightTest);

        Phone.wait(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.transmission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(controlsEnabled(activity));
    }

    @Test
    public void unitCommandsNeedAConnection() {
        MainActivity activity = start(true);
        for (int control : new int[] {R.id.buttonLightTest, R.id.buttonUploadDataFile, R.id.textViewUnitDate}) {
            // Reset before each click, so the latest toast is the one that click produced.
            ShadowToast.reset();
            click(activity, control);
            assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The Arabic-Egypt locale makes the phone format numbers with non-ASCII digits, which is what
     * the sync command must not send.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void syncingSetsTheUnitClockToThePhone() throws Exception {
        MainActivity activity = connectTo(unit);
        click(activity, R.id.textViewUnitTime);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The phone's language writes its own digits, and the unit reads only 0 to 9.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd,MMMM yyyy"));
        idleUntil(() -> today.equals(text(activity, R.id.textViewUnitDate)));
        // The unit's clock must end within 5 seconds of the phone's, in either direction.
        assertTrue(Duration.between(unit.getClock(), LocalDateTime.now()).abs().getSeconds() < 5);
    }

    private static List<String> dataFile(int lines) {
        List<String> dataFile = new ArrayList<>();
        // Each line is the index times 1234567, zero-padded to 32 digits. For example, index 1
        // gives 25 zeros followed by 1234567, and index 36 gives 44444412. The upload tests show
        // that 37 such lines are accepted and 36 are refused.
        for (int i = 0; i < lines; i++) dataFile.add(String.format("%032d", i * 1234567));
        return dataFile;
    }

    /** Taps the upload button and picks a file with these lines in the document picker. */
    private static void upload(MainActivity activity, List<String> lines) {
        // The lines are joined with CRLF, so the last line has no line ending after it.
        upload(activity, new ByteArrayInputStream(String.join("\r\n", lines).getBytes()));
    }

    private static void upload(MainActivity activity, InputStream content) {
        // The permission and a mounted storage state are set first so that the upload gets past
        // the storage check. With storage unmounted, it stops there with storage_unavailable.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(activity, R.id.buttonUploadDataFile);

        // The upload click must start a document picker for a result. The picker is answered by
        // registering the content under a content URI and returning that URI as if the user had
        // picked it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://com.android.externalstorage.documents/document/datafile.dat");
        shadowOf(activity.getContentResolver()).registerInputStream(file, content);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    @Test
    public void uploadSendsTheWholeDataFileToTheUnit() throws Exception {
        MainActivity activity = connectTo(unit);
        List<String> lines = dataFile(37);
        upload(activity, lines);

        idleUntil(() -> unit.getDataFile().size() == 37);
        // One more idle after all 37 lines arrive lets the app finish its own end-of-upload work
        // before the dialog and the flag are checked.
        idle();
        assertEquals(lines, unit.getDataFile());
        assertFalse(MainActivity.progressDialogFileTransmission.isShowing());
        assertFalse(MainActivity.dataFileUploadInProgress);
        assertTrue(controlsEnabled(activity));
    }

    @Test
    public void aDataFileOfTheWrongLengthUnreadableOrWithoutStorageIsRefused() throws Exception {
        MainActivity activity = connectTo(unit);
        upload(activity, dataFile(36));
        toastSays(activity, R.string.corrupt_datafile);

        ShadowToast.reset();
        // A stream that throws on every read must give the same corrupt_datafile toast and must
        // clear the in-progress flag.
        upload(activity, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        });
        toastSays(activity, R.string.corrupt_datafile);
        assertFalse(MainActivity.dataFileUploadInProgress);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(activity, R.id.buttonUploadDataFile);
        assertEquals(activity.getString(R.string.storage_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesOutOfTurnUnknownOrCorruptAreReported() throws Exception {
        MainActivity activity = connectTo(unit);
        // Each reply is sent unprompted. The test expects the raw text of the unknown command to
        // be appended to the corrupt_command toast, and the last reply to be rejected as
        // corrupt_month.
        unit.send("M");
        toastSays(activity, R.string.unexpected_datafiletransfer);
        unit.send("Z42");
        idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.corrupt_command) + "Z42"));
        unit.send("D23xx14093005");
        toastSays(activity, R.string.corrupt_month);
    }
}
