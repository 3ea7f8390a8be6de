/*
 * Robolectric tests for the colour library screen, reached from the main screen through the
 * editor. openLib walks that path and keeps the editor, the library and the start request. The
 * tests then press buttons and check the colour list and the counter. After that they read the
 * private "colorLib" file and hand the library's result back to the editor to check what it shows.
 */
package com.dorneto.h803wifi;

import static com.dorneto.h803wifi.EditTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorLibTest {
    ActivityEdit edit;
    ActivityColorLib lib;
    IntentForResult libStart;

    @Before
    public void setUp() {
        // Points the "data_path" preference at the JVM temp folder before each test.
        EditTest.prefs().edit().putString("data_path", System.getProperty("java.io.tmpdir")).commit();
    }

    /** Main screen -> "edit" -> bt_edit_color. */
    void openLib() {
        MainActivity main = StandIn.startMain().get();
        main.findViewById(R.id.head_tv_title_edit).performClick();
        edit = Robolectric.buildActivity(ActivityEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.bt_edit_color).performClick();
        // The library must be started for a result with request code 2001, so that receiveResult
        // can later hand it back.
        libStart = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(2001, libStart.requestCode);
        lib = Robolectric.buildActivity(ActivityColorLib.class, libStart.intent).setup().get();
        idle();
    }

    void click(int id) {
        lib.findViewById(id).performClick();
    }

    /**
     * Picks a spinner position, and position p means p + 1: 0 gives one colour a tap, 1 gives two,
     * and 3 gives four gradient steps.
     */
    void count(int pos) {
        ((Spinner) lib.findViewById(R.id.sp_addClrNum)).setSelection(pos);
        idle();
    }

    String shown() {
        return ((TextView) lib.findViewById(R.id.tv_color_number)).getText().toString();
    }

    /**
     * Reads the whole app-private "colorLib" file as it stands after the library closed.
     */
    static byte[] file() throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("colorLib")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void buildSaveAndReloadInEditor() throws Exception {
        openLib();
        count(1); // 2 colours a tap
        click(R.id.bt_color1); // red
        click(R.id.checkBox); // gradient
        count(3); // 4 steps
        click(R.id.bt_color3); // to blue
        click(R.id.checkBox);
        count(0);
        ((SeekBar) lib.findViewById(R.id.seekBar1)).setProgress(0x12);
        ((SeekBar) lib.findViewById(R.id.seekBar2)).setProgress(0x34);
        ((SeekBar) lib.findViewById(R.id.seekBar3)).setProgress(0x56);
        click(R.id.bt_color7); // custom
        click(R.id.bt_color8); // its complement
        click(R.id.bt_color5);
        click(R.id.bt_back_color); // undo the yellow
        // Traced: count(1) turns the red tap into two reds. The gradient then runs from the last
        // red to blue in four steps (c0003f, 80007f, 4000bf, 0000ff). The custom 123456 and its
        // complement edcba9 (ffffff minus 123456) follow, which makes 8 colours.
        List<Integer> want = Arrays.asList(0xffff0000, 0xffff0000, 0xffc0003f, 0xff80007f, 0xff4000bf,
                0xff0000ff, 0xff123456, 0xffedcba9);
        assertEquals(want, lib.colorView.getColors());
        assertEquals("8", shown());
        click(R.id.bt_save);
        assertEquals(want, lib.colorViewGroup.getColors());
        lib.onBackPressed();

        byte[] f = file();
        // The record starts with 24, 0 for 8 colours of 3 bytes each, followed by R, G, B per
        // colour.
        assertArrayEquals(new byte[] {24, 0, -1, 0, 0, -1, 0, 0, -64, 0, 63}, Arrays.copyOf(f, 11));
        // Bytes 20..25 are colours 7 and 8: a 2-byte header plus 6 colours of 3 bytes comes to 20.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, -19, -53, -87}, Arrays.copyOfRange(f, 20, 26));
        shadowOf(edit).receiveResult(libStart.intent, shadowOf(lib).getResultCode(), null);
        assertEquals(want, edit.colorViewGroup.getColors());
    }

    @Test
    public void groupsClearAndShortRecord() throws Exception {
        // Two groups, then a record that says 9 bytes and holds 3: reading stops there.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("colorLib", Context.MODE_PRIVATE)) {
            // Group 0 is length 6 with colours 010203 and 040506. Group 1 is length 3 with 070809.
            // The third record claims 9 bytes but only 3 follow.
            out.write(new byte[] {6, 0, 1, 2, 3, 4, 5, 6, 3, 0, 7, 8, 9, 9, 0, 1, 2, 3});
        }
        // The last group, as a send with it picked saves it.
        EditTest.prefs().edit().putInt("colorSel", 1).commit();
        openLib();
        List<Integer> g0 = Arrays.asList(0xff010203, 0xff040506), g1 = Arrays.asList(0xff070809);
        assertEquals(Arrays.asList(g0, g1), edit.colorList);
        assertEquals(Arrays.asList(g0, g1), lib.colorList);

        lib.findViewById(R.id.tv_color_group_show).performClick();
        ListView groups = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ls_popup_color);
        // Item 1 of the popup list is group 1, and it becomes the shown group.
        groups.performItemClick(null, 1, 1);
        assertEquals(g1, lib.colorViewGroup.getColors());
        click(R.id.bt_delete);
        // The second delete leaves the list unchanged, because one group remains.
        click(R.id.bt_delete); // the last group stays
        assertEquals(Arrays.asList(g0), lib.colorList);
        assertEquals(g0, lib.colorViewGroup.getColors());

        click(R.id.bt_color2);
        click(R.id.bt_clear_all);
        // Undo after clear all does not bring back the cleared colour, so the count stays 0.
        click(R.id.bt_back_color);
        assertEquals(0, lib.colorView.getColors().size());
        assertEquals("0", shown());
        lib.onBackPressed();
        // Only group 0 is written back, and the short record from the start is gone.
        assertArrayEquals(new byte[] {6, 0, 1, 2, 3, 4, 5, 6}, file());
        // The editor goes back to group 0 and keeps it for its next start.
        shadowOf(edit).receiveResult(libStart.intent, shadowOf(lib).getResultCode(), null);
        assertEquals(g0, edit.colorViewGroup.getColors());
        // A freshly built editor also starts on group 0.
        assertEquals(g0, Robolectric.buildActivity(ActivityEdit.class).setup().get().colorViewGroup.getColors());
    }
}
