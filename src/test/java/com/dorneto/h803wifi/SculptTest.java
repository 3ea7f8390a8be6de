/*
 * Opens the custom wiring editor through the real screens: settings() goes from the main screen to
 * ActivitySet with wiring entry 8, and edit() types a width and builds ActivitySculpt from the
 * intent that ActivitySet started. touch() and tap() turn a grid column and row into touch
 * coordinates on CustomView, and the tests compare its pointOrder after each drawing tool. Leaving
 * with back sends the points to both controllers and saves them; the next edit() reloads them,
 * trimmed to its width.
 */
package com.dorneto.h803wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The custom wiring editor, opened from Settings (wiring entry 8, edit). */
@RunWith(RobolectricTestRunner.class)
public class SculptTest {
    static ActivitySet settings() {
        MainActivity main = StandIn.startMain().get();
        main.findViewById(R.id.head_tv_title_setting).performClick();
        ActivitySet set = Robolectric.buildActivity(ActivitySet.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((Spinner) set.findViewById(R.id.sp_sculpt)).setSelection(8);
        // Runs the spinner's selection listener, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return set;
    }

    static ActivitySculpt edit(ActivitySet set, String wid) {
        ((EditText) set.findViewById(R.id.et_width)).setText(wid);
        // The width is read from et_width when the edit button is pressed, so it must be set
        // before the click.
        set.findViewById(R.id.bt_edit_sculpt).performClick();
        return Robolectric.buildActivity(ActivitySculpt.class, shadowOf(set).getNextStartedActivity()).setup().get();
    }

    static void touch(CustomView v, int action, int c, int r) {
        // Aims at the middle of cell (c, r). dx is the cell size, and sx shifts only x: with sx 10
        // and dx 20, cell (2, 1) is hit at (60, 30).
        float h = v.dx / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.sx + c * v.dx + h, r * v.dx + h, 0));
    }

    static void tap(CustomView v, int c, int r) {
        touch(v, MotionEvent.ACTION_DOWN, c, r);
        touch(v, MotionEvent.ACTION_UP, c, r);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Reads the numbers as x, y pairs, so (0, 0, 1, 0) gives two points.
     */
    static List<Point> pts(int... xy) {
        List<Point> l = new ArrayList<Point>();
        for (int i = 0; i < xy.length; i += 2)
            l.add(new Point(xy[i], xy[i + 1]));
        return l;
    }

    @Test
    public void editWiringSendsOffsetsAndNextVisitLoadsThem() {
        ActivitySet set = settings();
        ActivitySculpt s = edit(set, "16");
        CustomView v = s.findViewById(R.id.custom);
        click(s, R.id.model_point);
        tap(v, 0, 0);
        tap(v, 5, 0);
        tap(v, 1, 0);
        click(s, R.id.model_delete);
        // Delete mode removes the point at (5, 0), so it is missing from the list below.
        tap(v, 5, 0);
        click(s, R.id.model_line);
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_MOVE, 4, 2);
        touch(v, MotionEvent.ACTION_UP, 4, 2);
        // Undoes one step; the list keeps the two remaining taps, then the line cells stepped from
        // (1, 1) towards (4, 2).
        click(s, R.id.model_back_back);
        assertEquals(pts(0, 0, 1, 0, 1, 1, 2, 1, 3, 2), v.pointOrder);

        click(s, R.id.model_ClearClr);
        assertEquals(0, v.pointOrder.size());
        click(s, R.id.model_point);
        tap(v, 2, 2);
        click(s, R.id.copy_down);
        click(s, R.id.modularization_single_row);
        click(s, R.id.modularization_mul_line);
        // The modularization buttons repeat the list: first the 2x2 block from (2, 2) to (3, 3),
        // then its copy in rows 0 and 1, in that order.
        assertEquals(pts(2, 2, 2, 3, 3, 2, 3, 3, 2, 0, 2, 1, 3, 0, 3, 1), v.pointOrder);
        click(s, R.id.modularization_mul_row);
        click(s, R.id.modularization_mul_line);
        // The second pair of clicks doubles the list again, to 16 points.
        assertEquals(16, v.pointOrder.size());
        assertEquals(new Point(1, 1), v.pointOrder.get(15));

        int dx = v.dx;
        click(s, R.id.tv_big);
        assertTrue(v.dx > dx);
        click(s, R.id.tv_small);
        // Zooming out after zooming in brings dx back below 1.25 times its starting size.
        assertTrue(v.dx < dx + dx / 4);

        List<Point> sent = new ArrayList<Point>(v.pointOrder);
        short[] offsets = new short[16];
        for (int i = 0; i < 16; i++)
            offsets[i] = (short) (3 * (16 * sent.get(i).y + sent.get(i).x));
        s.onBackPressed();
        assertTrue(StandIn.await(() -> Arrays.equals(offsets, StandIn.device(0).sculptOffsets)
                && Arrays.equals(offsets, StandIn.device(1).sculptOffsets)));

        // Reopened with width 2, only points with x below 2 stay, and they keep their order.
        sent.removeIf(p -> p.x >= 2);
        assertEquals(sent, ((CustomView) edit(set, "2").findViewById(R.id.custom)).pointOrder);
    }

    /** The "sculpt" file: 16-bit count and x, y; kept only when its length matches the count. */
    @Test
    public void sculptFileRoundTripAndLengthCheck() throws Exception {
        ActivitySet set = settings();
        ActivitySculpt s = edit(set, "300");
        CustomView v = s.findViewById(R.id.custom);
        // x = 261 is above 255, which checks that both bytes of a 16-bit value round-trip.
        v.pointOrder.addAll(pts(261, 1, 0, 15));
        s.onBackPressed();
        assertEquals(pts(261, 1, 0, 15), ((CustomView) edit(set, "300").findViewById(R.id.custom)).pointOrder);

        FileOutputStream out = s.openFileOutput("sculpt", 0);
        // The count of 2 needs 2 + 2 * 4 = 10 bytes with 16-bit x and y, so these 7 bytes are
        // discarded and the editor opens empty.
        out.write(new byte[] {2, 0, 1, 0, 1, 0, 2});
        out.close();
        assertEquals(0, ((CustomView) edit(set, "300").findViewById(R.id.custom)).pointOrder.size());
    }

    /** A line drag that enters from below the grid starts where it enters, then steps one cell at a time. */
    @Test
    public void lineDragStepsThroughCells() {
        CustomView v = edit(settings(), "16").findViewById(R.id.custom);
        touch(v, MotionEvent.ACTION_DOWN, 3, 16);
        touch(v, MotionEvent.ACTION_MOVE, 3, 0);
        touch(v, MotionEvent.ACTION_MOVE, 2, 4);
        touch(v, MotionEvent.ACTION_MOVE, 2, 2);
        // From (3, 0) to (2, 4) one cell is added per step, with one diagonal step to (2, 3); the
        // last move adds only (2, 2).
        assertEquals(pts(3, 0, 3, 1, 3, 2, 2, 3, 2, 4, 2, 2), v.pointOrder);
    }
}
