package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * On one running phone, in name order: the start with a newer map list from the service,
 * pan, zoom, overview, map type and city. The service's map list has a later stamp than the
 * bundled one and another name for map 102, so the list the client shows is the downloaded one;
 * there map 102 stands upright (taller than wide).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    static standin.MapService service;
    static MapController map;

    @BeforeClass
    public static void start() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/resources/map.xml")), StandardCharsets.UTF_8);
        File maps = File.createTempFile("maps", ".xml");
        maps.deleteOnExit();
        Files.write(maps.toPath(), xml.replace("timestamp=\"1210000000\"", "timestamp=\"1220000000\"")
                .replace("Санкт-Петербург", "Петербург").replace("width=\"3072\" height=\"2560\"",
                "width=\"2560\" height=\"3072\"").getBytes(StandardCharsets.UTF_8));
        service = Phone.startOnline("--maps", maps.getPath());
        map = MapCanvas.instance.mapEngine;
        waitLog("/tiles/101/", 0);
    }

    /** Waits until a log line from index `from` on contains the text; returns its index. */
    static int waitLog(String text, int from) throws InterruptedException {
        for (int t = 0; t < 100; t++) {
            List<String> log = service.log();
            for (int i = from; i < log.size(); i++) {
                if (log.get(i).contains(text)) {
                    return i;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no request with " + text + " in " + service.log().subList(from, service.log().size()));
    }

    /** The largest x of the requests for the layer between two log indices. */
    static long maxX(String layer, int from, int to) {
        long max = 0;
        List<String> log = service.log();
        for (int i = from; i < to; i++) {
            int at = log.get(i).indexOf(layer);
            if (at >= 0) {
                String x = log.get(i).substring(at + layer.length());
                max = Math.max(max, Long.parseLong(x.substring(0, x.indexOf(','))));
            }
        }
        return max;
    }

    static void waitZoom(int shift) throws InterruptedException {
        for (int i = 0; i < 30 && map.getZoomShift() != shift; i++) {
            Thread.sleep(100);
        }
        assertEquals(shift, map.getZoomShift());
    }

    /** Holds a key down as a user does to scroll. */
    static void hold(int key, int millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(300);
    }

    /** Presses the menu entries: the soft key, `down` steps, then the centre key. */
    static void menu(int down) throws InterruptedException {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(3, 5);
        for (int i = 0; i < down; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void job1NewerMapListIsDownloaded() throws Exception {
        // the list is fetched (request type 5) after the startup reply, whose stamp is newer
        int startup = waitLog("GET /startup/", 0);
        int maps = waitLog("GET /maps.xml", startup);
        assertTrue(service.log().get(maps).contains("-> 200"));
        waitLog("/tiles/101/01/", maps);
        assertEquals(1, MapCanvas.screenState);
        assertFalse(MapCanvas.networkError);
        assertEquals("Петербург", map.getMapNames()[1]);
    }

    @Test
    public void job2ArrowsPanAndFetchTiles() throws Exception {
        TileRecord before = map.getCenter();
        if (MapCanvas.getNoticeState(MapCanvas.instance) == 1) {
            // The hint box is up: the first arrow only closes it.
            Phone.press(Phone.RIGHT);
            assertEquals(before.x, map.getCenter().x);
        }
        int from = service.log().size();
        String layer = "/tiles/101/01/ {x=";
        long right = maxX(layer, 0, from);
        hold(Phone.RIGHT, 1000);
        TileRecord after = map.getCenter();
        assertTrue(after.x > before.x + 200);
        assertEquals(before.y, after.y);
        // the column that came into view is fetched and drawn over the white placeholder
        for (int i = 0; i < 50 && maxX(layer, from, service.log().size()) <= right; i++) {
            Thread.sleep(100);
        }
        assertTrue(maxX(layer, from, service.log().size()) > right);
        Thread.sleep(1000);
        java.awt.image.BufferedImage screen = Phone.shot("job2-pan");
        int white = 0;
        for (int y = 70; y < 150; y++) {
            white += (screen.getRGB(170, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white < 20);
    }

    @Test
    public void job2EveryRowOfATallViewShowsItsOwnTile() throws Exception {
        // A view 182 pixels high (26 x 7) whose top lies 100 pixels into a tile spans three rows.
        short height = MapCanvas.screenHeight;
        MapCanvas.screenHeight = 182;
        try {
            map.relayout();
            map.moveTo(map.getZoomShift(), map.getCenter().x, 3 * 128 + 100 + 91 << map.getZoomShift());
            List<Image> drawn = new ArrayList<Image>();
            for (int i = 0; i < 100 && (drawn.isEmpty() || drawn.contains(MapController.emptyTile)); i++) {
                Thread.sleep(100);
                drawn.clear();
                map.paint(new Graphics() {
                    public void drawImage(Image image, int x, int y, int anchor) {
                        drawn.add(image);
                    }
                });
            }
            assertEquals(drawn.size(), new HashSet<Image>(drawn).size());
        } finally {
            MapCanvas.screenHeight = height;
            map.relayout();
        }
    }

    @Test
    public void job2TileListRemovesATileNearItsEnd() {
        TileList list = new TileList(4);
        for (int i = 0; i < 4; i++) {
            list.add(new Tile());
        }
        Tile last = list.get(3);
        list.removeRange(2, 1, false, false);
        assertEquals(3, list.size());
        assertEquals(last, list.get(2));
    }

    @Test
    public void job3ZoomBoxThenLevelAndOverviewAtTheTop() throws Exception {
        int shift = map.getZoomShift();
        int from = service.log().size();
        Phone.press('*');
        // the zoom box is up; the level changes when its delay has passed
        assertEquals(shift, map.getZoomShift());
        waitZoom(shift - 1);
        waitLog("zoom=" + (shift - 1), from);
        Phone.press('#');
        waitZoom(shift);
        for (int i = 0; i < 5 && map.getZoomShift() != map.getOverviewZoom(); i++) {
            Phone.press('#');
        }
        assertTrue(TitleBar.rightText.startsWith("Обзор"));
        assertEquals(1, MapCanvas.screenState);
        Phone.press('#');
        Phone.waitScreen(25, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);
        // the centre key zooms in as * does
        Phone.press(Phone.SELECT);
        waitZoom(map.getOverviewZoom() - 1);
        assertTrue(TitleBar.rightText.startsWith("Уменьш"));
    }

    @Test
    public void job4NestedNodesMayShareAnEdge() {
        // a quarter of the map and its own first quarter, as nested tiles lie
        Vector nodes = new Vector();
        for (long[] box : new long[][] {{0, 2816}, {1408, 1408}, {1408, 704}}) {
            MapMarker node = new MapMarker();
            node.x = node.y = box[0];
            node.width = node.height = box[1];
            nodes.addElement(node);
        }
        MapView.initLayout();
        new MapView(nodes, false);
    }

    @Test
    public void job4OverviewFrameChoosesThePlace() throws Exception {
        // from the second coarsest level the frame (88 x 110 pixels) can go anywhere on the root minimap
        for (int i = 0; i < 3 && map.getZoomShift() < 3; i++) {
            Phone.press('#');
        }
        Phone.press('3');
        Phone.waitScreen(25, 5);
        assertTrue(service.log().get(waitLog("GET /minimap/", 0)).contains("map=101"));
        // the frame moved to the top left corner, then "Выбрать"
        hold(Phone.LEFT, 1200);
        hold(Phone.UP, 1200);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(1, 5);
        TileRecord center = map.getCenter();
        assertTrue(center.x + "," + center.y, center.x < 1000 && center.y < 1000);
        // the menu entry opens it too
        menu(2);
        Phone.waitScreen(25, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);
    }

    @Test
    public void job5MapTypeChangesTheTileLayer() throws Exception {
        int from = service.log().size();
        Phone.press('7');
        Phone.waitScreen(47, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        assertEquals(2, map.getMode());
        from = waitLog("/tiles/101/02/", from);
        menu(4);
        Phone.waitScreen(47, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(1, 5);
        assertEquals(4, map.getMode());
        from = waitLog("/tiles/101/03/", from);
        Phone.press('7');
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        assertEquals(1, map.getMode());
        waitLog("/tiles/101/01/", from);
    }

    @Test
    public void job6OtherCityAndBackRestoresTheView() throws Exception {
        Phone.press('7');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        // a view of its own: satellite, a finer level, the zoom box moved down
        Phone.press('*');
        hold(Phone.DOWN, 600);
        Thread.sleep(1200);
        int shift = map.getZoomShift(), mode = map.getMode();
        TileRecord center = map.getCenter();
        boolean traffic = map.isTrafficVisible();
        int from = service.log().size();
        chooseCity(1);
        assertEquals(102, map.getMapId());
        assertEquals(102, MapCanvas.mapId);
        assertEquals(MapCanvas.showTraffic, map.isTrafficVisible());
        from = waitLog("/tiles/102/0", from);
        chooseCity(0);
        assertEquals(101, map.getMapId());
        assertEquals(shift, map.getZoomShift());
        assertEquals(center.x, map.getCenter().x);
        assertEquals(center.y, map.getCenter().y);
        assertEquals(mode, map.getMode());
        assertEquals(traffic, map.isTrafficVisible());
        assertEquals(MapCanvas.showTraffic, map.isTrafficVisible());
        waitLog("/tiles/101/0", from);
    }

    @Test
    public void job6UprightCityHasATallOverview() throws Exception {
        chooseCity(1);
        Phone.press('3');
        Phone.waitScreen(25, 5);
        // the frame of the overview area is the last rectangle drawn
        int[] frame = new int[2];
        map.paint(new Graphics() {
            public void drawRect(int x, int y, int width, int height) {
                frame[0] = width;
                frame[1] = height;
            }
        });
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);
        chooseCity(0);
        assertTrue(frame[0] + "x" + frame[1], frame[1] > frame[0]);
    }

    /** Настройки > "Выбрать город...", then the city in that row of the list. */
    static void chooseCity(int row) throws InterruptedException {
        menu(6);
        Phone.waitScreen(57, 5);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(11, 5);
        Phone.press(row == 0 ? Phone.UP : Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
    }
}
