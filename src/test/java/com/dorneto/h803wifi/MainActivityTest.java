package com.dorneto.h803wifi;

import static com.dorneto.h803wifi.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalong.francyconverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInController.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static and shared by every test in the JVM, so names, ackActs and playedAct left by one test
     * are seen by the next.
     */
    static final Device d0 = StandIn.device(0), d1 = StandIn.device(1);

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
    }

    /** Starts the main screen and lets late act-name reports and their relabelling pass. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> c = StandIn.startMain();
        // The real sleep gives the receiving threads time to take late reports; idleFor then moves
        // the looper clock a second so the posted and delayed relabelling runs.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c;
    }

    /** The label of a cover on screen showing favourite k, or null. */
    static TextView cover(MainActivity a, int k) {
        FancyCoverFlow f = a.findViewById(R.id.fancyCoverFlow);
        // Child i shows adapter position getFirstVisiblePosition() + i, and that position modulo
        // selFileNum is the favourite index: with selFileNum 2 and first visible position 7, child
        // 0 is favourite 1 and child 1 is favourite 0.
        for (int i = 0; i < f.getChildCount(); i++)
            if ((f.getFirstVisiblePosition() + i) % a.selFileNum == k)
                return f.getChildAt(i).findViewById(R.id.name);
        return null;
    }

    static boolean playing(int act, boolean log) {
        // Both controllers must agree. Device.handle sets playedAct to the file index itself when
        // bLog is false, and to the selection-list entry at that index when it is true.
        return d0.playedAct == act && d1.playedAct == act && d0.playLog == log && d1.playLog == log;
    }

    @Test
    public void startSendsSettingsFindsControllersAndNumbersCovers() {
        // With no names reported, every cover keeps its bare number, which the loop below relies
        // on.
        d0.names.clear();
        d1.names.clear();
        // Committed before the activity starts, so startup reads these values and sends them in
        // SetInfo.
        prefs().edit().putInt("Language", 3).putInt("Speed", 35).putInt("Bright", 37).putInt("ledWidth", 21).putInt("ledHeight", 13).commit();
        MainActivity a = StandIn.startMain().get();
        // The raw saved speed 35 goes out, not the slider position.
        assertTrue(await(() -> d0.infoSpeed == 35 && d0.infoBright == 37 && d0.infoWid == 21 && d0.infoHei == 13
                && d0.infoLanguage == 3 && d1.infoSpeed == 35 && d1.infoHei == 13));
        FancyCoverFlow f = a.findViewById(R.id.fancyCoverFlow);
        // Positions 0 to 71 are acts numbered from 1.
        for (int i = 0; i < 72; i++)
            assertEquals("" + (i + 1), ((Item) f.getAdapter().getItem(i)).name);
        assertEquals("1", ((TextView) f.getSelectedView().findViewById(R.id.name)).getText().toString());
        // A saved speed above 30 comes back at its slider position, (35 - 30) / 5 + 30.
        assertEquals("35", a.textSpeed.getText().toString());
        assertEquals(31, ((SeekBar) a.findViewById(R.id.seekBar_speed)).getProgress());
    }

    @Test
    public void tapOnCoverPlaysItsAct() throws Exception {
        MainActivity a = start().get();
        FancyCoverFlow f = a.findViewById(R.id.fancyCoverFlow);
        // Takes the second visible child when the first already shows the playing act, so the
        // await can only pass once the click has changed playedAct.
        int i = (f.getFirstVisiblePosition() % 72 == d0.playedAct) ? 1 : 0, pos = f.getFirstVisiblePosition() + i;
        View v = f.getChildAt(i);
        f.performItemClick(v, pos, pos);
        // With bLog set the controller looks the act up through the selection list; the test
        // expects that lookup to give position modulo 72, as with all 72 acts selected in order.
        assertTrue(await(() -> playing(pos % 72, true)));
        // The cover that was played is marked with a yellow label.
        assertEquals(Color.YELLOW, ((TextView) v.findViewById(R.id.name)).getCurrentTextColor());
    }

    @Test
    public void slidersSetSpeedAndBrightnessSavedOnBack() throws Exception {
        MainActivity a = start().get();
        ((SeekBar) a.findViewById(R.id.seekBar_speed)).setProgress(33);
        ((SeekBar) a.findViewById(R.id.seekBar_bright)).setProgress(77);
        // Speed position 33 is above 30, so it goes out as (33 - 30) * 5 + 30 = 45, reversing the
        // startup rule. Brightness 77 goes out as 24, while its label keeps the slider's 77.
        assertTrue(await(() -> d0.speed == 45 && d0.bright == 24 && d1.speed == 45 && d1.bright == 24));
        assertEquals("45", a.textSpeed.getText().toString());
        assertEquals("77", a.textBright.getText().toString());
        // A back press within 1.5 s of uptime 0 would count as the second one and exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(SystemClock.uptimeMillis() > 1500);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press stores the label values, 45 and 77 rather than the 24 that was
        // sent, and only shows the toast.
        assertEquals(45, prefs().getInt("Speed", 0));
        assertEquals(77, prefs().getInt("Bright", 0));
        assertEquals(a.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void favouritesPopupPlaysSelectsAndRebuildsCovers() throws Exception {
        MainActivity a = start().get();
        a.findViewById(R.id.head_iv_bt).performClick();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rv = p.getContentView().findViewById(R.id.rv_popup_favorite);
        // Lets the RecyclerView lay out its rows before they are looked up by position.
        shadowOf(Looper.getMainLooper()).idle();
        // As with the cover tap, the row picked must not already be playing, or the await would
        // pass on leftover state.
        int r = d0.playedAct == 3 ? 4 : 3;
        rv.findViewHolderForAdapterPosition(r).itemView.performClick();
        // A popup row plays its act directly, with bLog false.
        assertTrue(await(() -> playing(r, false)));
        // All 72 start as favourites, so each press of the send button flips every flag together:
        // off, on, off. The row checkbox follows each time.
        for (boolean on : new boolean[] { false, true, false }) {
            p.getContentView().findViewById(R.id.bt_popup_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 72; i++)
                assertEquals(on, a.allList[i].isFavorite);
            assertEquals(on, ((CheckBox) rv.getChildAt(2).findViewById(R.id.checkBox1)).isChecked());
        }
        // With every flag off, only acts 1 and 5 are now favourites.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBox1).performClick();
        rv.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.checkBox1).performClick();
        p.dismiss();
        // Dismissing sends the new list [1, 5] with count 2 and bLog set; playedAct 1 therefore
        // means file 0 of that list.
        assertTrue(await(() -> playing(1, true) && d0.playCount == 2 && d1.playCount == 2));
        // Each flag is saved under "favorite" plus the act index.
        assertTrue(prefs().getBoolean("favorite1", false) && prefs().getBoolean("favorite5", false));
        assertFalse(prefs().getBoolean("favorite0", true));
        assertEquals(2, a.selFileNum);
        // Favourites 0 and 1 are acts 1 and 5, labelled from 1.
        assertEquals("2", cover(a, 0).getText().toString());
        assertEquals("6", cover(a, 1).getText().toString());
    }

    @Test
    public void actNamesRelabelCovers() throws Exception {
        // Preset before start, so the controller reports it in reply to the first search.
        d0.putName(1, "Rain");
        try {
            ActivityController<MainActivity> c = start();
            MainActivity a = c.get();
            // Labels are the act number, a dot and the name: act index 1 gives "2.Rain".
            assertTrue(await(() -> "2.Rain".equals(cover(a, 1).getText().toString())));
            // An act stored by the editor that no controller reports: only ActNameUpdate relabels.
            d0.ackActs = d1.ackActs = false;
            ActivityEdit e = new ActivityEdit();
            e.AddAct(new byte[] { 1 }, 1, 2, false, "Wave");
            // With no acknowledgements the upload fails, and the controller never stores the name.
            assertTrue(await(() -> e.GetSendRet() == -2));
            // The failed upload leaves the cover's bare number.
            assertEquals("3", a.allList[2].name);
            prefs().edit().putBoolean("ActNameUpdate", true).commit();
            // The restart makes the activity read ActNameUpdate, take the name stored by the
            // editor, and clear the flag.
            c.pause().stop().restart().start().resume();
            assertTrue(await(() -> "3.Wave".equals(cover(a, 2).getText().toString())));
            assertFalse(prefs().getBoolean("ActNameUpdate", true));
        } finally {
            // Restores the shared records so later tests see no name and full acknowledgements.
            d0.names.remove(1);
            d0.ackActs = d1.ackActs = true;
        }
    }

    @Test
    public void wifiButtonSearchesAgainAndWifiOffAsksToOpenIt() throws Exception {
        MainActivity a = start().get();
        a.findViewById(R.id.wlan).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, r.intent.getAction());
        // The result for request 101 triggers a new search whatever its result code, cancelled
        // included.
        assertEquals(101, r.requestCode);
        // Cleared so that only the search made after the result can set them again.
        d0.lastSearcher = d1.lastSearcher = null;
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertTrue(await(() -> d0.lastSearcher != null && d1.lastSearcher != null));

        shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        d0.lastSearcher = null;
        // Built directly, not through startMain, which would wait for controllers that a start
        // with Wi-Fi off does not search for.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Please open wifi", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(b).getNextStartedActivity().getAction());
        // Gives a search, if one were sent, time to arrive before the check that none came.
        Thread.sleep(300);
        assertNull(d0.lastSearcher);
    }

    @Test
    public void nativeCheckFlagsSendStatusAndNewestActivity() throws Exception {
        MainActivity a = start().get();
        DeviceManager n = new DeviceManager();
        // Clears the check flag of controller index 1, so status commands skip it.
        n.SetCheck(1, false);
        try {
            assertFalse(n.GetCheck(1));
            ((SeekBar) a.findViewById(R.id.seekBar_speed)).setProgress(36);
            // Position 36 gives (36 - 30) * 5 + 30 = 60.
            assertTrue(await(() -> d0.speed == 60 || d1.speed == 60));
            // Waits longer so the skipped controller would have received 60 by now if it had been
            // sent; exactly one must have it.
            Thread.sleep(300);
            assertTrue((d0.speed == 60) != (d1.speed == 60));
        } finally {
            // Restored even on failure, since the native flags persist through the whole JVM.
            n.SetCheck(1, true);
        }

        // Done (or idle) is -1; a controller that stops acknowledging makes it -2.
        ActivityEdit e = new ActivityEdit();
        e.AddAct(new byte[] { 1 }, 1, 70, false, "");
        // Both controllers acknowledge every chunk, so the upload ends at -1.
        assertTrue(await(() -> e.GetSendRet() == -1));
        d1.ackActs = false;
        try {
            // Same upload again; controller index 1 now stops acknowledging, so GetSendRet ends at
            // -2.
            e.AddAct(new byte[] { 1 }, 1, 70, false, "");
            assertTrue(await(() -> e.GetSendRet() == -2));
        } finally {
            d1.ackActs = true;
        }

        // A second MainActivity is started after a.
        MainActivity b = start().get();
        d0.putName(6, "Second");
        try {
            // Pushes the names straight to the last searcher, without a new search.
            d0.reportNames();
            // The report relabels the list of b, the newest activity.
            assertTrue(await(() -> "7.Second".equals(b.allList[6].name)));
        } finally {
            d0.names.remove(6);
        }
    }
}
