// Stand-in for the drone: a plain device on loopback 127.0.0.2 that keeps a small state and answers the app's
// discovery, command link, control frames, camera stream, firmware upload and SD card from it. No physics.
package drone;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Drone {
    static final String IP = "127.0.0.2";
    // the picture: LOOP frames at 10 a second, a key frame each 10, then a key frame of the background alone
    static final int W = 1280, H = 720, LOOP = 30;
    static final int TOTAL_MB = 30436;

    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    public volatile byte[] lastControl;
    public volatile int controlFrames;
    public volatile int liveClients = 1;
    public volatile boolean square = true; // false: the camera sees the background alone
    public volatile boolean flyCodeComplete = true;
    public volatile int battery;
    public volatile boolean flying;
    public volatile int height; // decimetres
    public volatile String wifiName = "DRONE_0001";
    public volatile String wifiPassword = "12345678";
    public volatile String frequency = "50HZ";
    public volatile String serial = "SN0000000001";
    public volatile String armVersion;
    public volatile int flyVersion;
    public volatile File sdCard;
    final boolean mjpeg;

    private boolean tempCard;
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<Closeable>());
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
    private final List<Socket> links = Collections.synchronizedList(new ArrayList<Socket>());
    private ScheduledExecutorService timer;
    private DatagramSocket udp;
    private volatile InetAddress phone;
    private final long t0 = System.currentTimeMillis();
    // flight state: last function byte and command word, and the ticks (0.1 s) left of each timed manoeuvre
    private int fn, cmd, ticks, returning, towering, growing, surround, magnetic, gyro, geofence = 60, fragyuck;
    private boolean follow;
    private int wifiMode = 1, wifiChannel = 6;
    private long recStart;
    private String recName;
    private String otaKind;
    private long otaCrc, otaSize;
    private Socket otaLink;

    private static byte[][] h264, jpeg;
    private static final byte[] AUDIO = new byte[800]; // 0.1 s of a 500 Hz tone, G.711 A-law, 8 kHz

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = alaw((int) (3000 * Math.sin(2 * Math.PI * 500 * i / 8000)));
        }
    }

    public Drone(File sdCard, int battery, String armVersion, int flyVersion, boolean mjpeg) {
        this.sdCard = sdCard;
        this.battery = battery;
        this.armVersion = armVersion;
        this.flyVersion = flyVersion;
        this.mjpeg = mjpeg;
    }

    public static void main(String[] args) throws Exception {
        File sd = null;
        int battery = 90, fly = 60;
        String arm = "V0.5_190101";
        boolean mjpeg = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--sd": sd = new File(args[++i]); break;
                case "--battery": battery = Integer.parseInt(args[++i]); break;
                case "--arm": arm = args[++i]; break;
                case "--fly": fly = Integer.parseInt(args[++i]); break;
                case "--mjpeg": mjpeg = true; break;
                default:
                    System.err.println("options: [--sd DIR] [--battery PERCENT] [--arm V0.5_190101] [--fly 60] [--mjpeg]");
                    System.exit(2);
            }
        }
        final Drone d = new Drone(sd, battery, arm, fly, mjpeg);
        d.start();
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        System.out.println("Stand-in drone on " + IP + ", SD card " + d.sdCard + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        if (sdCard == null) {
            sdCard = Files.createTempDirectory("drone-sd").toFile();
            tempCard = true;
        }
        new File(sdCard, "DCIM/PHOTO").mkdirs();
        new File(sdCard, "DCIM/VIDEO").mkdirs();
        h264(); // once per JVM, a few seconds, so that no reply waits for it later
        if (tempCard) {
            long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
            for (int i = 0; i < 4; i++) photo(now - i / 2 * day - i * 60000L, i * 7);
            video(now - 30000, 0, LOOP);
        }
        InetAddress ip = InetAddress.getByName(IP);
        final DatagramSocket discovery = udp(new InetSocketAddress(18889));
        udp = udp(new InetSocketAddress(ip, 4647));
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
        thread(() -> discover(discovery));
        thread(this::control);
        accept(tcp(ip, 8888), this::link);
        accept(tcp(ip, 54188), this::stream);
        accept(tcp(ip, 18890), this::upload);
        accept(tcp(ip, 80), this::http);
    }

    public void stop() {
        if (timer != null) timer.shutdownNow();
        for (Closeable c : copy(open)) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        for (Thread t : copy(threads)) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        open.clear();
        links.clear();
        if (tempCard) {
            delete(sdCard);
            sdCard = null;
            tempCard = false;
        }
    }

    // ---- sockets and threads

    interface Job {
        void run() throws Exception;
    }

    interface Handler {
        void handle(Socket s) throws Exception;
    }

    private static <T> List<T> copy(List<T> l) {
        synchronized (l) {
            return new ArrayList<T>(l);
        }
    }

    private Thread thread(final Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // a socket closed by stop() or by the phone ends the job
            } finally {
                threads.remove(Thread.currentThread());
            }
        }, "drone");
        t.setDaemon(true);
        threads.add(t);
        t.start();
        return t;
    }

    private DatagramSocket udp(InetSocketAddress a) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(a);
        open.add(s);
        return s;
    }

    private ServerSocket tcp(InetAddress ip, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(ip, port));
        open.add(s);
        return s;
    }

    private void accept(final ServerSocket server, final Handler h) {
        thread(() -> {
            while (true) {
                final Socket s = server.accept();
                open.add(s);
                if (server.isClosed()) {
                    s.close(); // accepted while stop() was closing everything
                    return;
                }
                thread(() -> {
                    try {
                        h.handle(s);
                    } finally {
                        s.close();
                        open.remove(s);
                    }
                });
            }
        });
    }

    private static void send(Socket s, String line) {
        synchronized (s) {
            try {
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(UTF_8));
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** The text of s after a, up to b (or to the end when b is null or absent). */
    private static String between(String s, String a, String b) {
        int i = s.indexOf(a) + a.length();
        int j = b == null ? -1 : s.indexOf(b, i);
        return s.substring(i, j < 0 ? s.length() : j);
    }

    // ---- discovery (UDP 18889) and control/status (UDP 4647)

    private void discover(DatagramSocket discovery) throws IOException {
        byte[] b = new byte[1024];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            discovery.receive(p);
            if (!new String(b, 0, p.getLength(), UTF_8).equals("CMD_DISCOVER")) continue;
            byte[] r = ("DISCOVER_ACK WIFINAME:" + wifiName + "SID:" + wifiName + "END").getBytes(UTF_8);
            try {
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress())); // sent from 127.0.0.2
            } catch (IOException ignored) {
            }
        }
    }

    private void control() throws IOException {
        byte[] b = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            udp.receive(p);
            int x = 0;
            for (int i = 1; i < 19; i++) x ^= b[i];
            if (p.getLength() == 21 && b[0] == 0x55 && (byte) x == b[19]) control(Arrays.copyOf(b, 21), p.getAddress());
        }
    }

    private synchronized void control(byte[] b, InetAddress from) {
        lastControl = b;
        controlFrames++;
        phone = from;
        int c = (b[2] & 255) | (b[3] & 255) << 8, f = b[8] & 255, up = f & ~fn;
        if ((f & 0x04) != 0 && flying) land();
        else if ((up & 0x02) != 0 && !flying) flying = true;
        if ((up & 0x01) != 0) returning = 30;
        else if ((f & 0x01) == 0) returning = 0; // the bit dropped: return cancelled
        if ((up & 0x08) != 0) towering = 30;
        if ((up & 0x10) != 0) growing = 30;
        if ((up & 0x40) != 0) surround = 30;
        follow = (f & 0x80) != 0 || (c & 0x20) != 0;
        if ((c & 0x01) != 0 && magnetic == 0) magnetic = 60;
        if ((c & 0x02) != 0 && gyro == 0) gyro = 30;
        fn = f;
        cmd = c;
    }

    private void land() {
        flying = false;
        height = 0;
        returning = 0;
    }

    /** Every 0.1 s: the timed manoeuvres go on, and a status frame goes to the phone while a command link is open. */
    private synchronized void tick() {
        ticks++;
        if (flying && returning == 0 && height < 100) height += 5;
        if (returning > 0 && --returning == 0) land();
        if (towering > 0) towering--;
        if (growing > 0) growing--;
        if (surround > 0) surround--;
        if (magnetic > 0) magnetic--;
        if (gyro > 0) gyro--;
        if (flying && ticks % 50 == 0 && battery > 0) battery--;
        InetAddress to = phone;
        if (links.isEmpty() || to == null) return;
        byte[] f = new byte[28];
        f[0] = 0x55;
        f[1] = (byte) (flying ? 2 : 0);
        f[2] = (byte) battery;
        f[3] = (byte) (height >> 8);
        f[4] = (byte) height;
        f[8] = 10; // satellites
        f[9] = bits(true, returning > 0, towering > 0, growing > 0, surround > 0, false, follow, (cmd & 0x100) != 0);
        f[10] = bits(fragyuck == 1, (cmd & 0x200) != 0, false, !card(), false, false, false, false);
        f[13] = (byte) (magnetic > 30 ? 1 : magnetic > 0 ? 2 : 0);
        f[14] = (byte) (gyro > 0 ? 1 : 0);
        f[15] = (byte) flyVersion;
        f[16] = (byte) (geofence >> 8);
        f[17] = (byte) geofence;
        for (int i = 1; i < 26; i++) f[26] ^= f[i];
        f[27] = (byte) 0xAA;
        try {
            udp.send(new DatagramPacket(f, 28, to, 4647));
        } catch (IOException ignored) {
        }
    }

    private static byte bits(boolean... b) {
        int v = 0;
        for (boolean x : b) v = v << 1 | (x ? 1 : 0);
        return (byte) v;
    }

    // ---- command link (TCP 8888)

    private void link(Socket s) throws IOException {
        links.add(s);
        phone = s.getInetAddress();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                commands.add(line);
                try {
                    answer(s, line);
                } catch (RuntimeException e) {
                    // a value it cannot read: the line is ignored
                }
            }
        } finally {
            links.remove(s);
        }
    }

    private synchronized void answer(final Socket s, String m) throws IOException {
        String r = null;
        if (m.equals("CMD_GET_LIVE_CLIENT_NUM")) r = "LIVE_CLIENT_NUM=" + liveClients + ";";
        else if (m.equals("CMD_GET_SERIAL_NUM")) r = "SERIAL_NUM=" + serial + ";";
        else if (m.equals("CMD_GET_FIRMWARE_VERSION"))
            r = "ARM_FIRMWARE_VERSION=fir=" + armVersion + ";FLY_FIRMWARE_VERSION=" + flyVersion + ";";
        else if (m.equals("CMD_GET_ARGSETTING"))
            r = "CMD_ACK_GET_ARGSETTING IDC Videolength:3;WhiteBalance:0;Exposure:0;Frequency:" + frequency
                    + ";Bright:5;Geofence:" + geofence + ";Flyheight:30;Fragyuck:" + fragyuck + ";";
        else if (m.startsWith("CMD_ARGSETTINGFrequency:")) frequency = between(m, ":", null);
        else if (m.equals("CMD_ARGSETTINGRecovery")) frequency = "50HZ";
        else if (m.startsWith("CMD_SET_FLYCTL_CMD|CMD_Geo_Fence:")) geofence = Integer.parseInt(between(m, "Fence:", ";"));
        else if (m.startsWith("CMD_SET_FLYCTL_CMD|CMD_FRAGYUCK:")) fragyuck = Integer.parseInt(between(m, "YUCK:", ";"));
        else if (m.equals("CMD_GET_FLYCTL_CODE_STATE")) r = "CMD_GET_ACK_FLYCTL_CODE_" + (flyCodeComplete ? "COMPLETE" : "INCOMPLETE");
        else if (m.equals("CMD_GET_FLYCTL_FLY_STATE")) r = "FLYCTL_FLY_STATE=" + (flying ? 2 : 0) + ";";
        else if (m.equals("CMD_GET_FLYCTL_POWER")) r = "FLYCTL_POWER=" + battery + ";";
        else if (m.equals("CMD_GET_FORMAT_STATUS")) r = "CMD_GET_ACK_FORMAT_STATUS_IDLE";
        else if (m.equals("CMD_ARGSETTINGFormat:Format")) {
            if (recName == null) {
                for (File f : files("normal")) f.delete();
            }
            r = "CMD_GET_ACK_FORMAT_STATUS_" + (recName == null ? "FINISH" : "RECORDING");
        } else if (m.equals("CMD_GETWIFICHANNEL")) r = "WIFIMODE:" + wifiMode + "WIFI_CHANNEL:" + wifiChannel + "END";
        else if (m.equals("CMD_GETWIFI"))
            r = "CMD_WIFI_INFOWIFINAME:" + wifiName + "WIFIPASSWORD:" + wifiPassword + "MODE:" + wifiMode + "END";
        else if (m.startsWith("CMD_SETWIFIWIFINAME:")) {
            wifiName = between(m, "NAME:", "PASSWD:");
            wifiPassword = between(m, "PASSWD:", null);
        } else if (m.startsWith("CMD_SETWIFICHANNEL:")) {
            boolean ok = m.matches("CMD_SETWIFICHANNEL:WIFIMODE:[12]WIFI_CHANNEL:(6|40|153)END");
            send(s, "CMD_SETWIFICHANNEL_PARAM_" + (ok ? "SUCCESS" : "ERROR"));
            if (ok) { // the access point restarts on its new channel: the link ends
                wifiMode = Integer.parseInt(between(m, "WIFIMODE:", "WIFI_CHANNEL:"));
                wifiChannel = Integer.parseInt(between(m, "WIFI_CHANNEL:", "END"));
                s.shutdownOutput();
                s.setSoTimeout(2000);
            }
        } else if (m.equals("CMD_FLYCTL_ADJUST_START")) r = "CMD_ACK_FLYCTL_ADJUST_START";
        else if (m.equals("CMD_FLYCTL_ADJUST_STOP")) r = "CMD_ACK_FLYCTL_ADJUST_STOP";
        else if (m.startsWith("CMD_OTA_Upload_")) {
            otaKind = m.startsWith("CMD_OTA_Upload_Arm") ? "Arm" : "Fly";
            try {
                otaCrc = Long.parseLong(between(m, "FileCRC:", ","));
                otaSize = m.contains("FileSize:") ? Long.parseLong(between(m, "FileSize:", null)) : -1;
                otaLink = s;
                r = "CMD_ACK_OTA_Upload_" + otaKind + "_File";
            } catch (NumberFormatException e) {
                r = "CMD_ACK_OTA_Upload_" + otaKind + "_Fault";
            }
        } else if (m.equals("CMD_OTA_Fly_Update")) {
            r = "FLYCTL_UPDATE_STATE=7;";
            timer.schedule(() -> send(s, "FLYCTL_UPDATE_STATE=1;"), 2, TimeUnit.SECONDS);
        } else if (m.equals("CMD_RTP_TS_TRANS_START")) r = "CMD_ACK_START_TS_LIVE";
        else if (m.equals("CMD_RTP_TS_TRANS_STOP")) r = "CMD_ACK_STOP_TS_LIVE";
        else if (m.equals("CMD_GET_Control_Recording"))
            r = recName == null ? "CMD_ACK_GET_Control_Recording_IDLE" : "CMD_ACK_GET_Control_Recording_BUSY|RECORD_TIME="
                    + (System.currentTimeMillis() - recStart) / 1000 + "|" + recName;
        else if (m.equals("CMD_GET_SDCARD_STATUS")) {
            long used = 0;
            for (File f : files("normal")) used += f.length();
            r = card() ? "CMD_GET_ACK_SDCARD_STATUS_EXIST|TOTALSIZE:" + TOTAL_MB + ",FREESIZE:" + (TOTAL_MB - used / 1048576)
                    : "CMD_GET_ACK_SDCARD_STATUS_LOSS";
        } else if (m.equals("CMD_Control_Photograph") || m.equals("CMD_Control_Photo_Gesture")) {
            try {
                r = "CMD_GET_ACK_TAKE_PHOTO_SUCCESS|PHOTO_PATH:/DCIM/PHOTO/" + photo(System.currentTimeMillis(), frame()).getName();
            } catch (IOException e) {
                r = "CMD_GET_ACK_TAKE_PHOTO_FAIL";
            }
        } else if (m.equals("CMD_Control_Recording:on")) {
            r = !card() ? "CMD_ACK_Control_Recording_On_NO_SDCARD" : recName != null ? "CMD_ACK_Control_Recording_On_FAIL"
                    : "CMD_ACK_Control_Recording_On_SUCESS";
            if (card() && recName == null) {
                recStart = System.currentTimeMillis();
                recName = name("VID_", recStart, ".mp4");
            }
        } else if (m.equals("CMD_Control_Recording:off")) {
            r = "CMD_ACK_Control_Recording_Off_FAIL";
            if (recName != null) {
                long n = (System.currentTimeMillis() - recStart) / 100;
                video(recStart, (int) (recStart - t0) / 100, (int) Math.max(1, Math.min(n, 600)));
                recName = null;
                r = "CMD_ACK_Control_Recording_Off_SUCESS";
            }
        } else if (m.startsWith("CMD_GETFCAMFILETYPE:")) {
            List<File> all = files(between(m, "TYPE:", "PAGE:"));
            int page = m.contains("PAGE:") ? Integer.parseInt(between(m, "PAGE:", null)) : 1;
            StringBuilder b = new StringBuilder("CMD_GETCAMFILENAME ");
            for (int i = (page - 1) * 10; i < Math.min(all.size(), page * 10); i++) {
                File f = all.get(i);
                boolean video = f.getParentFile().getName().equals("VIDEO");
                String name = f.getName();
                b.append("NAME:").append(name).append("TYPE:").append(video ? "video" : "picture")
                        .append("PATH:/DCIM/").append(video ? "VIDEO/" : "PHOTO/")
                        .append("FORM:").append(name.substring(name.lastIndexOf('.') + 1).toLowerCase())
                        .append("SIZE:").append(f.length())
                        .append("DAY:").append(new SimpleDateFormat("yyyy-MM-dd").format(f.lastModified()))
                        .append("TIME:").append(new SimpleDateFormat("HH:mm:ss").format(f.lastModified()))
                        .append("COUNT:").append(all.size()).append("END");
            }
            if (b.indexOf("NAME:") > 0) send(s, b.toString());
            r = "CMD_ACK_GETCAMFILE";
        } else if (m.startsWith("CMD_DELFCAMFILENAME:")) {
            String dir = between(m, "TYPE:", "FORM:").equals("video") ? "VIDEO" : "PHOTO";
            r = new File(sdCard, "DCIM/" + dir + "/" + between(m, "NAME:", "TYPE:")).delete() ? "CMD_DELSUCCESS" : "CMD_DELFAULT";
        }
        if (r != null) send(s, r);
    }

    // ---- SD card

    private boolean card() {
        File c = sdCard;
        return c != null && new File(c, "DCIM").isDirectory();
    }

    /** The card's pictures and/or videos ("picture", "video", or anything else for both), newest first. */
    private List<File> files(String type) {
        List<File> all = new ArrayList<File>();
        for (String dir : new String[]{"PHOTO", "VIDEO"}) {
            File[] l = new File(sdCard, "DCIM/" + dir).listFiles(File::isFile);
            if (l != null && !type.equals(dir.equals("PHOTO") ? "video" : "picture")) all.addAll(Arrays.asList(l));
        }
        all.sort(Comparator.comparingLong(File::lastModified).reversed());
        return all;
    }

    private static String name(String prefix, long time, String ext) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(time) + ext;
    }

    private File photo(long time, int frame) throws IOException {
        File f = new File(sdCard, "DCIM/PHOTO/" + name("IMG_", time, ".jpg"));
        if (!ImageIO.write(picture(frame), "jpg", f)) throw new IOException("no JPEG writer");
        f.setLastModified(time);
        return f;
    }

    /** Writes n frames of the picture from the key frame at or before frame `from` as an MP4 (H.264) video. */
    private void video(long time, int from, int n) throws IOException {
        byte[][] h = h264();
        File f = new File(sdCard, "DCIM/VIDEO/" + name("VID_", time, ".mp4"));
        try (SeekableByteChannel ch = NIOUtils.writableChannel(f)) {
            MP4Muxer mux = MP4Muxer.createMP4MuxerToChannel(ch);
            MuxerTrack track = mux.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(W, H), ColorSpace.YUV420J));
            for (int i = 0; i < n; i++) {
                int k = (from / 10 * 10 + i) % LOOP;
                track.addFrame(Packet.createPacket(ByteBuffer.wrap(h[k].clone()), i, 10, 1, i,
                        k % 10 == 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
            mux.finish();
        }
        f.setLastModified(time);
    }

    private static void delete(File f) {
        File[] l = f.listFiles();
        if (l != null) for (File c : l) delete(c);
        f.delete();
    }

    /** GET <PATH><NAME> serves the card's file with its Content-Length. */
    private void http(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
        String[] req = String.valueOf(in.readLine()).split(" ");
        for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) ; // headers
        File f = req.length > 1 && req[0].equals("GET") && !req[1].contains("..") ? new File(sdCard, req[1]) : null;
        OutputStream out = s.getOutputStream();
        if (f == null || !f.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(UTF_8));
        } else {
            String type = f.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + f.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            Files.copy(f.toPath(), out);
        }
        out.flush();
    }

    // ---- firmware upload (TCP 18890): the raw file, ended by closing the socket

    private void upload(Socket s) throws IOException {
        CRC32 crc = new CRC32();
        long n = 0;
        byte[] b = new byte[8192];
        InputStream in = s.getInputStream();
        for (int k; (k = in.read(b)) > 0; n += k) crc.update(b, 0, k);
        synchronized (this) {
            if (otaLink == null) return;
            boolean ok = crc.getValue() == otaCrc && (otaSize < 0 || otaSize == n);
            send(otaLink, "CMD_ACK_OTA_Upload_" + otaKind + (ok ? "_Success" : "_Fault"));
            otaLink = null;
        }
    }

    // ---- camera stream (TCP 54188): int32 LE kind, int32 LE length, body; kind 0 media, kind 1 message

    private void stream(final Socket s) throws IOException {
        final AtomicInteger next = new AtomicInteger(-1); // the next frame to send, -1 while stopped
        Thread sender = thread(() -> {
            OutputStream out = s.getOutputStream();
            while (!s.isClosed()) {
                int k = next.get();
                boolean sq = square;
                if (k >= 0) {
                    long ts = System.currentTimeMillis();
                    if (!sq) media(out, mjpeg ? 8 : 28, 0, ts, (mjpeg ? jpeg() : h264())[LOOP]);
                    else if (mjpeg) media(out, 8, 0, ts, jpeg()[k % LOOP]);
                    else media(out, 28, k % 10 == 0 ? 0 : 1, ts, h264()[k % LOOP]);
                    media(out, 65543, 0, ts, AUDIO);
                    next.compareAndSet(k, sq ? k + 1 : (k + 9) / 10 * 10); // back to the loop at a key frame
                }
                Thread.sleep(100);
            }
        });
        DataInputStream in = new DataInputStream(s.getInputStream());
        try {
            while (true) {
                int kind = Integer.reverseBytes(in.readInt()), len = Integer.reverseBytes(in.readInt());
                byte[] body = new byte[len];
                in.readFully(body);
                int type = kind == 1 && len >= 4 ? ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
                if (type == 1) next.set(frame() / 10 * 10); // start live at a key frame
                else if (type == 3) next.set(-1);
            }
        } finally {
            sender.interrupt();
        }
    }

    private static void media(OutputStream out, int codec, int flag, long ts, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(32 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(24 + payload.length);
        b.putInt(codec).putInt(flag).putLong(ts).putInt(payload.length).putInt(0).put(payload);
        out.write(b.array());
        out.flush();
    }

    // ---- the picture: a plain background with a solid square going round (frame LOOP: the background alone)

    private int frame() {
        return (int) ((System.currentTimeMillis() - t0) / 100 % LOOP);
    }

    static BufferedImage picture(int i) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x5B8FB9));
        g.fillRect(0, 0, W, H);
        double a = 2 * Math.PI * i / LOOP;
        g.setColor(new Color(0xF0D020));
        if (i < LOOP) g.fillRect(560 + (int) (160 * Math.cos(a)), 280 + (int) (100 * Math.sin(a)), 160, 160);
        g.dispose();
        return img;
    }

    static synchronized byte[][] jpeg() throws IOException {
        if (jpeg == null) {
            byte[][] l = new byte[LOOP + 1][];
            for (int i = 0; i <= LOOP; i++) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ImageIO.write(picture(i), "jpg", b);
                l[i] = b.toByteArray();
            }
            jpeg = l;
        }
        return jpeg;
    }

    /** The loop encoded once (jcodec is too slow to encode 1280x720 live here): Annex-B access units. */
    static synchronized byte[][] h264() {
        if (h264 == null) {
            H264Encoder e = H264Encoder.createH264Encoder();
            e.setKeyInterval(10);
            e.setMotionSearchRange(0);
            byte[][] l = new byte[LOOP + 1][];
            for (int i = 0; i <= LOOP; i++) {
                Picture p = yuv(picture(i));
                ByteBuffer b = e.encodeFrame(p, ByteBuffer.allocate(e.estimateBufferSize(p))).getData();
                l[i] = new byte[b.remaining()];
                b.get(l[i]);
            }
            h264 = l;
        }
        return h264;
    }

    /** RGB to full-range YUV 4:2:0, jcodec's signed samples (value - 128). */
    private static Picture yuv(BufferedImage img) {
        Picture p = Picture.create(W, H, ColorSpace.YUV420J);
        byte[] y = p.getPlaneData(0), u = p.getPlaneData(1), v = p.getPlaneData(2);
        for (int r = 0; r < H; r++) {
            for (int c = 0; c < W; c++) {
                int rgb = img.getRGB(c, r), R = rgb >> 16 & 255, G = rgb >> 8 & 255, B = rgb & 255;
                y[r * W + c] = (byte) ((77 * R + 150 * G + 29 * B >> 8) - 128);
                if ((r & 1) == 0 && (c & 1) == 0) {
                    u[r / 2 * (W / 2) + c / 2] = (byte) (-43 * R - 85 * G + 128 * B >> 8);
                    v[r / 2 * (W / 2) + c / 2] = (byte) (128 * R - 107 * G - 21 * B >> 8);
                }
            }
        }
        return p;
    }

    /** G.711 A-law of a 16-bit sample. */
    private static byte alaw(int pcm) {
        int mask = 0xD5, v = pcm >> 3;
        if (v < 0) {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = 0;
        while (seg < 8 && v >= 0x20 << seg) seg++;
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int a = seg << 4 | (seg < 2 ? v >> 1 : v >> seg) & 0xF;
        return (byte) (a ^ mask);
    }
}
