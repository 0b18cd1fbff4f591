/*
 * Stand-in for a WiFi data logger device (a 4-channel logger, type id 29), which does not exist
 * here. It answers what the app's own code sends (see ../shared/LOGGER-PROTOCOL.md): UDP discovery
 * on port 8888 (DHG0 -> DHG1, DHG2 -> DHG3) and a TCP session on 127.0.0.1 with 8-byte
 * little-endian length framing, one reply per command and none for AQ. Its sensors' readings are
 * smooth functions of time, its light gates see a card pass at a set speed, and it records every
 * session it runs (streams, gate events, fast logs) and serves those recordings back.
 *
 * Start it: java -cp target/classes standin.logger.StandInLogger [tcp-port] [--no-udp]
 */
package standin.logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StandInLogger {

    /** Where unsolicited frames (samples, gate events, the end of a fast log) go. */
    public interface Sink {
        void send(byte[] payload) throws IOException;
    }

    public static final int TYPE_ID = 29;
    public static final int CHANNELS = 4;
    public static final int DISCOVERY_PORT = 8888;
    /** Seconds per timing tick of this logger type. */
    public static final double TICK = 5.33333333e-06;

    /** A sensor: name, units and, per range, the values at ADC 0 and ADC 4095. */
    public static class Sensor {
        public final String name, units;
        final int id;
        final String[] rangeNames;
        final float[][] ranges;
        public volatile int range = 0;

        Sensor(String name, String units, int id, String[] rangeNames, float[][] ranges) {
            this.name = name;
            this.units = units;
            this.id = id;
            this.rangeNames = rangeNames;
            this.ranges = ranges;
        }

        /** The value an ADC reading stands for in the given range. */
        public float value(int adc, int range) {
            float first = ranges[range][0], last = ranges[range][1];
            return first + adc * (last - first) / 4095f;
        }
    }

    /** A recording kept in the logger's memory. */
    public static class Record {
        public final Calendar start;
        /** The memory model: 0x00 continuous, 0x20 timing. */
        public final int model;
        public final int intervalCode, mask;
        public final int[] ranges = new int[CHANNELS];
        /** ADC readings per sample, one per channel (0 for a channel not in the mask). */
        public final List<int[]> samples = new ArrayList<int[]>();
        /** Gate events: edges and tick count. */
        public final List<long[]> events = new ArrayList<long[]>();

        Record(Calendar start, int model, int intervalCode, int mask) {
            this.start = start;
            this.model = model;
            this.intervalCode = intervalCode;
            this.mask = mask;
        }

        long intervalUs() {
            return decodeInterval(intervalCode);
        }
    }

    public final Sensor[] sensors = {
        new Sensor("Temperature", "C", 1, new String[] {"0 to 100 C"}, new float[][] {{0, 100}}),
        new Sensor("Light", "lux", 2, new String[] {"0 to 1000 lux", "0 to 100000 lux"},
                new float[][] {{0, 1000}, {0, 100000}}),
        null,
        null,
    };

    /** The light-gate model: a card with opaque segments passes gate A, then gate B. */
    public volatile double speed = 0.5;           // m/s when the card reaches gate A
    public volatile double acceleration = 0;      // m/s2
    public volatile double gateDistance = 0.5;    // m from gate A to gate B
    public volatile double period = 2.0;          // s between passes
    /** Opaque segments, each {distance behind the card's front, length}, in metres. */
    public volatile double[][] segments = {{0, 0.1}};

    public final List<Record> records = new ArrayList<Record>();

    private final long mEpoch = System.nanoTime();
    private final int mPort;
    private final boolean mUdp;
    private ServerSocket mServer;
    private DatagramSocket mDiscovery;
    private volatile Socket mSession;
    private volatile Thread mRunner;
    private volatile Record mRecording;
    private boolean mExpectHeader;

    public StandInLogger(int port, boolean udp) {
        mPort = port;
        mUdp = udp;
    }

    public static void main(String[] args) throws Exception {
        int port = 8000;
        boolean udp = true;
        for (String a : args) {
            if (a.equals("--no-udp"))
                udp = false;
            else
                port = Integer.parseInt(a);
        }
        new StandInLogger(port, udp).start();
        System.out.println("Stand-in logger on 127.0.0.1:" + port + (udp ? ", discovery on UDP " + DISCOVERY_PORT : ""));
        Thread.currentThread().join();
    }

    public StandInLogger start() throws IOException {
        mServer = new ServerSocket(mPort, 5, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                acceptSessions();
            }
        });
        if (mUdp) {
            mDiscovery = new DatagramSocket(null);
            mDiscovery.setReuseAddress(true);
            mDiscovery.bind(new InetSocketAddress(DISCOVERY_PORT));
            daemon(new Runnable() {
                public void run() {
                    answerDiscovery();
                }
            });
        }
        return this;
    }

    /** Closes the listening sockets and any session; the app then sees the logger go. */
    public void close() throws IOException {
        stopRunning();
        if (mServer != null)
            mServer.close();
        if (mDiscovery != null)
            mDiscovery.close();
        if (mSession != null)
            mSession.close();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Seconds since the logger started. */
    public double now() {
        return (System.nanoTime() - mEpoch) / 1e9;
    }

    /** The ADC reading of a channel at a time: each sensor a smooth function of time. */
    public int adc(int channel, double t) {
        if (channel == 0)
            return (int) Math.round(2048 + 1500 * Math.sin(2 * Math.PI * t / 20));
        if (channel == 1)
            return (int) Math.round(2048 + 1800 * Math.sin(2 * Math.PI * t / 6 + 1));
        return 0;
    }

    // ---------------------------------------------------------------- discovery

    private void answerDiscovery() {
        byte[] buffer = new byte[100];
        while (!mDiscovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                mDiscovery.receive(p);
                String text = new String(buffer, 0, p.getLength(), StandardCharsets.ISO_8859_1);
                String reply = null;
                if (text.equals("DHG0"))
                    reply = "DHG1\0" + "0\0" + "127.0.0.1\0" + "Stand-in logger";
                else if (text.equals("DHG2"))
                    reply = connectionDetails();
                if (reply != null) {
                    byte[] b = reply.getBytes(StandardCharsets.ISO_8859_1);
                    mDiscovery.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or a bad datagram: carry on until closed
            }
        }
    }

    /** A free logger makes the asker its controller; one that has a controller sends viewers there. */
    private String connectionDetails() {
        Socket controller = mSession;
        if (controller != null && !controller.isClosed())
            return "DHG3\0" + controller.getInetAddress().getHostAddress() + "\0" + "9000\0" + "0";
        return "DHG3\0" + "127.0.0.1\0" + mPort + "\0" + "1";
    }

    // ---------------------------------------------------------------- TCP session

    private void acceptSessions() {
        while (!mServer.isClosed()) {
            try {
                final Socket s = mServer.accept();
                s.setTcpNoDelay(true);
                mSession = s;
                daemon(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(final Socket s) {
        Sink sink = new Sink() {
            public void send(byte[] payload) throws IOException {
                writeFrame(s.getOutputStream(), payload);
            }
        };
        try {
            InputStream in = s.getInputStream();
            byte[] header = new byte[8];
            while (readFully(in, header)) {
                long length = ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
                byte[] payload = new byte[(int) length];
                if (!readFully(in, payload))
                    break;
                byte[] reply = reply(payload, sink);
                if (reply != null)
                    sink.send(reply);
            }
        } catch (IOException e) {
            // the app went away
        } finally {
            stopRunning();
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            if (mSession == s)
                mSession = null;
        }
    }

    static boolean readFully(InputStream in, byte[] b) throws IOException {
        for (int n = 0; n < b.length; ) {
            int r = in.read(b, n, b.length - n);
            if (r < 0)
                return false;
            n += r;
        }
        return true;
    }

    /** Header and payload go in one write, as a device sends a frame. */
    static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.putLong(payload.length).put(payload);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Answers one payload from the app: a command (8 bytes) or, after BD, the fast-log header.
     * Returns the reply, or null where the command gets none (AQ) or where the reply already went
     * to the sink ahead of the frames that follow it (samples, gate events, the end of a fast log).
     */
    public synchronized byte[] reply(byte[] payload, Sink sink) throws IOException {
        if (mExpectHeader && payload.length == 23) {
            mExpectHeader = false;
            sink.send(ascii("SACK"));
            startFastLog(payload, sink);
            return null;
        }
        String cmd = new String(payload, 0, 2, StandardCharsets.ISO_8859_1);
        int o1 = payload[2] & 0xFF, o2 = payload[3] & 0xFF, o3 = payload[4] & 0xFF;
        int first = (o2 << 8) | o3, last = ((payload[5] & 0xFF) << 8) | (payload[6] & 0xFF);
        switch (cmd) {
            case "AA":
                return new byte[] {'S', 'V', TYPE_ID, 1};
            case "AJ":
                return calibrationTable(o2, o1 == 0xFF ? null : record(o1));
            case "DA":
                return new byte[] {'S', (byte) property(o1, o2)};
            case "DB":
                if (o1 < CHANNELS && sensors[o1] != null && o2 < sensors[o1].ranges.length)
                    sensors[o1].range = o2;
                return ascii("S");
            case "DD":
                return rangeName(o1, o2);
            case "AW":
                sink.send(ascii("SACK"));   // the acknowledgement goes before the first frame
                startStreaming(o1, first, sink);
                return null;
            case "AG":
                sink.send(ascii("SACK"));
                startTiming(sink);
                return null;
            case "AQ":
                stopRunning();
                return null;
            case "BD":
                mExpectHeader = true;
                return ascii("SWDN");
            case "BH":
                return new byte[] {'S', 'R', (byte) records.size()};
            case "BA":
                return o2 == 2 ? timingHeader() : recordHeader(record(o1));
            case "CU":
                return timestamps(record(o1), first, last);
            case "CS":
                return gateEvent(record(o1), first);
            default:
                if (cmd.charAt(0) == 'C' && cmd.charAt(1) >= 'A' && cmd.charAt(1) <= 'H')
                    return samples(record(o1), cmd.charAt(1) - 'A', first, last);
                return ascii("S");
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private Record record(int index) {
        synchronized (records) {
            return index < records.size() ? records.get(index) : null;
        }
    }

    /** DA: 0 multi-range, 1 number of ranges, 2 current range, 3 internal, 4 on. */
    private int property(int channel, int property) {
        Sensor s = channel < CHANNELS ? sensors[channel] : null;
        if (s == null)
            return property == 1 ? 1 : 0;
        switch (property) {
            case 0: return s.ranges.length > 1 ? 1 : 0;
            case 1: return s.ranges.length;
            case 2: return s.range;
            case 4: return 1;
            default: return 0;
        }
    }

    /** DD: 'S', a spare byte, the length of the whole reply, then the range's name. */
    private byte[] rangeName(int channel, int range) {
        Sensor s = channel < CHANNELS ? sensors[channel] : null;
        String name = s == null ? "" : s.rangeNames[Math.min(range, s.rangeNames.length - 1)];
        ByteBuffer b = ByteBuffer.allocate(3 + name.length());
        b.put((byte) 'S').put((byte) 'D').put((byte) (3 + name.length())).put(ascii(name));
        return b.array();
    }

    /** AJ: the calibration table of a channel, live or as it was for a recording. */
    private byte[] calibrationTable(int channel, Record recorded) {
        Sensor s = channel < CHANNELS ? sensors[channel] : null;
        String name = s == null ? "Undefined" : s.name, units = s == null ? "" : s.units;
        int range = s == null ? 0 : recorded != null ? recorded.ranges[channel] : s.range;
        float firstValue = s == null ? 0 : s.ranges[range][0], lastValue = s == null ? 1 : s.ranges[range][1];
        int length = 17 + 2 + name.length() + 1 + units.length() + 1 + 3;
        ByteBuffer b = ByteBuffer.allocate(length);
        b.put((byte) 'S').put((byte) 0).put((byte) length).put((byte) 0);
        b.put((byte) (s == null ? 0 : 1)).put((byte) 2).put((byte) 1);
        b.putFloat(firstValue).putFloat(lastValue).putShort((short) 0).putShort((short) 4095);
        b.put(ascii(name)).put((byte) 0x0D).put(ascii(units)).put((byte) 0x0D);
        b.putShort((short) (s == null ? 0 : s.id)).put((byte) 0);
        return b.array();
    }

    /** Interval codes: under 0x1000 microseconds, 0x1000 milliseconds, 0x2000 seconds. */
    static long decodeInterval(int code) {
        int value = code & 0x0FFF;
        if ((code & 0xF000) == 0x1000)
            return value * 1000L;
        if ((code & 0xF000) == 0x2000)
            return value * 1000000L;
        return value;
    }

    private Record newRecord(Calendar start, int model, int intervalCode, int mask) {
        Record r = new Record(start, model, intervalCode, mask);
        for (int c = 0; c < CHANNELS; c++)
            r.ranges[c] = sensors[c] == null ? 0 : sensors[c].range;
        return r;
    }

    private void keep(Record r) {
        synchronized (records) {
            if (!records.contains(r))
                records.add(r);
        }
    }

    private int[] reading(int mask, double t) {
        int[] adc = new int[CHANNELS];
        for (int c = 0; c < CHANNELS; c++)
            if ((mask & (1 << c)) != 0)
                adc[c] = adc(c, t);
        return adc;
    }

    /** Stops a stream or timing run; the recording it made is kept. */
    private void stopRunning() {
        Thread t = mRunner;
        mRunner = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Record r = mRecording;
        mRecording = null;
        if (r != null && (r.samples.size() > 0 || r.events.size() > 0))
            keep(r);
    }

    /** AW: a 16-byte frame of 8 big-endian ADC readings every interval until AQ. */
    private void startStreaming(final int mask, final int intervalCode, final Sink sink) {
        stopRunning();
        final Record r = newRecord(Calendar.getInstance(), 0x00, intervalCode, mask);
        mRecording = r;
        mRunner = daemon(new Runnable() {
            public void run() {
                long intervalNs = r.intervalUs() * 1000L;
                long next = System.nanoTime();
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        int[] adc = reading(mask, now());
                        ByteBuffer frame = ByteBuffer.allocate(16);
                        for (int c = 0; c < 8; c++)
                            frame.putShort((short) (c < CHANNELS ? adc[c] : 0));
                        if (r.samples.size() < 0xFFFF)
                            r.samples.add(adc);
                        sink.send(frame.array());
                        next += intervalNs;
                        sleepUntil(next);
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped, or the app went away
                }
            }
        });
    }

    static void sleepUntil(long nanoTime) throws InterruptedException {
        long wait = nanoTime - System.nanoTime();
        if (wait > 0)
            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
    }

    /** The times at which the card's segments block and clear gate A and gate B in one pass. */
    List<double[]> gateChanges() {
        List<double[]> changes = new ArrayList<double[]>();
        for (double[] seg : segments) {
            for (int gate = 0; gate < 2; gate++) {
                double at = gate == 0 ? 0 : gateDistance;
                changes.add(new double[] {timeToTravel(at + seg[0]), gate, 1});
                changes.add(new double[] {timeToTravel(at + seg[0] + seg[1]), gate, 0});
            }
        }
        changes.sort((a, b) -> Double.compare(a[0], b[0]));
        return changes;
    }

    private double timeToTravel(double x) {
        if (acceleration == 0)
            return x / speed;
        return (-speed + Math.sqrt(speed * speed + 2 * acceleration * x)) / acceleration;
    }

    /** AG: a 5-byte frame (edges, then the tick count) each time a gate is blocked or cleared. */
    private void startTiming(final Sink sink) {
        stopRunning();
        final Record r = newRecord(Calendar.getInstance(), 0x20, 0, 0);
        mRecording = r;
        mRunner = daemon(new Runnable() {
            public void run() {
                long start = System.nanoTime();
                int edges = 0;
                try {
                    for (int pass = 0; !Thread.currentThread().isInterrupted(); pass++) {
                        double passStart = 0.5 + pass * period;
                        for (double[] change : gateChanges()) {
                            double t = passStart + change[0];
                            sleepUntil(start + (long) (t * 1e9));
                            int bit = 1 << (int) change[1];
                            edges = change[2] != 0 ? edges | bit : edges & ~bit;
                            long ticks = Math.round(t / TICK);
                            r.events.add(new long[] {edges, ticks});
                            sink.send(ByteBuffer.allocate(5).put((byte) edges).putInt((int) ticks).array());
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped, or the app went away
                }
            }
        });
    }

    /** The fast log the header asks for: samples at the interval, from when the trigger is met. */
    private void startFastLog(final byte[] header, final Sink sink) {
        final int intervalCode = ((header[15] & 0xFF) << 8) | (header[16] & 0xFF);
        final int mask = header[19] & 0xFF;
        final int count = ((header[20] & 0xFF) << 8) | (header[21] & 0xFF);
        final int trigger = header[6] & 0xFF;
        final int level = ((header[7] & 0xFF) << 8) | (header[8] & 0xFF);
        daemon(new Runnable() {
            public void run() {
                long intervalUs = decodeInterval(intervalCode);
                double t = now();
                try {
                    int condition = trigger & 0xF0, channel = trigger & 0x07;
                    for (int last = adc(channel, t); condition != 0; t += intervalUs / 1e6) {
                        sleepUntil(mEpoch + (long) (t * 1e9));
                        int a = adc(channel, t);
                        if ((condition == 0x40 && a > level) || (condition == 0x60 && a < level)
                                || (condition == 0x50 && last <= level && a > level)
                                || (condition == 0x70 && last >= level && a < level))
                            break;
                        last = a;
                    }
                    Calendar start = Calendar.getInstance();
                    Record r = newRecord(start, 0x00, intervalCode, mask);
                    for (int i = 0; i < count; i++)
                        r.samples.add(reading(mask, t + i * intervalUs / 1e6));
                    sleepUntil(mEpoch + (long) ((t + count * intervalUs / 1e6) * 1e9));
                    keep(r);
                    sink.send(ascii("SACK"));
                } catch (IOException | InterruptedException e) {
                    // the app went away
                }
            }
        });
    }

    static int bcd(int n) {
        return ((n / 10) << 4) | (n % 10);
    }

    static void putBcdTime(ByteBuffer b, Calendar c) {
        b.put((byte) bcd(c.get(Calendar.YEAR) % 100)).put((byte) bcd(c.get(Calendar.MONTH) + 1))
                .put((byte) bcd(c.get(Calendar.DAY_OF_MONTH))).put((byte) bcd(c.get(Calendar.HOUR_OF_DAY)))
                .put((byte) bcd(c.get(Calendar.MINUTE))).put((byte) bcd(c.get(Calendar.SECOND)));
    }

    /** BA r,0: 'S' then the header: start time, memory model, interval, channels, sample count. */
    private byte[] recordHeader(Record r) {
        if (r == null)
            return ascii("S");
        ByteBuffer b = ByteBuffer.allocate(26);
        b.put((byte) 'S');
        putBcdTime(b, r.start);
        b.position(13).put((byte) r.model);
        b.position(16).putShort((short) r.intervalCode);
        b.position(20).put((byte) r.mask);
        b.position(23).putShort((short) (r.model == 0x20 ? r.events.size() : r.samples.size()));
        return b.array();
    }

    /** BA r,2: the timing header; this logger records raw gate events (dataset code 1). */
    private byte[] timingHeader() {
        ByteBuffer b = ByteBuffer.allocate(24);
        b.put((byte) 'S').putShort((short) 1).putFloat(0).putShort((short) 0);
        return b.array();
    }

    /** C?: 'S', the channel's readings first..last as big-endian 16-bit values, a spare byte. */
    private byte[] samples(Record r, int channel, int first, int last) {
        if (r == null || last < first || last >= r.samples.size())
            return ascii("S");
        ByteBuffer b = ByteBuffer.allocate(2 * (last - first + 1) + 2);
        b.put((byte) 'S');
        for (int i = first; i <= last; i++)
            b.putShort((short) (channel < CHANNELS ? r.samples.get(i)[channel] : 0));
        return b.array();
    }

    /** CU: 'S', then per sample its time as BCD yymmddHHMMSS and a spare byte. */
    private byte[] timestamps(Record r, int first, int last) {
        if (r == null || last < first)
            return ascii("S");
        ByteBuffer b = ByteBuffer.allocate(7 * (last - first + 1) + 1);
        b.put((byte) 'S');
        for (int i = first; i <= last; i++) {
            Calendar c = (Calendar) r.start.clone();
            c.add(Calendar.MILLISECOND, (int) (i * r.intervalUs() / 1000));
            putBcdTime(b, c);
            b.put((byte) 0);
        }
        return b.array();
    }

    /** CS: 'S', the edges and the tick count of one gate event. */
    private byte[] gateEvent(Record r, int index) {
        if (r == null || index >= r.events.size())
            return ascii("S");
        long[] e = r.events.get(index);
        return ByteBuffer.allocate(6).put((byte) 'S').put((byte) e[0]).putInt((int) e[1]).array();
    }
}
