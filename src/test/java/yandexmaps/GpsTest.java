package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The Bluetooth GPS receiver, on BlueCove's emulator stack with the receiver
 * stand-in in this JVM, driving along Tverskaya (map 101). The methods run in name order on one
 * phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {

    static final String[] TVERSKAYA = {"55.7575,37.6135", "55.7707,37.5960", "55.7765,37.5815"};
    static standin.GpsReceiver receiver;
    static standin.MapService service;

    @BeforeClass
    public static void startPhoneAndReceiver() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // 150 knots: the map moves visibly between fixes, and a report (one every 500 m) comes
        // about every 7 s.
        receiver = standin.GpsReceiver.start(150, TVERSKAYA);
        // The phone's threads get a stack (a device) of their own, not the receiver's.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        service = Phone.startOnline();
    }

    @Test
    public void job13FindFollowDisconnectReconnect() throws Exception {
        MapCanvas canvas = MapCanvas.instance;
        // A search while Bluetooth runs another inquiry reports the failure.
        DiscoveryListener other = new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {}
            public void inquiryCompleted(int discType) {}
            public void servicesDiscovered(int transID, ServiceRecord[] records) {}
            public void serviceSearchCompleted(int transID, int respCode) {}
        };
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        agent.startInquiry(DiscoveryAgent.GIAC, other);
        Phone.press('6');
        until(5, () -> MapCanvas.screenState == 1 && shows("Не удалось опознать GPS"));
        agent.cancelInquiry(other);
        Phone.press('6');
        until(15, () -> canvas.deviceNames != null);
        // The list is shown on the search screen itself, and chosen there.
        assertEquals(51, MapCanvas.screenState);
        String device = canvas.deviceNames[0];
        Phone.press(Phone.SELECT);
        until(15, () -> MapCanvas.gpsReady);
        assertTrue(MapCanvas.gpsConnected);
        assertTrue(MapCanvas.gpsAddress.startsWith("btspp://"));
        String address = MapCanvas.gpsAddress;
        Thread.sleep(2500);
        assertFollows();
        // The marker (red while the fix is live) is drawn at the map centre.
        java.awt.image.BufferedImage screen = Phone.shot("gps-follow");
        int red = 0;
        for (int x = 60; x < 116; x++) {
            for (int y = 80; y < 140; y++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) red++;
            }
        }
        assertTrue("marker at the centre", red > 20);

        // Panning stops following; "Отключить GPS" still disconnects, and the keys work on.
        Phone.press(Phone.LEFT);
        menu(6, 2);
        Phone.waitScreen(1, 5);
        until(5, () -> !MapCanvas.gpsConnected && shows("GPS отключен"));

        // "Найти GPS": the list goes to its own screen when the search ends.
        menu(6, 2);
        until(15, () -> MapCanvas.screenState == 52);
        assertTrue(String.join("", canvas.mainMenu.lines).contains(device));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);

        // A restart reads the address back from the phone's store; "Подключить GPS" reuses it.
        MapCanvas.gpsAddress = "";
        canvas.storage.load();
        assertEquals(address, MapCanvas.gpsAddress);
        menu(6, 3);
        until(15, () -> MapCanvas.gpsConnected && MapCanvas.gpsReady);
        Thread.sleep(4000);
        assertFollows();
    }

    @Test
    public void job13LinkDroppedReconnectsAndItsTimerEnds() throws Exception {
        int timers = timerThreads();
        receiver.drop();
        until(15, () -> shows("Местоположение установлено"));
        // The reconnect timer runs every 10 s; once connected, its next run ends it.
        Thread.sleep(11000);
        assertEquals(timers, timerThreads());
    }

    /** Live Timer threads, the count seen most in 2 s (the phone re-arms its own timers). */
    static int timerThreads() throws InterruptedException {
        int[] seen = new int[100];
        for (int i = 0; i < 20; i++, Thread.sleep(100)) {
            int n = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Timer-")) n++;
            }
            seen[n]++;
        }
        int most = 0;
        for (int n = 1; n < seen.length; n++) most = seen[n] > seen[most] ? n : most;
        return most;
    }

    @Test
    public void job14AutomaticReportsCarryTheReceiversFix() throws Exception {
        menu(3, 4);
        Phone.waitScreen(26, 5);
        assertTrue(MapCanvas.jamReports);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);
        // One every 500 m; past the end of the path the receiver turns back, which delays one.
        int first = service.reports().size(), checked = first;
        for (long end = System.currentTimeMillis() + 25000; checked == first; Thread.sleep(100)) {
            assertTrue("a report in 25 s", System.currentTimeMillis() < end);
            long now = System.currentTimeMillis();
            List<String> reports = service.reports();
            for (; checked < reports.size(); checked++) {
                String report = reports.get(checked);
                assertTrue(report, report.startsWith("auto map=101 "));
                // It carries a fix the receiver sent in the last 2 s.
                boolean found = false;
                for (long t = now - 2000; t <= now && !found; t += 50) {
                    found = matches(report, receiver.sentence(t));
                }
                assertTrue(report, found);
            }
        }
    }

    @Test
    public void receiverSwitchedOffIsReported() throws Exception {
        receiver.stop();
        until(5, () -> !MapCanvas.gpsConnected && shows("GPS отключен"));
    }

    @Test
    public void unlistedPlaceThenMoscowIsFollowed() throws Exception {
        // Fixes as a receiver sends them, the receiver stopped: in no listed city, then near the
        // pole (no projection places it) and "Найти меня", then in Moscow.
        MapController map = MapCanvas.instance.mapEngine;
        map.setTracking(true);
        map.onGpsFixReceived("5000.0000", "01000.0000", "0", "0");
        map.onGpsFixReceived("8500.0000", "01000.0000", "0", "0");
        map.centerOnGps();
        map.onGpsFixReceived("5543.2000", "03740.8000", "0", "0");
        assertCentre(55.72, 37.68);
    }

    @Test
    public void utmNorthOf80IsBandXInSvalbardsZones() {
        // Kapp Platen, Nordaustlandet: 35X (central meridian 27 E).
        zenvofen.UtmPoint point = new zenvofen.UtmPoint();
        assertTrue(new zenvofen.UtmProjector().toUtm(80.5, 22.8, point));
        assertEquals('X', point.band);
        assertEquals(35, point.zone);
        assertEquals(27.0, point.centralMeridian, 0);
    }

    /** A report's latitude, longitude, avg_speed and direction against a $GPRMC sentence. */
    static boolean matches(String report, String sentence) {
        String[] f = sentence.split(",");
        double[] fix = {degrees(f[3], 2), degrees(f[5], 3), Double.parseDouble(f[7]), Double.parseDouble(f[8])};
        String[] names = {"latitude", "longitude", "avg_speed", "direction"};
        for (int i = 0; i < names.length; i++) {
            Matcher m = Pattern.compile(names[i] + "=([0-9.]+)").matcher(report);
            if (!m.find() || Math.abs(Double.parseDouble(m.group(1)) - fix[i]) > 0.0002) return false;
        }
        return true;
    }

    static double degrees(String ddmm, int width) {
        return Integer.parseInt(ddmm.substring(0, width)) + Double.parseDouble(ddmm.substring(width)) / 60;
    }

    /** Centre of the view against the receiver's position now, in map 101's pixels. */
    static void assertFollows() {
        String[] f = receiver.sentence(System.currentTimeMillis()).split(",");
        assertCentre(degrees(f[3], 2), degrees(f[5], 3));
    }

    static void assertCentre(double lat, double lon) {
        TileRecord center = MapCanvas.instance.mapEngine.getCenter();
        double x = (lon - 37.505127) / (37.729873 - 37.505127) * 2816;
        double y = (55.815241 - lat) / (55.815241 - 55.688759) * 2816;
        assertTrue("centre " + center.x + "," + center.y + " position " + (int) x + "," + (int) y,
                Math.abs(center.x - x) < 25 && Math.abs(center.y - y) < 25);
    }

    /** Main menu item, then the item of the submenu. */
    static void menu(int item, int subItem) throws InterruptedException {
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < item; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        for (int i = 0; i < subItem; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
    }

    static boolean shows(String text) {
        RichTextField status = MapCanvas.instance.statusMenu;
        return status.visible && String.join(" ", status.lines).replaceAll("\\s+", " ").contains(text);
    }

    static void until(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("screen " + MapCanvas.screenState);
    }
}
