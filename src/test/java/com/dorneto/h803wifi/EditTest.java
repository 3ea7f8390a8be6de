/*
 * Drives the act editor ActivityEdit, opened from MainActivity, with its data folder set to a
 * temporary directory. Tests choose spinner positions and field texts, then press Send and
 * confirm. They check the bytes StandIn device 0 recorded for the slot, the name it got, and the
 * file saved as "<slot + 1>.<name>.ha". idle() runs pending main-looper work after each change.
 * browse() answers the editor's file pickers by walking a FileDialog as a user would.
 */
package com.dorneto.h803wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept as a controller so that a test can restart and resume the main screen later.
     */
    ActivityController<MainActivity> main;
    ActivityEdit edit;
    String dir;

    @Before
    public void setUp() {
        // Ends in '/' because paths are built by concatenation, as in dir + "41.wave.ha".
        dir = tmp.getRoot() + "/";
        // Committed before any activity starts, so the editor reads this folder.
        prefs().edit().putString("data_path", dir).commit();
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hcx_h803wifi", 0);
    }

    static void idle() {
        // Runs main-looper work falling due within the next 100 ms; every spinner pick and Send is
        // followed by this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void openEditor() {
        main = StandIn.startMain();
        main.get().findViewById(R.id.head_tv_title_edit).performClick();
        // Main is stopped as it would be behind the editor; animationAct later restarts it to read
        // its cover flow.
        main.pause().stop();
        edit = Robolectric.buildActivity(ActivityEdit.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle();
    }

    void pick(int id, int pos) {
        ((Spinner) edit.findViewById(id)).setSelection(pos);
        idle();
    }

    int picked(int id) {
        return ((Spinner) edit.findViewById(id)).getSelectedItemPosition();
    }

    void text(int id, String s) {
        ((EditText) edit.findViewById(id)).setText(s);
    }

    String text(int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    /** Send, then OK in the confirm dialog. */
    void send() {
        // If Send refuses the input, no dialog appears and the next line fails, so callers must
        // fill valid fields first.
        edit.findViewById(R.id.color_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static byte[] act(int slot) {
        // The message names the slot if device 0 never records act bytes there.
        assertTrue("act " + slot, StandIn.await(() -> StandIn.device(0).acts.get(slot) != null));
        return StandIn.device(0).acts.get(slot);
    }

    /** Walks a FileDialog from "/" down to f as a user taps; returns its result. */
    static Intent browse(Intent start, File f, boolean folder) {
        FileDialog fd = Robolectric.buildActivity(FileDialog.class, start).setup().get();
        // Climbs with ".." to the root, where getParentFile() is null.
        while (fd.curDir.getParentFile() != null)
            tap(fd, "..");
        Path p = f.toPath();
        // Taps each path part as "name/", but for a file the last part is tapped by its bare name:
        // /t/Vidéos/Clip.vid taps "t/", "Vidéos/", then "Clip.vid".
        for (int i = 0; i < p.getNameCount() - (folder ? 0 : 1); i++)
            tap(fd, p.getName(i) + "/");
        // A folder is chosen from inside it with fd_select.
        if (folder)
            fd.findViewById(R.id.fd_select).performClick();
        else
            tap(fd, f.getName());
        assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
        return shadowOf(fd).getResultIntent();
    }

    static void tap(FileDialog fd, String name) {
        int i = fd.names.indexOf(name);
        assertTrue(name, i >= 0);
        ((ListView) fd.findViewById(R.id.fd_list)).performItemClick(null, i, i);
    }

    String cover(int slot) {
        AdapterView<?> flow = main.get().findViewById(R.id.fancyCoverFlow);
        // Builds the cover-flow item at slot and reads its name text, such as "41.wave".
        return ((TextView) flow.getAdapter().getView(slot, null, flow).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void animationAct() {
        openEditor();
        pick(R.id.sp_action, 3); // two-way push, cmd 4
        pick(R.id.sp_action_file_number, 40);
        pick(R.id.sp_action_time, 2); // 1 minute
        pick(R.id.sp_textsel, 2);
        text(R.id.et_starty, "5");
        text(R.id.et_file_name, "wave");
        edit.findViewById(R.id.tv_color_group_show).performClick();
        ListView groups = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ls_popup_color);
        groups.performItemClick(null, 3, 3);
        List<Integer> clr = edit.colorList.get(3);
        send();

        // The expected act is a 14-byte header, then each colour of group 3 as red, green and blue
        // bytes. Byte 0 holds 60, the time that position 2 gives in timesAndHaRoundTrip. Byte 2
        // holds command 4. Bytes 7 and 8 match the text choice 2 and start row 5 picked above.
        // Byte 12 holds the colour byte count.
        byte[] want = new byte[14 + clr.size() * 3];
        want[0] = 60;
        want[2] = 4;
        want[7] = 2;
        want[8] = 5;
        want[12] = (byte) (clr.size() * 3);
        for (int i = 0; i < clr.size(); i++) {
            want[14 + i * 3] = (byte) (clr.get(i) >> 16);
            want[15 + i * 3] = (byte) (clr.get(i) >> 8);
            want[16 + i * 3] = (byte) (int) clr.get(i);
        }
        assertArrayEquals(want, act(40));
        assertEquals("wave", StandIn.device(0).names.get(40));
        // Slot 40 is saved as file number 41.
        assertTrue(new File(dir + "41.wave.ha").isFile());

        edit.onBackPressed();
        main.restart().resume();
        assertTrue(StandIn.await(() -> "41.wave".equals(cover(40))));
    }

    @Test
    public void emptyNameOrSmallPanelRefused() {
        // A 3-column panel is refused for rotate but accepted for drip below.
        prefs().edit().putInt("ledWidth", 3).commit();
        openEditor();
        text(R.id.et_file_name, "");
        edit.findViewById(R.id.color_send).performClick();
        assertEquals("Please input name", ShadowToast.getTextOfLatestToast());
        text(R.id.et_file_name, "n");
        pick(R.id.sp_action, 10); // rotate, cmd 17
        edit.findViewById(R.id.color_send).performClick();
        assertEquals("Number of rows or columns is too small", ShadowToast.getTextOfLatestToast());
        pick(R.id.sp_action, 14); // single-line text, cmd 21
        text(R.id.et_text, "HI");
        // Blanks start, text and font size one at a time, checks the toast, and restores the old
        // value before the next.
        for (int id : new int[] {R.id.et_starty, R.id.et_text, R.id.et_fontsize}) {
            String was = text(id);
            text(id, "");
            edit.findViewById(R.id.color_send).performClick();
            assertEquals("Please input start, text and font size", ShadowToast.getTextOfLatestToast());
            text(id, was);
        }
        // None of the refusals above opened the confirm dialog.
        assertNull(ShadowDialog.getLatestDialog());
        pick(R.id.sp_action, 11); // drip, cmd 18
        edit.findViewById(R.id.color_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void textActs() throws Exception {
        openEditor();
        pick(R.id.sp_action, 14); // single-line text, cmd 21
        pick(R.id.sp_action_file_number, 41);
        text(R.id.et_text, "HI");
        text(R.id.et_file_name, "hi");
        send();
        byte[] a = act(41);
        // Byte 3 is the height h, bytes 12 and 13 are the width w low byte first, and each column
        // takes h2 = ceil(h / 8) bytes; for h 16, h2 is 2.
        int h = a[3], w = (a[12] & 0xff) | (a[13] << 8), h2 = (h + 7) / 8;
        assertEquals(21, a[2]);
        assertEquals(14 + w * h2, a.length);
        // The first column is the stem of the H: most of its bits are lit.
        long col = 0;
        // Assembles the first column's h2 bytes, low byte first, into a mask with one bit per row.
        for (int i = 0; i < h2; i++)
            col |= (a[14 + i] & 0xffL) << (8 * i);
        assertTrue(Long.bitCount(col) > h / 2);
        assertTrue(new String(Files.readAllBytes(new File(dir + "42.hi.ha").toPath())).contains("HI"));

        pick(R.id.sp_action, 15); // top text, cmd 22
        pick(R.id.sp_textnumber, 2); // text 3 -> act 74
        send();
        a = act(74);
        assertEquals(22, a[2]);
        // Top text has an 8-byte header with the width in bytes 0 and 1, then the same column
        // layout.
        assertEquals(8 + ((a[0] & 0xff) | (a[1] << 8)) * ((a[3] + 7) / 8), a.length);

        assertTrue(StandIn.await(() -> edit.GetSendRet() == -1));
        char[] big = new char[80];
        Arrays.fill(big, 'W');
        text(R.id.et_text, new String(big));
        text(R.id.et_fontsize, "40");
        // 80 W's at size 40 do not fit from text 4 on: the toast offers text 9, GetSendRet stays
        // -1, and the picker moves to position 8.
        pick(R.id.sp_textnumber, 3);
        send();
        assertEquals("Too much content!can choose 9", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, edit.GetSendRet());
        idle();
        assertEquals(8, picked(R.id.sp_textnumber));
    }

    /** Text bounds taller than 32 rows keep their lower rows apart from the top ones. */
    @Test
    public void tallTextActs() {
        openEditor();
        pick(R.id.sp_action, 14);
        pick(R.id.sp_action_file_number, 43);
        // An accented capital, descenders and brackets at size 32 make the text bounds taller than
        // 32 rows.
        text(R.id.et_text, "Éjg|[");
        text(R.id.et_fontsize, "32");
        send();
        assertTallText(act(43), 14);
        assertTrue(StandIn.await(() -> edit.GetSendRet() == -1));
        pick(R.id.sp_action, 15);
        // Position 4 is text 5 and goes to act 76, as position 2 went to 74.
        pick(R.id.sp_textnumber, 4);
        send();
        assertTallText(act(76), 8);
    }

    /** The text fills its bounds: its top rows and its bottom rows, past row 32, are lit. */
    static void assertTallText(byte[] a, int header) {
        // Width comes from the body length because the headers differ: 14 bytes for single-line
        // text, 8 for top text.
        int h = a[3], h2 = (h + 7) / 8, w = (a.length - header) / h2;
        assertTrue(h > 32);
        long lit = 0;
        for (int x = 0; x < w; x++)
            for (int i = 0; i < h2; i++)
                lit |= (a[header + x * h2 + i] & 0xffL) << (8 * i);
        // Requires row 0 or 1 and some row from h − 2 up; for h 40, lit >>> 38 tests rows 38 and
        // 39.
        assertTrue(Long.toBinaryString(lit), (lit & 3) != 0 && lit >>> (h - 2) != 0);
    }

    @Test
    public void pictureAct() {
        // A 2x1 red|blue picture on a 100x20 panel: rows are cut at 4082 / 300 = 13.
        prefs().edit().putInt("ledWidth", 100).putInt("ledHeight", 20).commit();
        openEditor();
        pick(R.id.sp_action, 16); // picture, cmd 23
        pick(R.id.sp_action_file_number, 42);
        text(R.id.et_file_name, "pic");
        send();
        IntentForResult r = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[] {0xffff0000, 0xff0000ff}, 2, 1, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));

        byte[] a = act(42);
        // 100 pixels of 3 bytes make 300-byte rows, and 13 rows give 3900 bytes, stored low byte
        // first in bytes 12 and 13 as 0x3c, 0x0f.
        assertEquals(14 + 3900, a.length);
        assertArrayEquals(new byte[] {23, 0x3c, 0x0f}, new byte[] {a[2], a[12], a[13]});
        // Row 0: the left half red, the right half blue.
        assertArrayEquals(new byte[] {-1, 0, 0, 0, 0, -1}, new byte[] {a[14], a[15], a[16], a[14 + 297], a[15 + 297], a[16 + 297]});
        assertTrue(new File(dir + "43.pic.ha").isFile());
    }

    @Test
    public void vidFileSentByPath() throws Exception {
        // The accented folder name checks that non-ASCII path bytes arrive unchanged.
        File vid = new File(tmp.newFolder("Vidéos"), "Clip.vid");
        byte[] body = new byte[34 + 2 * 768];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 7);
        // Bytes 10 to 13 become the act's bytes 14 to 17; the other bytes follow a steps-of-7
        // pattern.
        body[10] = body[12] = 16;
        body[11] = body[13] = 0;
        Files.write(vid.toPath(), body);
        openEditor();
        pick(R.id.sp_action, 17); // VID/AVI, cmd 24, always slot 72
        text(R.id.et_file_name, "clip");
        send();
        IntentForResult r = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(r.intent, Activity.RESULT_OK, browse(r.intent, vid, false));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        byte[] path = vid.getPath().getBytes(), a = act(71);
        assertEquals(23 + path.length + body.length, a.length);
        assertEquals(24, a[2]);
        // Byte 18 is 2, matching the two 768-byte blocks after the 34-byte file header.
        assertArrayEquals(new byte[] {16, 0, 16, 0, 2}, Arrays.copyOfRange(a, 14, 19));
        assertArrayEquals(path, Arrays.copyOfRange(a, 22, 22 + path.length));
        // The path starts at byte 22, and after one more byte the whole file follows unchanged.
        assertArrayEquals(body, Arrays.copyOfRange(a, 23 + path.length, a.length));
        assertEquals("clip", StandIn.device(0).names.get(71));
        assertTrue(StandIn.await(() -> !progress.isShowing()));
        assertTrue(new File(dir + "72.clip.ha").isFile());
    }

    @Test
    public void videoSampledByFrames() throws Exception {
        File mp4 = tmp.newFile("a.mp4");
        String path = mp4.getPath();
        // 600 ms with a frame every 40 ms, given in microseconds, gives 15 frames from 0 to 560
        // ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "600");
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        for (long t = 0; t < 600; t += 40)
            ShadowMediaMetadataRetriever.addFrame(path, t * 1000, frame);
        openEditor();
        pick(R.id.sp_action, 17);
        text(R.id.et_file_name, "mov");
        send();
        IntentForResult r = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(r.intent, Activity.RESULT_OK, browse(r.intent, mp4, false));
        Dialog progress = ShadowDialog.getLatestDialog();

        // 15 frames of 16x16 are 11520 bytes, rounded up to 12288, plus 1024 for the header.
        byte[] a = act(88), green = new byte[11520];
        assertEquals(13312, a.length);
        // Every cell is 0, 255, 0 for green.
        for (int i = 1; i < green.length; i += 3)
            green[i] = -1;
        assertArrayEquals(green, Arrays.copyOf(a, 11520));
        assertEquals(15, a[12288 + 18]);
        // Device 1 receives the same bytes, which the editor keeps in tbuf.
        assertTrue(StandIn.await(() -> Arrays.equals(edit.tbuf, StandIn.device(1).acts.get(88))));
        assertArrayEquals(edit.tbuf, a);
        assertTrue(StandIn.await(() -> !progress.isShowing()));
        // Video acts are saved under file number 72, the same as VID files.
        assertTrue(new File(dir + "72.mov.ha").isFile());
    }

    @Test
    public void importHaFile() throws Exception {
        // File 9 named imp becomes slot 8. Bytes 4 to 9 are two colours stored blue, green, red:
        // 30 20 10 becomes 0xff102030, and 00 00 ff becomes opaque red. The first four bytes set
        // the action, time, start and text fields checked below.
        Files.write(new File(dir + "9.imp.ha").toPath(), new byte[] {13, 3, 7, 2, 0x30, 0x20, 0x10, 0, 0, -1});
        openEditor();
        edit.findViewById(R.id.bt_import_act).performClick();
        IntentForResult r = shadowOf(edit).getNextStartedActivityForResult();
        // Import lists only .ha files.
        assertEquals(".ha", r.intent.getStringExtra("Filter"));
        shadowOf(edit).receiveResult(r.intent, Activity.RESULT_OK, browse(r.intent, new File(dir + "9.imp.ha"), false));
        idle();
        assertEquals(6, picked(R.id.sp_action));
        assertEquals(3, picked(R.id.sp_action_time));
        assertEquals("7", text(R.id.et_starty));
        assertEquals(2, picked(R.id.sp_textsel));
        assertEquals(Arrays.asList(0xff102030, 0xffff0000), edit.colorViewGroup.getColors());
        assertEquals(8, picked(R.id.sp_action_file_number));
        assertEquals("imp", text(R.id.et_file_name));
    }

    @Test
    public void dataFolderMadeOrChosen() throws Exception {
        // The mounted case uses this variable as the storage root.
        String ext = System.getenv("EXTERNAL_STORAGE");
        assertNotNull("EXTERNAL_STORAGE", ext);
        prefs().edit().remove("data_path").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openEditor();
        // With storage mounted and no saved folder, the editor makes H803WIFI there and starts no
        // picker.
        assertTrue(new File(ext + "/H803WIFI/").isDirectory());
        assertEquals(ext + "/H803WIFI/", prefs().getString("data_path", ""));
        assertNull(shadowOf(edit).getNextStartedActivity());

        prefs().edit().remove("data_path").commit();
        // With storage removed, the editor asks for a folder with request code 2000. It then
        // stores H803WIFI inside the chosen one and writes 1.act.ha there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        main.get().findViewById(R.id.head_tv_title_edit).performClick();
        edit = Robolectric.buildActivity(ActivityEdit.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        IntentForResult r = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(2000, r.requestCode);
        File chosen = tmp.newFolder("Card");
        shadowOf(edit).receiveResult(r.intent, Activity.RESULT_OK, browse(r.intent, chosen, true));
        assertEquals(chosen + "/H803WIFI/", prefs().getString("data_path", ""));
        assertTrue(new File(chosen, "H803WIFI/1.act.ha").isFile());
    }

    @Test
    public void timesAndHaRoundTrip() {
        openEditor();
        // Time positions 0, 1, 2 and 20 map to 0, 30, 60 and 60000.
        int[] pos = {0, 1, 2, 20}, min60 = {0, 30, 60, 60000};
        for (int i = 0; i < pos.length; i++) {
            pick(R.id.sp_action_time, pos[i]);
            assertEquals(min60[i], edit.time);
        }
        pick(R.id.sp_action, 14);
        pick(R.id.sp_action_file_number, 5);
        text(R.id.et_text, "Ab\u4e2d");
        text(R.id.et_fontsize, "20");
        text(R.id.et_starty, "3");
        text(R.id.et_file_name, "rt");
        // Saves slot 5 as "6.rt.ha"; every field is then changed, so the reload must restore each
        // one.
        edit.SaveAct();
        pick(R.id.sp_action, 0);
        pick(R.id.sp_action_time, 1);
        pick(R.id.sp_action_file_number, 0);
        for (int id : new int[] {R.id.et_text, R.id.et_fontsize, R.id.et_starty, R.id.et_file_name})
            text(id, "9");
        Integer first = edit.colorViewGroup.getColors().get(0);
        edit.OpenHaFile(dir + "6.rt.ha");
        idle();
        assertEquals(21, edit.cmd);
        assertEquals(60000, edit.time);
        assertEquals(5, edit.actSel);
        assertEquals(Arrays.asList("Ab\u4e2d", "20", "3", "rt"),
                Arrays.asList(text(R.id.et_text), text(R.id.et_fontsize), text(R.id.et_starty), text(R.id.et_file_name)));
        // After loading, the colour group holds a single colour, equal to the first one shown
        // before loading.
        assertEquals(Arrays.asList(first), edit.colorViewGroup.getColors());
    }
}
