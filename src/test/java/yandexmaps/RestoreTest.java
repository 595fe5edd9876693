package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The first run, and a second start with the service, are JVMs of their own (main) on a phone's
 * store in files under a fresh user.home; the test starts the MIDlet on it a third time, the service stopped.
 */
public class RestoreTest {
    static final int L = Phone.LEFT_SOFT, D = Phone.DOWN;

    static void startOnFileStore() {
        Common emulator = new Common(new Phone());
        emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "file",
                "yandexmaps.YandexMapsMidlet")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    public static void main(String[] args) {
        try {
            System.exit(phoneRun(args.length > 0, args.length > 1));
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    static int phoneRun(boolean again, boolean newerList) throws Exception {
        String[] options = {};
        if (newerList) { // the service's map list is newer, so the start fetches it (request type 5)
            File maps = new File(System.getProperty("user.home"), "maps.xml");
            Files.write(maps.toPath(), new String(Files.readAllBytes(new File("src/main/resources/map.xml").toPath()),
                    "UTF-8").replace("1210000000", "1220000000").getBytes("UTF-8"));
            options = new String[] {"--maps", maps.getPath()};
        }
        standin.MapService service = Phone.service(options);
        startOnFileStore();
        Phone.waitScreen(1, 30);
        File saved = new File(System.getProperty("user.home"), "saved.txt");
        // restored, with no tile fetched and no "Загрузка данных..." or "Загрузка карт..." left up; not saved again
        if (again) {
            Thread.sleep(3000);
            String now = StorageRulesTest.settings();
            System.out.println(now + "\n" + MapCanvas.instance.alertMenu.visible + "\n" + service.log());
            return now.startsWith(new String(Files.readAllBytes(saved.toPath()), "UTF-8").split("\n")[0] + "\n")
                    && !MapCanvas.instance.alertMenu.visible && !service.log().toString().contains("/tiles/") ? 0 : 1;
        }
        PhoneJobsTest.k('5', L, L, L); // the point "Точка"
        PhoneJobsTest.search("66622233"); // Тверская улица
        PhoneJobsTest.menu(6, L, D, L, '7', D, L, '3'); // St Petersburg, satellite, overview
        for (int i = 0; i < 100 && !service.log().toString().contains("/minimap/"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        MapCanvas.gpsAddress = "0B1000000001"; // as a receiver once connected leaves it
        MapCanvas.hintCounts[15] = 2; // as if shown in two earlier runs
        PhoneJobsTest.k(Phone.RIGHT_SOFT);
        PhoneJobsTest.menu(8, L); // Выход > Да
        for (int i = 0; i < 100 && MapCanvas.instance.running; i++) {
            Thread.sleep(100);
        }
        Files.write(saved.toPath(), StorageRulesTest.settings().getBytes("UTF-8"));
        // the tile loader's worker ends too
        boolean worker = true;
        for (int i = 0; i < 30 && worker; i++, Thread.sleep(100)) {
            worker = Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("TileLoader.run("));
        }
        return MapCanvas.instance.running || worker ? 1 : 0;
    }

    static int run(File home, String... args) throws Exception {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djava.awt.headless=true",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), RestoreTest.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(home, "run" + args.length + ".log")).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.waitFor();
    }

    static int[] counts(String line) {
        return Arrays.stream(line.replaceAll("\\].*", "").substring(1).split(", ")).mapToInt(Integer::parseInt).toArray();
    }

    @Test
    public void exitSavesAndTheNextStartsRestore() throws Exception {
        File home = Files.createTempDirectory(new File(System.getProperty("shot.dir")).toPath(), "home").toFile();
        assertEquals(0, run(home));
        assertEquals(0, run(home, "again"));
        assertEquals(0, run(home, "again", "newer list"));
        String[] saved = new String(Files.readAllBytes(new File(home, "saved.txt").toPath()), "UTF-8").split("\n");
        assertTrue(saved[0], saved[0].startsWith("[1, [Точка, ") && saved[0].contains("[Тверская улица]"));

        System.setProperty("user.home", home.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9"); // the service stopped
        startOnFileStore();
        Phone.waitScreen(65, 30);
        String[] restored = StorageRulesTest.settings().split("\n");
        assertEquals(saved[0], restored[0]);
        int[] before = counts(saved[1]), after = counts(restored[1]);
        for (int i = 0; i < after.length; i++) { // entering the map showed one more hint, none a third time
            after[i] -= before[i];
            assertTrue(restored[1], after[i] == 0 || after[i] == 1 && before[i] < 2);
        }
        assertEquals(1, Arrays.stream(after).sum());

        Phone.press(Phone.RIGHT_SOFT); // Продолжить
        Phone.waitScreen(1, 10);
        MapController map = MapCanvas.instance.mapEngine;
        // St Petersburg, satellite, no traffic layer; Moscow's view kept for going back
        assertEquals("102 2 false [[101, ", map.getMapId() + " " + map.getMode() + " " + map.isTrafficVisible() + " "
                + Arrays.deepToString(MapCanvas.savedViews).substring(0, 7));
        assertEquals(MapCanvas.centerX + "," + MapCanvas.centerY, map.getCenter().x + "," + map.getCenter().y);
        // The map list and the overview image come from the phone's store (the tiles too: the second start fetched none).
        assertEquals("[Москва, Санкт-Петербург]", Arrays.toString(map.getMapNames()));
        assertEquals(1, map.getCity().miniMapTiles.stream().filter(n -> ((MapMarker) n).imageData != null).count());
    }
}
