/*
 * Drives the DMX screen reached through Settings. open() types a panel size into ActivitySet and
 * presses its DMX button. It waits until StandIn device d0 reports that size, then builds
 * ActivityDMX from the started intent. The tests compare the buffer each device last received with
 * the six channel labels of the current page. The buffer holds one byte per channel, width ×
 * height channels.
 */
package com.dorneto.h803wifi;

import static com.dorneto.h803wifi.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInController.Device;

/** The DMX screen, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class DmxTest {
    static final Device d0 = StandIn.device(0), d1 = StandIn.device(1);
    static final int[] LABEL = { R.id.channel1, R.id.channel2, R.id.channel3, R.id.channel4, R.id.channel5, R.id.channel6 };

    /** Settings with this panel size, then its DMX button. */
    static ActivityDMX open(int wid, int hei) {
        MainActivity main = StandIn.startMain().get();
        main.findViewById(R.id.head_tv_title_setting).performClick();
        ActivitySet set = Robolectric.buildActivity(ActivitySet.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        set.etWidth.setText("" + wid);
        set.etHeight.setText("" + hei);
        // Cleared so that the waits below can be met only by a buffer sent after this button
        // press.
        d0.dmx = null;
        set.findViewById(R.id.bt_dmx).performClick();
        assertTrue(await(() -> d0.sculptWid == wid && d0.sculptHei == hei));
        return Robolectric.buildActivity(ActivityDMX.class, shadowOf(set).getNextStartedActivity()).setup().get();
    }

    /**
     * Each label text in LABEL order, followed by '|'.
     */
    static String labels(ActivityDMX dmx) {
        StringBuilder s = new StringBuilder();
        for (int id : LABEL)
            s.append(((TextView) dmx.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    @Test
    public void eachSliderSendsTheWholeBuffer() {
        ActivityDMX dmx = open(2, 3);
        byte[] want = new byte[18];
        assertTrue(await(() -> Arrays.equals(want, d0.dmx)));
        assertEquals(" 1: 0| 2: 0| 3: 0| 4: 0| 5: 0| 6: 0|", labels(dmx));
        ((SeekBar) dmx.findViewById(R.id.seekBar2)).setProgress(200);
        // seekBar2 is channel 2, byte index 1, and the whole 18-byte buffer is resent to both
        // devices.
        want[1] = (byte) 200;
        assertTrue(await(() -> Arrays.equals(want, d0.dmx) && Arrays.equals(want, d1.dmx)));
        dmx.findViewById(R.id.btDownPage).performClick();
        assertEquals(" 7: 0| 8: 0| 9: 0| 10: 0| 11: 0| 12: 0|", labels(dmx));
        ((SeekBar) dmx.findViewById(R.id.seekBar6)).setProgress(255);
        // After one page down, slider 6 is channel 12.
        want[11] = (byte) 255;
        assertTrue(await(() -> Arrays.equals(want, d0.dmx)));
        assertEquals(" 7: 0| 8: 0| 9: 0| 10: 0| 11: 0| 12: 255|", labels(dmx));
    }

    @Test
    public void pagesWrapBothWaysOverThePaddedBuffer() {
        // 3 × 3 gives 27 channels, so pages start at 1, 7, 13, 19 and 25; the last page still
        // labels channels 28 to 30, past the buffer.
        ActivityDMX dmx = open(3, 3);
        assertTrue(await(() -> d0.dmx != null && d0.dmx.length == 27));
        dmx.findViewById(R.id.btUpPage).performClick();
        assertEquals(" 25: 0| 26: 0| 27: 0| 28: 0| 29: 0| 30: 0|", labels(dmx));
        dmx.findViewById(R.id.btDownPage).performClick();
        assertTrue(labels(dmx).startsWith(" 1: 0|"));
        // Four downs from channel 1 pass 7, 13 and 19 to reach 25.
        for (int i = 0; i < 4; i++)
            dmx.findViewById(R.id.btDownPage).performClick();
        assertTrue(labels(dmx).startsWith(" 25: 0|"));
        dmx.findViewById(R.id.btUpPage).performClick();
        assertTrue(labels(dmx).startsWith(" 19: 0|"));
    }
}
