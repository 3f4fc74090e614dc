/*
 * Checks the two folder screens under Robolectric on real temporary folders. One test lists the
 * data files, switches the workspace through the chooser result and returns a tapped file. The
 * other walks WorkspaceChooserActivity into a folder and back up, then returns the selected
 * folder. Both set the static FileTransmissionActivity.workspacePath before starting, since both
 * screens open at that folder.
 */
package com.melrilia.series5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup takes the activity through create, start and resume, so the list is already filled
     * when it returns.
     */
    private static <T extends ListActivity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity, new Intent(RuntimeEnvironment.getApplication(), activity)).setup().get();
    }

    /**
     * Reads row names through WorkspaceItem, so the names come in the adapter's sorted order.
     */
    private static List<String> names(ListActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) names.add(((WorkspaceItem) rows.getItem(i)).getName());
        return names;
    }

    /**
     * Passes a null view and uses the position as the id. onListItemClick in these screens reads
     * only the position.
     */
    private static void tap(ListActivity activity, int position) {
        activity.getListView().performItemClick(null, position, position);
    }

    @Test
    public void aTappedDataFileIsReturnedAndTheWorkspaceCanBeChanged() throws Exception {
        File datafiles = folder.newFolder("datafiles");
        new File(datafiles, "b.dat").createNewFile();
        new File(datafiles, "A.dat").createNewFile();
        // A subfolder that must not appear among the listed files.
        new File(datafiles, "old").mkdir();
        File other = folder.newFolder("other");
        new File(other, "c.dat").createNewFile();
        FileTransmissionActivity.workspacePath = datafiles.getPath();

        FileTransmissionActivity activity = start(FileTransmissionActivity.class);
        assertEquals(List.of("A.dat", "b.dat"), names(activity));

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.buttonChangeWorkspace).performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WorkspaceChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The extra key "GetPath" is the one onActivityResult reads. After it, both the static
        // path and the visible list must follow the new folder.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("GetPath", other.getPath()));
        assertEquals(other.getPath(), FileTransmissionActivity.workspacePath);
        assertEquals(List.of("c.dat"), names(activity));

        tap(activity, 0);
        // Tapping a row must finish the screen with RESULT_OK and the file's absolute path in
        // "result".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new File(other, "c.dat").getAbsolutePath(), shadow.getResultIntent().getStringExtra("result"));
    }

    @Test
    public void theChooserEntersFoldersGoesBackUpAndReturnsTheOneSelected() throws Exception {
        File workspace = folder.newFolder("workspace");
        new File(workspace, "beta").mkdir();
        new File(workspace, "Alpha/one").mkdirs();
        new File(workspace, "Alpha/two.dat").createNewFile();
        // A hidden folder and a plain file, neither of which the chooser should list.
        new File(workspace, ".hidden").mkdir();
        new File(workspace, "file.dat").createNewFile();
        FileTransmissionActivity.workspacePath = workspace.getPath();

        WorkspaceChooserActivity activity = start(WorkspaceChooserActivity.class);
        // ".." comes first, then the visible folders by name. The "2 items" count for Alpha covers
        // its subfolder and its file.
        assertEquals(List.of("..", "Alpha", "beta"), names(activity));
        assertEquals("2 items", ((WorkspaceItem) activity.getListAdapter().getItem(1)).getData());

        tap(activity, 1);
        assertEquals(List.of("..", "one"), names(activity));
        // Row 0 is "..", which goes back up to the workspace.
        tap(activity, 0);
        assertEquals(List.of("..", "Alpha", "beta"), names(activity));
        tap(activity, 2);

        // After beta is tapped, the select button must return beta's path under "GetPath".
        activity.findViewById(R.id.buttonSelectFolder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(workspace, "beta").getPath(), shadowOf(activity).getResultIntent().getStringExtra("GetPath"));
    }
}
