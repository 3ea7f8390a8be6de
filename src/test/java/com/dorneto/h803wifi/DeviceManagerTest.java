/*
 * Robolectric tests for the controllers screen, checking that commands reach only the intended
 * controllers among the two returned by StandIn.device. open starts the screen from the main
 * screen and waits for its two rows. tap and row find a row by its SSID text, and scan builds the
 * entries fed through the Wi-Fi scan broadcast. The tests cover speed going only to checked
 * controllers, credentials sent with OK, and mode, universe, upgrade and factory reset reaching
 * only the tapped controller.
 */
package com.dorneto.h803wifi;

import static com.dorneto.h803wifi.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandInController.Device;

/** The controllers screen (fab_device). */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * Static and shared by every test here, which is why tests pick values relative to the
     * devices' current state.
     */
    static final Device d0 = StandIn.device(0), d1 = StandIn.device(1);
    MainActivity main;

    DeviceManager open() {
        main = StandIn.startMain().get();
        main.findViewById(R.id.fab_device).performClick();
        DeviceManager dm = Robolectric.buildActivity(DeviceManager.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return listed(dm);
    }

    static DeviceManager listed(DeviceManager dm) {
        // The list fills asynchronously, so each use waits until both rows exist.
        assertTrue(await(() -> dm.list.getChildCount() == 2));
        return dm;
    }

    /** Taps the row showing d's SSID, or the first row when d is null. */
    static void tap(DeviceManager dm, Device d) {
        for (int p = 0; p < 2; p++) {
            View v = dm.list.getChildAt(p);
            if (d == null || d.ssid.equals(text(v, R.id.text_ssid))) {
                dm.list.performItemClick(v, p, p);
                return;
            }
        }
        // Reached only when d is non-null and no row shows its SSID.
        fail("no row " + d.ssid);
    }

    static View row(DeviceManager dm, Device d) {
        for (int p = 0; p < 2; p++)
            if (d.ssid.equals(text(dm.list.getChildAt(p), R.id.text_ssid)))
                return dm.list.getChildAt(p);
        throw new AssertionError(d.ssid);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Fills only the SSID, capabilities and signal level that the screen reads.
     */
    static ScanResult scan(String ssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        r.level = level;
        return r;
    }

    @Test
    public void searchListsControllersAndUncheckedOneGetsNoCommands() throws Exception {
        DeviceManager dm = open();
        dm.findViewById(R.id.btSeatch).performClick();
        // A search empties the list at once; listed then waits for both rows to come back.
        assertEquals(0, dm.list.getCount());
        listed(dm);
        for (Device d : StandIn.controllers.devices)
            assertEquals(d.ap, text(row(dm, d), R.id.text_ap));
        ((CheckBox) row(dm, d1).findViewById(R.id.checkBox1)).performClick();
        back(dm);
        assertTrue(dm.isFinishing());
        // Picks a speed neither device has yet, so a change is visible. With speeds 5 and 6, s
        // ends at 7.
        int s = 5;
        while (s == d0.speed || s == d1.speed)
            s++;
        final int speed = s;
        ((SeekBar) main.findViewById(R.id.seekBar_speed)).setProgress(speed);
        assertTrue(await(() -> d0.speed == speed));
        // Gives d1 the time a command would need before checking that none arrived.
        Thread.sleep(300);
        assertNotEquals(speed, d1.speed);
        for (int i = 0; i < 2; i++)
            dm.SetCheck(i, true);
    }

    @Test
    public void okSendsCredentialsToTheTappedController() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceManager dm = open();
        tap(dm, d0);
        assertEquals(d0.ssid, dm._ssid.getText().toString());
        shadowOf((WifiManager) dm.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                scan("Weak", "[WPA2-PSK]", -80), scan("Strong", "[WEP]", -40), scan("Café", "[ESS]", -60)));
        dm.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(await(() -> dm.spin_ap.getCount() == 3));
        // Entries are sorted by signal, strongest first (-40, -60, -80), and each shows its
        // security type. "[ESS]", with no cipher, is shown as OPEN.
        assertArrayEquals(new String[] { "Strong(WEP)", "Café(OPEN)", "Weak(WPA2)" }, dm.sl);
        // Position 1 is "Café", which the wait below sees as apssid.
        dm.spin_ap.setSelection(1);
        dm.chk_ssid.performClick();
        dm._ssid.setText("网-7");
        // Passwords longer than their 32-byte slots are cut to them.
        dm._password.setText("Zürich-2024-Zürich-2024-Zürich-2024");
        dm._apPassword.setText("ap-网7-ap-网7-ap-网7-ap-网7-ap-网7");
        await(() -> "Café".equals(dm.apssid));
        dm.findViewById(R.id.ok).performClick();
        assertTrue(await(() -> "网-7".equals(d0.ssid)));
        // In UTF-8, "Zürich-2024-" is 13 bytes, so two copies plus "Züric" (6 bytes) come to 32.
        // "ap-网7-" is 8 bytes, so four copies come to 32.
        assertEquals(Arrays.asList("Café", "Zürich-2024-Zürich-2024-Züric", "ap-网7-ap-网7-ap-网7-ap-网7-", 128),
                Arrays.asList(d0.ap, d0.password, d0.apPassword, d0.wifiBlock.length));
        // The stored preference keeps the full AP password, not the cut one.
        assertEquals("ap-网7-ap-网7-ap-网7-ap-网7-ap-网7", dm.getSharedPreferences("hcxkj", 0).getString("AP_Password", ""));

        listed(dm);
        tap(dm, d0);
        dm.chk_ap.performClick();
        byte[] block = d0.wifiBlock;
        dm.findViewById(R.id.ok).performClick();
        assertEquals(dm.getString(R.string.not_select), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        // The same array object means no new Wi-Fi block was sent after the warning.
        assertSame(block, d0.wifiBlock);
    }

    @Test
    public void modeUpgradeAndFactoryResetReachTheController() {
        DeviceManager dm = open();
        tap(dm, d1);
        assertEquals(dm.getString(R.string.version) + d1.version, dm.tvVersion.getText().toString());
        // The mode moves to the next of the three modes. The universe is one more than the sum of
        // both current values, making it new for d1.
        int mode = (d1.wifiMode + 1) % 3, universe = d0.universe + d1.universe + 1;
        dm.spin_wifi.setSelection(mode);
        dm.etUniverse.setText("" + universe);
        dm.findViewById(R.id.setwifimode).performClick();
        assertTrue(await(() -> d1.universe == universe && d1.wifiMode == mode));
        assertNotEquals(universe, d0.universe);
        tap(listed(dm), d1);
        // An empty universe field is rejected with a toast before anything is sent.
        dm.etUniverse.setText("");
        dm.findViewById(R.id.setwifimode).performClick();
        assertEquals("Universe error", ShadowToast.getTextOfLatestToast());
        back(dm);

        // Clears both flags so that only this tap's upgrade can set them.
        d0.upgrade = d1.upgrade = false;
        tap(listed(dm), d1);
        dm.findViewById(R.id.check_upgrade).performClick();
        assertTrue(await(() -> d1.upgrade));
        assertFalse(d0.upgrade);

        tap(listed(dm), d1);
        dm.findViewById(R.id.restore_factory).performClick();
        // After a factory reset, d1 reports command 0xe4 and its universe equals its number.
        assertTrue(await(() -> d1.command == 0xe4 && d1.universe == d1.number));

        // The first back from a tapped row returns to the list, and only the second back closes
        // the screen.
        tap(listed(dm), null);
        back(dm);
        assertNotNull(dm.findViewById(R.id.listView1));
        assertFalse(dm.isFinishing());
        back(dm);
        assertTrue(dm.isFinishing());
    }
}
