/*
 * Checks FileDialog against a temporary folder holding folders B and a and files x.HA, y.ha.txt,
 * z.vid and noext. open() passes the isOpen mode, the start dir and an optional Filter as extras.
 * The listing puts ".." first, then folders with a trailing '/', then files, with a/ before B/, so
 * case is ignored. Mode 1 finishes on a file tap with its path in RESULT_PATH; mode 2 returns the
 * current folder through fd_select.
 */
package com.dorneto.h803wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dorneto.h803wifi.EditTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    FileDialog open(int isOpen, String filter) throws Exception {
        tmp.newFolder("B");
        tmp.newFolder("a");
        for (String f : new String[] {"x.HA", "y.ha.txt", "z.vid", "noext"})
            tmp.newFile(f);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class)
                .putExtra("isOpen", isOpen).putExtra("dir", tmp.getRoot().getPath());
        if (filter != null)
            i.putExtra("Filter", filter);
        return Robolectric.buildActivity(FileDialog.class, i).setup().get();
    }

    @Test
    public void pickFileThroughFilter() throws Exception {
        // Filter ".vid.ha" keeps x.HA and z.vid regardless of case and drops y.ha.txt and noext,
        // while folders still show.
        FileDialog fd = open(1, ".vid.ha");
        assertEquals(Arrays.asList("..", "a/", "B/", "x.HA", "z.vid"), fd.names);
        // When picking files, the folder button is hidden.
        assertEquals(View.GONE, fd.findViewById(R.id.fd_select).getVisibility());
        tap(fd, "a/");
        // Folder a is empty, so only ".." is listed.
        assertEquals(Arrays.asList(".."), fd.names);
        tap(fd, "..");
        assertEquals(tmp.getRoot(), fd.curDir);
        tap(fd, "x.HA");
        assertTrue(fd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
        assertEquals(new File(tmp.getRoot(), "x.HA").getPath(), shadowOf(fd).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
    }

    @Test
    public void pickFolderOrCancel() throws Exception {
        FileDialog fd = open(2, null);
        assertEquals(Arrays.asList("..", "a/", "B/", "noext", "x.HA", "y.ha.txt", "z.vid"), fd.names);
        tap(fd, "z.vid");
        // In folder mode, tapping a file does not finish.
        assertFalse(fd.isFinishing());
        tap(fd, "B/");
        fd.findViewById(R.id.fd_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
        assertEquals(new File(tmp.getRoot(), "B").getPath(), shadowOf(fd).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));

        // A start folder that does not exist falls back to the root, and back cancels with
        // RESULT_CANCELED.
        fd = Robolectric.buildActivity(FileDialog.class, new Intent().putExtra("dir", "/no/such/dir")).setup().get();
        assertEquals(new File("/"), fd.curDir);
        fd.onBackPressed();
        assertTrue(fd.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fd).getResultCode());
    }
}
