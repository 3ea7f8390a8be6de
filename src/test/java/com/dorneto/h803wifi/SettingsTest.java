/*
 * Tests ActivitySet, opened from a main screen through the intent it starts. pick() selects a
 * spinner item and then idles the looper so its listener runs. The tests check the chip, clock and
 * RGB settings that reach both controllers and come back on a second visit, the preset wiring and
 * the width and height bounds, the IC codes with their clock lists and single bits, the stored
 * language, and the AutoInDMX start-up path.
 */
package com.dorneto.h803wifi;

import static com.dorneto.h803wifi.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandInController.Device;

/** The settings screen (head_tv_title_setting), language and AutoInDMX. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared with every test in the JVM; tests reset a field to -1 before an await so that only a
     * new send can pass it.
     */
    static final Device d0 = StandIn.device(0), d1 = StandIn.device(1);

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hcx_h803wifi", 0);
    }

    static ActivitySet settings(Activity from) {
        from.findViewById(R.id.head_tv_title_setting).performClick();
        ActivitySet set = Robolectric.buildActivity(ActivitySet.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The condition holds at once, so this only runs one 50 ms idle of the main looper, enough
        // for posted listeners.
        await(() -> true);
        return set;
    }

    static void pick(Spinner s, int i) {
        s.setSelection(i);
        await(() -> true);
    }

    @Test
    public void savedChipSettingsReachTheControllersAndComeBack() {
        MainActivity main = StandIn.startMain().get();
        ActivitySet set = settings(main);
        pick(set.sp_ic, 0);
        pick(set.sp_clock, 2);
        pick(set.sp_rgb, 4);
        pick(set.sp_w, 2);
        set.checkShare.performClick();
        set.cb_single.performClick();
        // Reset so that only the save below can satisfy the await.
        d0.clk = d1.clk = -1;
        set.btSaveSetting.performClick();
        for (Device d : StandIn.controllers.devices) {
            // Clock position 2 of IC position 0 is 1000 in the clock list checked further down.
            assertTrue(await(() -> d.clk == 1000));
            // rgb goes out as the spinner position 4; share is 1 from the checked box.
            assertEquals(Arrays.asList(1, 0x6d, 0x0d, 4), Arrays.asList(d.share, d.icType, d.single, d.rgb));
        }
        set.finish();
        ActivitySet again = settings(main);
        // The second visit restores every choice from what was saved, icType included.
        assertEquals(Arrays.asList(0, 2, 4, 2, true, true, 0x6d), Arrays.asList(
                again.sp_ic.getSelectedItemPosition(), again.sp_clock.getSelectedItemPosition(),
                again.sp_rgb.getSelectedItemPosition(), again.sp_w.getSelectedItemPosition(),
                again.checkShare.isChecked(), again.cb_single.isChecked(), (int) again.icType));
    }

    @Test
    public void presetWiringIsSentAndEntry8OpensTheEditor() {
        ActivitySet set = settings(StandIn.startMain().get());
        set.etWidth.setText("20");
        set.etHeight.setText("10");
        pick(set.sp_sculpt, 5);
        assertEquals(View.VISIBLE, set.lineImage.getVisibility());
        // Sends the preset as command 0x0a: width, height, then the spinner position as the mode.
        set.sendModdlingMap.performClick();
        assertTrue(await(() -> d0.sculptWid == 20 && d0.sculptHei == 10 && d0.sculptMode == 5));
        pick(set.sp_sculpt, 8);
        assertEquals(View.GONE, set.sendModdlingMap.getVisibility());
        set.btEditSculpt.performClick();
        Intent edit = shadowOf(set).getNextStartedActivity();
        assertEquals(ActivitySculpt.class.getName(), edit.getComponent().getClassName());
        // Checks both extras in one assertion; it works because the height is below 100.
        assertEquals(20 * 100 + 10, edit.getIntExtra("wid", 0) * 100 + edit.getIntExtra("hei", 0));
    }

    @Test
    public void sizeOutside1To2048OrEmptyIsRefused() throws Exception {
        ActivitySet set = settings(StandIn.startMain().get());
        d0.sculptWid = -1;
        for (String wh : new String[] { ",8", "8,", "0,8", "8,0", "2049,8", "8,2049" }) {
            ShadowToast.reset();
            // A limit of -1 keeps trailing empty strings, so "8," gives "8" and "".
            set.etWidth.setText(wh.split(",", -1)[0]);
            set.etHeight.setText(wh.split(",", -1)[1]);
            set.sendModdlingMap.performClick();
            assertEquals(wh, "Width or height error", ShadowToast.getTextOfLatestToast());
        }
        // Gives a refused size time to arrive if it had been sent; sculptWid must still be -1.
        Thread.sleep(300);
        assertEquals(-1, d0.sculptWid);
        // Both bounds, 2048 and 1, are accepted and the width is saved as ledWidth.
        set.etWidth.setText("2048");
        set.etHeight.setText("1");
        set.sendModdlingMap.performClick();
        assertTrue(await(() -> d0.sculptWid == 2048 && d0.sculptHei == 1));
        assertEquals(2048, prefs().getInt("ledWidth", 0));
    }

    @Test
    public void chipCodesClocksAndSingleBits() {
        ActivitySet set = settings(StandIn.startMain().get());
        int[] codes = { 0x6d, 0x66, 0x6f, 0x70, 0x6a, 0x7d };
        int[] many = { 500, 800, 1000, 1500, 2000, 3000, 5000, 8000, 10000 };
        // IC positions 0 to 2 share the nine clocks, 3 and 5 offer only 800, and 4 offers 250 and
        // 500.
        int[][] clocks = { many, many, many, { 800 }, { 250, 500 }, { 800 } };
        for (int i = 0; i < 6; i++) {
            pick(set.sp_ic, i);
            assertEquals(codes[i], set.icType);
            // The clock spinner's item count changes with the IC, so the array is sized again for
            // each one.
            int[] got = new int[set.sp_clock.getCount()];
            for (int j = 0; j < got.length; j++) {
                pick(set.sp_clock, j);
                got[j] = set.clkValue;
            }
            assertArrayEquals(clocks[i], got);
        }
        set.cb_single.performClick();
        pick(set.sp_ic, 4);
        // IC position 4 hides the RS485 box.
        assertEquals(View.GONE, set.cb_en485.getVisibility());
        pick(set.sp_w, 2);
        // With the single box checked, width position 2 gives 0x0f and position 1 gives 0x07.
        assertEquals(0x0f, set.single);
        pick(set.sp_w, 1);
        assertEquals(0x07, set.single);
        pick(set.sp_ic, 0);
        // Back on IC 0 with width position 1, the value drops to 0x05.
        assertEquals(0x05, set.single);
        pick(set.sp_ic, 3);
        assertEquals(View.VISIBLE, set.cb_en485.getVisibility());
        set.cb_en485.performClick();
        pick(set.sp_w, 0);
        set.cb_single.performClick();
        // With the single box unchecked and RS485 checked, only bit 0x02 is left.
        assertEquals(0x02, set.single);
        // Back on TM1812 after DMX512, bit 0x02 follows the unchecked RS485 box again.
        set.cb_en485.performClick();
        pick(set.sp_ic, 4);
        pick(set.sp_ic, 3);
        assertEquals(0x00, set.single);
    }

    @Test
    public void languageChoiceIsStoredAndTheMainScreenFollowsIt() {
        ActivitySet set = settings(StandIn.startMain().get());
        // A fresh start has already stored 3.
        assertEquals(3, prefs().getInt("Language", 0));
        pick(set.sp_lang, 0);
        // Spinner position 0 stores 1 and asks for a restart, which the new main screen below
        // follows.
        assertEquals(1, prefs().getInt("Language", 0));
        assertEquals(set.getString(R.string.restart), ShadowToast.getTextOfLatestToast());
        MainActivity zh = StandIn.startMain().get();
        assertEquals("设置", ((TextView) zh.findViewById(R.id.head_tv_title_setting)).getText().toString());
        pick(settings(zh).sp_lang, 1);
        // Position 1 stores 3, which gives the English title.
        assertEquals(3, prefs().getInt("Language", 0));
        MainActivity en = StandIn.startMain().get();
        assertEquals("Settings", ((TextView) en.findViewById(R.id.head_tv_title_setting)).getText().toString());
    }

    @Test
    public void autoInDmxOpensSettingsAndThenDmxOnceAtStart() {
        settings(StandIn.startMain().get()).cb_dmx.performClick();
        assertTrue(prefs().getBoolean("AutoInDMX", false));
        // isFirst is static, so it is set again to act as a new process would.
        ActivitySet.isFirst = true; // as in a new process
        // Reset so that only the wiring send made by the automatic start can set it.
        d0.sculptWid = -1;
        MainActivity main = StandIn.startMain().get();
        ActivitySet auto = Robolectric.buildActivity(ActivitySet.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(ActivityDMX.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
        // The automatic start also sends a wiring 16 wide.
        assertTrue(await(() -> d0.sculptWid == 16));
        // A second visit in the same process starts nothing, so the DMX screen opens only once.
        assertNull(shadowOf(settings(main)).getNextStartedActivity());
    }
}
