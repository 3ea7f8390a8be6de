/*
 * Drives the doodle screen on the default 16 × 16 panel. The helpers turn grid cells into touch
 * points on DoodleView from its left offset sx and its square cell size dx. sent() copies the
 * shown frame pix[cur] and waits until both StandIn devices hold the same 768 bytes: 3 RGB bytes
 * per cell, row by row, read back by rgb() and row(). Tests cover the colour pad, taps and drags,
 * undo, clear, text and picture frames, and the frame kept on reopening.
 */
package com.dorneto.h803wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The doodle screen (fab_doodle) on the default 16 x 16 panel. */
@RunWith(RobolectricTestRunner.class)
public class DoodleTest {
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

    static ActivityDoodle open(MainActivity main) {
        main.findViewById(R.id.fab_doodle).performClick();
        return Robolectric.buildActivity(ActivityDoodle.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void cell(DoodleView v, int action, int c, int r) {
        // Aims at the cell centre, and rows start at y 0 with no offset; with sx 20 and dx 10,
        // cell (1, 2) is touched at (35, 25).
        touch(v, action, v.sx + c * v.dx + v.dx / 2f, r * v.dx + v.dx / 2f);
    }

    static void tap(DoodleView v, int c, int r) {
        cell(v, DOWN, c, r);
        cell(v, UP, c, r);
    }

    /** Waits until both stand-ins hold the frame shown and returns it. */
    static byte[] sent(DoodleView v) {
        // Cloned so that drawing after this call cannot change the expected bytes.
        byte[] f = v.pix[v.cur].clone();
        assertTrue(StandIn.await(() -> Arrays.equals(f, StandIn.device(0).doodle) && Arrays.equals(f, StandIn.device(1).doodle)));
        return f;
    }

    static int rgb(byte[] f, int c, int r) {
        // Cell (1, 2) starts at byte (16 × 2 + 1) × 3 = 99.
        int i = (16 * r + c) * 3;
        // Masks each byte before shifting so that no sign extension occurs, giving 0xRRGGBB.
        return (f[i] & 0xff) << 16 | (f[i + 1] & 0xff) << 8 | f[i + 2] & 0xff;
    }

    /** The cells of row r that are lit, one char each. */
    static String row(byte[] f, int r) {
        StringBuilder s = new StringBuilder();
        for (int c = 0; c < 16; c++)
            s.append(rgb(f, c, r) == 0 ? '.' : '#');
        return s.toString();
    }

    @Test
    public void drawWithPickedColourUndoAndClear() {
        ActivityDoodle d = open(StandIn.startMain().get());
        DoodleView v = d.findViewById(R.id.doodleView1);
        ColorPad pad = d.findViewById(R.id.colorPad1);
        int seg = pad.srcWid / 12;
        // The pad is split into 12 segments; this touches the middle of the second-to-last one,
        // which the asserts below show picks white.
        touch(pad, DOWN, pad.sx + pad.srcWid - seg - seg / 2, 5);
        tap(v, 1, 2);
        byte[] tapped = sent(v);
        assertEquals(0xffffff, rgb(tapped, 1, 2));
        assertEquals("................", row(tapped, 5));

        cell(v, DOWN, 0, 5);
        cell(v, MOVE, 4, 5);
        cell(v, UP, 4, 5);
        assertEquals("#####...........", row(sent(v), 5));

        // back_next undoes the drag and restores the frame sent after the tap.
        d.findViewById(R.id.back_next).performClick();
        assertArrayEquals(tapped, sent(v));
        d.findViewById(R.id.ClearClr).performClick();
        assertArrayEquals(new byte[768], sent(v));
    }

    @Test
    public void textPictureAndSavedDoodle() throws Exception {
        MainActivity main = StandIn.startMain().get();
        ActivityDoodle d = open(main);
        DoodleView v = d.findViewById(R.id.doodleView1);
        EditText size = d.findViewById(R.id.editText2);
        View send = d.findViewById(R.id.Send), clear = d.findViewById(R.id.ClearClr);
        // Default text and size give a frame with red at (1, 5).
        send.performClick();
        byte[] led16 = sent(v);
        assertEquals(0xff0000, rgb(led16, 1, 5));

        clear.performClick();
        // An empty size and size 10 must give the same frame, and that frame differs from the
        // default one.
        size.setText("");
        send.performClick();
        byte[] fallback = sent(v);
        clear.performClick();
        size.setText("10");
        send.performClick();
        assertArrayEquals(fallback, sent(v));
        assertFalse(Arrays.equals(led16, fallback));
        clear.performClick();
        ((EditText) d.findViewById(R.id.editText3)).setText("3");
        send.performClick();
        byte[] down3 = new byte[768];
        // Position 3 shifts that frame down three rows: 3 × 48 bytes, where 48 is one row of 16
        // RGB cells; rows pushed past the bottom are lost.
        System.arraycopy(fallback, 0, down3, 3 * 48, 768 - 3 * 48);
        assertArrayEquals(down3, sent(v));
        // Text with descenders starts at its position too.
        clear.performClick();
        ((EditText) d.findViewById(R.id.editText3)).setText("0");
        ((EditText) d.findViewById(R.id.editText1)).setText("jg");
        send.performClick();
        byte[] jg = sent(v);
        // ORs every colour of rows 0 and 1; non-zero means text placed at position 0 reaches the
        // top two rows.
        int top = 0;
        for (int c = 0; c < 16; c++)
            top |= rgb(jg, c, 0) | rgb(jg, c, 1);
        assertTrue(top != 0);

        ((EditText) d.findViewById(R.id.editText1)).setText("");
        send.performClick();
        assertEquals(d.getString(R.string.pleaseInput), ShadowToast.getTextOfLatestToast());

        // A 2 × 1 red|blue picture; red at (0, 0) and blue at (15, 15) below show it is scaled to
        // fill the panel.
        Bitmap b = Bitmap.createBitmap(new int[] {0xffff0000, 0xff0000ff}, 2, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The open button's ACTION_GET_CONTENT result points at this URI, whose stream is the PNG.
        shadowOf(d.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        d.findViewById(R.id.open).performClick();
        Intent pick = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        byte[] picture = sent(v);
        assertEquals(0xff0000, rgb(picture, 0, 0));
        assertEquals(0x0000ff, rgb(picture, 15, 15));

        d.onBackPressed();
        // When the screen is reopened from the same main screen, it starts with the last picture
        // in pix[0].
        assertArrayEquals(picture, open(main).doodleView.pix[0]);
    }

    /** Undo steps back through the last four frames, then wraps to the newest. */
    @Test
    public void undoRingOfFour() {
        ActivityDoodle d = open(StandIn.startMain().get());
        DoodleView v = d.findViewById(R.id.doodleView1);
        for (int c = 0; c < 5; c++)
            tap(v, c, 0);
        // Five taps lit columns 0 to 4 of row 0. Undo shows four, three and two lit, then wraps to
        // all five. Padding and substring make each expected row 16 long.
        for (String lit : new String[] {"####", "###", "##", "#####"}) {
            d.findViewById(R.id.back_next).performClick();
            assertEquals((lit + "................").substring(0, 16), row(sent(v), 0));
        }
    }

    /**
     * A drag paints every cell between its events; one entering from below the grid starts where it
     * enters, and a move above it is ignored.
     */
    @Test
    public void dragStepsThroughCells() {
        ActivityDoodle d = open(StandIn.startMain().get());
        DoodleView v = d.findViewById(R.id.doodleView1);
        tap(v, 0, 0);
        // Row 16 is below the 16-row grid, so this down paints nothing and the drag starts at (2,
        // 1).
        cell(v, DOWN, 2, 16);
        cell(v, MOVE, 2, 1);
        // From (2, 1) to (5, 3) the drag steps through (3, 2), (4, 3) and (5, 3); (2, 1) itself
        // stays dark, as row 1 shows.
        cell(v, MOVE, 5, 3);
        cell(v, MOVE, 5, 7);
        cell(v, UP, 5, 7);
        cell(v, DOWN, 9, 1);
        // A move 1.5 cells above the grid is ignored, so row 1 keeps only (9, 1) lit.
        touch(v, MOVE, v.sx + 9.5f * v.dx, -1.5f * v.dx);
        byte[] f = sent(v);
        String[] rows = {"#...............", ".........#......", "...#............", "....##..........",
                ".....#..........", ".....#..........", ".....#..........", ".....#.........."};
        for (int r = 0; r < 8; r++)
            assertEquals(rows[r], row(f, r));
    }
}
