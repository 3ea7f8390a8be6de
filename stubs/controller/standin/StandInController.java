/*
 * Stand-in for the LED controllers, for runs and tests on this machine: plays one or more
 * controllers on 127.0.0.1. One socket on 127.0.0.1:<search port> (env H803_PORT, default
 * 48803) takes the app's searches; each controller answers from its own socket and takes every
 * command there. Each controller keeps what the commands set in public fields, acknowledges act
 * chunks and reports the names of the acts it holds. The datagram layout is the one documented
 * at the top of src/main/cpp/native-lib.cpp.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public class StandInController {
    public static final int DEFAULT_PORT = 48803;
    static final int MAGIC = 0x48;

    public final List<Device> devices = new ArrayList<Device>();
    private final DatagramSocket searchSocket;
    private final List<Thread> threads = new ArrayList<Thread>();

    /** Starts count controllers, named LED-1/AP-1, LED-2/AP-2, ... */
    public static StandInController start(int count) throws IOException {
        return new StandInController(count);
    }

    /** The search port: env H803_PORT, else DEFAULT_PORT. */
    public static int searchPort() {
        String p = System.getenv("H803_PORT");
        try {
            if (p != null && !p.isEmpty())
                return Integer.parseInt(p);
        } catch (NumberFormatException e) {
        }
        return DEFAULT_PORT;
    }

    private StandInController(int count) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        searchSocket = new DatagramSocket(new InetSocketAddress(lo, searchPort()));
        for (int i = 1; i <= count; i++)
            devices.add(new Device(i, new DatagramSocket(0, lo)));
        for (Device d : devices)
            d.socket.setReceiveBufferSize(1 << 20);
        for (Device d : devices)
            daemon(d::receive, "standin-" + d.number);
        daemon(this::receiveSearch, "standin-search");
    }

    /** Closes every socket, so that a new start can bind the search port again. */
    public void stop() {
        searchSocket.close();
        for (Device d : devices)
            d.socket.close();
        // A socket is only released once the thread blocked in it has left.
        for (Thread t : threads) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Polls cond every 10 ms until it holds or ms have passed; returns its last value. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return cond.getAsBoolean();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        threads.add(t);
    }

    private void receiveSearch() {
        byte[] buf = new byte[2048];
        while (!searchSocket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                searchSocket.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() < 2 || (buf[0] & 0xff) != MAGIC || buf[1] != 0x01)
                continue;
            System.out.println("search from " + p.getSocketAddress());
            for (Device d : devices)
                d.answerSearch(p.getSocketAddress());
        }
    }

    public static void main(String[] args) throws Exception {
        int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        StandInController s = start(count);
        for (Device d : s.devices)
            System.out.println("#" + d.number + " " + d.ssid + " on 127.0.0.1:" + d.socket.getLocalPort());
        System.out.println("waiting for searches on 127.0.0.1:" + searchPort());
        Thread.currentThread().join();
    }

    /** One controller. Settings not received yet are -1 or null. */
    public static class Device {
        public final int number;
        public final DatagramSocket socket;
        /** Acknowledge act chunks; false makes the app's upload fail (GetSendRet -2). */
        public volatile boolean ackActs = true;
        /** Datagrams handled so far. */
        public volatile int received;
        public volatile SocketAddress lastSearcher;

        public volatile String ssid, ap, password, apPassword;
        public volatile int version, universe, wifiMode;
        public volatile byte[] wifiBlock;
        public volatile int infoSpeed, infoBright, infoWid, infoHei, infoLanguage;
        public volatile int speed, bright;
        public volatile int playFile, playCount, playedAct;
        public volatile boolean playLog;
        public volatile byte[] playSel;
        public volatile int share, icType, clk, single, rgb;
        public volatile int sculptWid, sculptHei, sculptMode;
        public volatile short[] sculptOffsets;
        public volatile byte[] dmx, doodle;
        public volatile boolean upgrade;
        public volatile int command;
        /** Acts held, by slot, and their names. */
        public final Map<Integer, byte[]> acts = new ConcurrentHashMap<Integer, byte[]>();
        public final Map<Integer, String> names = new ConcurrentHashMap<Integer, String>();

        // The act being uploaded and the frames being assembled (receive thread only).
        private int upAct = -1, upCount, upGot;
        private byte[] upBuf;
        private final Map<Integer, int[]> frameState = new ConcurrentHashMap<Integer, int[]>();
        private final Map<Integer, byte[]> frameBuf = new ConcurrentHashMap<Integer, byte[]>();

        Device(int number, DatagramSocket socket) {
            this.number = number;
            this.socket = socket;
            reset();
        }

        /** Back to the factory state. */
        synchronized void reset() {
            ssid = "LED-" + number;
            ap = "AP-" + number;
            password = apPassword = "";
            version = 100 + number;
            universe = number;
            wifiMode = 0;
            wifiBlock = null;
            infoSpeed = infoBright = infoWid = infoHei = infoLanguage = -1;
            speed = bright = -1;
            playFile = playCount = playedAct = -1;
            playLog = false;
            playSel = null;
            share = icType = clk = single = rgb = -1;
            sculptWid = sculptHei = sculptMode = -1;
            sculptOffsets = null;
            dmx = doodle = null;
            upgrade = false;
            command = -1;
            acts.clear();
            names.clear();
        }

        /** Presets the name of the act in slot (reported at the next search). */
        public void putName(int slot, String name) {
            names.put(slot, name);
        }

        /** Sends the names of the acts held to the last searcher now. */
        public void reportNames() {
            SocketAddress to = lastSearcher;
            if (to != null)
                sendNames(to);
        }

        void answerSearch(SocketAddress to) {
            lastSearcher = to;
            byte[] b = new byte[2 + 5 + 64];
            b[0] = (byte) MAGIC;
            b[1] = (byte) 0x81;
            put16(b, 2, version);
            put16(b, 4, universe);
            b[6] = (byte) wifiMode;
            byte[] s = ssid.getBytes(StandardCharsets.UTF_8), a = ap.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(s, 0, b, 7, Math.min(32, s.length));
            System.arraycopy(a, 0, b, 39, Math.min(32, a.length));
            send(to, b, b.length);
            sendNames(to);
        }

        void sendNames(SocketAddress to) {
            byte[] b = new byte[2 + 256 * 256];
            int n = 2;
            b[0] = (byte) MAGIC;
            b[1] = (byte) 0x82;
            for (Map.Entry<Integer, String> e : names.entrySet()) {
                byte[] s = e.getValue().getBytes(StandardCharsets.UTF_16LE);
                if (s.length == 0 || e.getKey() < 0 || e.getKey() > 255 || n > 60000)
                    continue;
                int len = Math.min(s.length, 254);
                b[n] = (byte) (int) e.getKey();
                b[n + 1] = (byte) len;
                System.arraycopy(s, 0, b, n + 2, len);
                n += 2 + len;
            }
            if (n > 2)
                send(to, b, n);
        }

        private void send(SocketAddress to, byte[] b, int len) {
            try {
                socket.send(new DatagramPacket(b, len, to));
            } catch (IOException e) {
            }
        }

        void receive() {
            byte[] buf = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (IOException e) {
                    return;
                }
                if (p.getLength() < 2 || (buf[0] & 0xff) != MAGIC)
                    continue;
                try {
                    handle(buf[1] & 0xff, Arrays.copyOfRange(buf, 2, p.getLength()), p.getSocketAddress());
                } catch (RuntimeException e) {
                    System.out.println("#" + number + " bad datagram: " + e);
                }
                received++;
            }
        }

        private void handle(int cmd, byte[] d, SocketAddress from) {
            String line;
            switch (cmd) {
                case 0x02:
                    infoSpeed = d[0] & 0xff;
                    infoBright = d[1] & 0xff;
                    infoWid = get16(d, 2);
                    infoHei = get16(d, 4);
                    infoLanguage = d[6] & 0xff;
                    line = "SetInfo speed " + infoSpeed + " bright " + infoBright + " " + infoWid + "x" + infoHei
                            + " language " + infoLanguage;
                    break;
                case 0x03:
                    speed = d[0] & 0xff;
                    bright = d[1] & 0xff;
                    line = "SetSpeedBright " + speed + " " + bright;
                    break;
                case 0x04: {
                    int file = get16(d, 0), count = d[3] & 0xff;
                    byte[] sel = Arrays.copyOfRange(d, 4, 4 + count);
                    boolean log = d[2] != 0;
                    playSel = sel;
                    playCount = count;
                    playLog = log;
                    playFile = file;
                    playedAct = !log ? file : file < count ? sel[file] & 0xff : -1;
                    line = "SetFile file " + file + " bLog " + log + " count " + count + " -> act " + playedAct;
                    break;
                }
                case 0x05: {
                    byte[] block = Arrays.copyOf(d, 128);
                    String s = cString(block, 0), a = cString(block, 64);
                    synchronized (this) {
                        wifiBlock = block;
                        password = cString(block, 32);
                        apPassword = cString(block, 96);
                        if (!s.isEmpty())
                            ssid = s;
                        if (!a.isEmpty())
                            ap = a;
                    }
                    line = "SetSSIDAP ssid " + s + " ap " + a;
                    break;
                }
                case 0x06:
                    wifiMode = d[0] & 0xff;
                    universe = get16(d, 1);
                    line = "SetWIFIMode mode " + wifiMode + " universe " + universe;
                    break;
                case 0x07:
                    upgrade = true;
                    line = "SetUpgrade";
                    break;
                case 0x08:
                    if ((d[0] & 0xff) == 0xe4)
                        reset();
                    command = d[0] & 0xff;
                    line = "SetCommand 0x" + Integer.toHexString(command);
                    break;
                case 0x09:
                    share = d[0] & 0xff;
                    icType = d[1] & 0xff;
                    clk = get32(d, 2);
                    single = d[6] & 0xff;
                    rgb = get32(d, 7);
                    line = "SetClkIC share " + share + " icType 0x" + Integer.toHexString(icType) + " clk " + clk
                            + " single " + single + " rgb " + rgb;
                    break;
                case 0x0a:
                    sculptWid = get16(d, 0);
                    sculptHei = get16(d, 2);
                    sculptMode = d[4] & 0xff;
                    line = "SetSculpt " + sculptWid + "x" + sculptHei + " mode " + sculptMode;
                    break;
                case 0x0b:
                case 0x0c:
                case 0x0d: {
                    byte[] f = frame(cmd, d);
                    if (f == null)
                        return;
                    if (cmd == 0x0b) {
                        short[] s = new short[f.length / 2];
                        for (int i = 0; i < s.length; i++)
                            s[i] = (short) get16(f, 2 * i);
                        sculptOffsets = s;
                        line = "SetSculpt custom " + s.length + " points";
                    } else if (cmd == 0x0c) {
                        dmx = f;
                        line = "SendDMX " + f.length + " bytes";
                    } else {
                        doodle = f;
                        line = "SetDoodle " + f.length + " bytes";
                    }
                    break;
                }
                case 0x10:
                    line = actChunk(d, from);
                    if (line == null)
                        return;
                    break;
                default:
                    line = "unknown command 0x" + Integer.toHexString(cmd);
            }
            System.out.println("#" + number + " " + line);
        }

        /** Adds one part to its frame; returns the whole frame once every part is in. */
        private byte[] frame(int cmd, byte[] d) {
            int id = get16(d, 0), part = get16(d, 2), parts = get16(d, 4), total = get32(d, 6);
            int[] st = frameState.get(cmd);
            byte[] buf = frameBuf.get(cmd);
            if (st == null || st[0] != id || st[1] != parts || buf.length != total) {
                st = new int[] { id, parts, 0 };
                buf = new byte[total];
                frameState.put(cmd, st);
                frameBuf.put(cmd, buf);
            }
            int off = part * 1400;
            System.arraycopy(d, 10, buf, off, Math.min(d.length - 10, total - off));
            if (++st[2] != parts)
                return null;
            frameState.remove(cmd);
            frameBuf.remove(cmd);
            return buf;
        }

        /** Takes one act chunk; returns the line to print once the act is complete. */
        private String actChunk(byte[] d, SocketAddress from) {
            if (!ackActs)
                return null;
            int act = get16(d, 0), seq = get16(d, 2), count = get16(d, 4), total = get32(d, 6);
            int nameLen = d[10] & 0xff;
            String name = new String(d, 11, nameLen, StandardCharsets.UTF_16LE);
            int data = 11 + nameLen;
            // Chunks come one at a time, in order: seq 0 starts an upload, unless it is a repeat.
            if (seq == 0 && !(upBuf != null && upAct == act && upGot == 1))
                startUpload(act, count, total);
            if (upBuf != null && upAct == act && seq == upGot && seq < count) {
                System.arraycopy(d, data, upBuf, seq * 1024, Math.min(d.length - data, total - seq * 1024));
                upGot++;
            }
            byte[] ack = { (byte) MAGIC, (byte) 0x90, d[0], d[1], d[2], d[3] };
            send(from, ack, ack.length);
            if (upBuf == null || upGot != upCount)
                return null;
            acts.put(act, upBuf);
            if (!name.isEmpty())
                names.put(act, name);
            upBuf = null;
            sendNames(from);
            return "AddAct slot " + act + " " + total + " bytes name " + name;
        }

        private void startUpload(int act, int count, int total) {
            upAct = act;
            upCount = count;
            upGot = 0;
            upBuf = new byte[total];
        }
    }

    static int get16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    static int get32(byte[] b, int i) {
        return get16(b, i) | (get16(b, i + 2) << 16);
    }

    static void put16(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    /** The NUL-terminated UTF-8 string in the 32 bytes at off. */
    static String cString(byte[] b, int off) {
        int n = 0;
        while (n < 32 && b[off + n] != 0)
            n++;
        return new String(b, off, n, StandardCharsets.UTF_8);
    }
}
