// Stand-in for a Bluetooth GPS receiver: an emulated BlueCove device of major class 0x1F00 offering
// the serial port service (0x1101); each connection gets, once a second and in one write, a $GPGSA
// and a $GPRMC sentence for a position moving along a path (out and back) at a set speed.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import com.intel.bluetooth.emu.DeviceManagerService;
import com.intel.bluetooth.rmi.Client;

public class GpsReceiver implements Runnable {

    public static final int DEVICE_CLASS = 0x1F00;
    private static final double EARTH_RADIUS = 6371000.0;
    private static final double METRES_PER_SECOND_PER_KNOT = 1852.0 / 3600.0;
    private static final String SATELLITES = "$GPGSA,A,3,04,05,09,12,24,,,,,,,,2.5,1.3,2.1*39\r\n";

    private final double knots;
    private final double[] lat;
    private final double[] lon;
    private final double[] along;
    private final long startTime = System.currentTimeMillis();
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile StreamConnectionNotifier notifier;
    private volatile boolean stopped;
    private volatile int link;

    /** points: at least two "lat,lon" in decimal degrees; the path is run out and back. */
    public GpsReceiver(double knots, String[] points) {
        this.knots = knots;
        int n = points.length;
        int m = 2 * n - 1;
        lat = new double[m];
        lon = new double[m];
        along = new double[m];
        for (int i = 0; i < m; i++) {
            String p = points[i < n ? i : 2 * n - 2 - i];
            int comma = p.indexOf(',');
            lat[i] = Double.parseDouble(p.substring(0, comma).trim());
            lon[i] = Double.parseDouble(p.substring(comma + 1).trim());
            if (i > 0) along[i] = along[i - 1] + Math.hypot(east(i - 1), north(i - 1));
        }
    }

    private double north(int i) {
        return Math.toRadians(lat[i + 1] - lat[i]) * EARTH_RADIUS;
    }

    private double east(int i) {
        return Math.toRadians(lon[i + 1] - lon[i]) * EARTH_RADIUS * Math.cos(Math.toRadians((lat[i] + lat[i + 1]) / 2));
    }

    /** The $GPRMC sentence (with checksum and CRLF) for the given time. */
    public String sentence(long time) {
        double total = along[along.length - 1];
        double distance = total > 0 ? (time - startTime) / 1000.0 * knots * METRES_PER_SECOND_PER_KNOT % total : 0;
        int i = 0;
        while (i < along.length - 2 && along[i + 1] <= distance) i++;
        double length = along[i + 1] - along[i];
        double fraction = length > 0 ? (distance - along[i]) / length : 0;
        double latitude = lat[i] + fraction * (lat[i + 1] - lat[i]);
        double longitude = lon[i] + fraction * (lon[i + 1] - lon[i]);
        double course = (Math.toDegrees(Math.atan2(east(i), north(i))) + 360) % 360;
        Date date = new Date(time);
        SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SSS", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String clock = utc.format(date);
        utc.applyPattern("ddMMyy");
        String body = String.format(Locale.ROOT, "GPRMC,%s,A,%s,%c,%s,%c,%.1f,%.1f,%s,,,A", clock,
                degreesMinutes(latitude, 2), latitude < 0 ? 'S' : 'N', degreesMinutes(longitude, 3), longitude < 0 ? 'W' : 'E',
                total > 0 ? knots : 0.0, course, utc.format(date));
        int sum = 0;
        for (int k = 0; k < body.length(); k++) sum ^= body.charAt(k);
        return "$" + body + String.format("*%02X\r\n", sum);
    }

    /** ddmm.ffff (width 2) or dddmm.ffff (width 3). */
    private static String degreesMinutes(double degrees, int width) {
        long u = Math.round(Math.abs(degrees) * 600000);
        return String.format(Locale.ROOT, "%0" + width + "d%02d.%04d", u / 600000, u % 600000 / 10000, u % 10000);
    }

    /** Registers the device and the service on the current thread's stack, then serves connections. */
    public void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            // The emulator gives every new device the computer class; the scanner wants 0x1F00.
            DeviceManagerService emulator = (DeviceManagerService) Client.getService(DeviceManagerService.class, false, null, null);
            emulator.setLocalDeviceServiceClasses(Long.parseLong(local.getBluetoothAddress(), 16), DEVICE_CLASS);
            local.setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
            System.out.println("GPS receiver " + local.getBluetoothAddress() + " ready");
            ready.countDown();
            for (;;) {
                final StreamConnection connection = notifier.acceptAndOpen();
                new Thread(new Runnable() {
                    public void run() {
                        feed(connection);
                    }
                }).start();
            }
        } catch (IOException e) {
            System.out.println("GPS receiver stopped: " + e);
        }
    }

    private void feed(StreamConnection connection) {
        System.out.println("GPS receiver: connected");
        int thisLink = link;
        try {
            OutputStream out = connection.openOutputStream();
            while (!stopped && thisLink == link) {
                String s = sentence(System.currentTimeMillis());
                System.out.print("GPS receiver: " + s);
                out.write((SATELLITES + s).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
            out.close();
            System.out.println("GPS receiver: " + (stopped ? "switched off" : "link dropped"));
        } catch (Exception e) {
            System.out.println("GPS receiver: connection closed (" + e + ")");
        }
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }

    /** Drops the open connections (within a second); new ones are accepted as before. */
    public void drop() {
        link++;
    }

    /** Switches the receiver off: no new connections, and the open ones close within a second. */
    public void stop() throws IOException {
        stopped = true;
        notifier.close();
    }

    /**
     * Runs a receiver as a new emulated device on its own thread (the emulator server must be
     * running, e.g. EmulatorTestsHelper.startInProcessServer()) and waits until it accepts.
     */
    public static GpsReceiver start(double knots, String[] points) throws BluetoothStateException, InterruptedException {
        GpsReceiver receiver = new GpsReceiver(knots, points);
        EmulatorTestsHelper.runNewEmulatorStack(receiver);
        if (!receiver.ready.await(20, TimeUnit.SECONDS)) throw new BluetoothStateException("GPS receiver not ready");
        return receiver;
    }

    /**
     * java standin.GpsReceiver knots lat,lon lat,lon [lat,lon ...]. By default this JVM hosts the
     * Bluetooth emulator for other JVMs (RMI registry on localhost:8090).
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: GpsReceiver knots lat,lon lat,lon [lat,lon ...]");
            System.exit(2);
        }
        if (System.getProperty("bluecove.stack") == null) System.setProperty("bluecove.stack", "emulator");
        if (System.getProperty("bluecove.emu.rmiRegistry") == null) System.setProperty("bluecove.emu.rmiRegistry", "true");
        new GpsReceiver(Double.parseDouble(args[0]), Arrays.copyOfRange(args, 1, args.length)).run();
    }
}
