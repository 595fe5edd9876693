/*
 * Checks, offline, the rules the phone's storage rests on: the point table, the recent-places
 * list, and that MapStorage and MapController read back what they wrote. Each test sets the shared
 * static fields of MarkerTable and MapCanvas directly, calls the code under test, and compares
 * against expected strings or against a dump taken before saving. The reflection helpers reach
 * private members (addRecent, the controller's map list) and turn object graphs into comparable
 * text.
 */
package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under recent places, points, and exit and restore. The phone's store needs a MIDlet: it waits offline. */
public class StorageRulesTest {

    @BeforeClass
    public static void phone() throws Exception {
        // With the HTTP proxy set to a local address, the MIDlet's requests go nowhere, so the
        // phone starts offline and the setup waits for screen 65 instead of the map.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Phone.start();
        Phone.waitScreen(65, 30);
    }

    /**
     * Empties all twenty slots and resets the count, so each test starts from a known table
     * whatever an earlier test left.
     */
    static void clearPoints() {
        for (int i = 0; i < 20; i++) {
            MarkerTable.set(i, 0, 0, "", 0, 0);
        }
        MarkerTable.count = 0;
    }

    @Test
    public void pointsFillFromTheFrontAndRemovingClosesTheGap() {
        clearPoints();
        MarkerTable.add(10, 20, "дом", 2, 101);
        MarkerTable.add(30, 40, "сад", 3, 102);
        MarkerTable.add(50, 60, "парк", 1, 101);
        // Removing slot 0 shifts the later points forward: сад and парк end up in slots 0 and 1,
        // and the freed slot 2 is blanked to "", 0 and 0.
        MarkerTable.remove(0);
        // Indexes at or past the count, and negative ones, change nothing: the count stays 2.
        MarkerTable.remove(2); // past the last point
        MarkerTable.remove(-1);
        assertEquals(2, MarkerTable.count);
        assertEquals("[сад, парк, ][30, 50, 0][102, 101, 0]", Arrays.toString(Arrays.copyOf(MarkerTable.names, 3))
                + Arrays.toString(Arrays.copyOf(MarkerTable.xs, 3)) + Arrays.toString(Arrays.copyOf(MarkerTable.mapIds, 3)));
        for (int i = 0; i < 20; i++) {
            MarkerTable.add(i, i, "p" + i, 0, 101);
        }
        // Two points are already stored, so p0 to p17 fill slots 2 to 19; p18 and p19 find no
        // slot, which is why slot 19 holds p17.
        assertEquals(20, MarkerTable.count); // twenty slots: later points are not kept
        assertEquals("p17", MarkerTable.names[19]);
    }

    @Test
    public void recentPlacesNewestFirstAtMostNineNoRepeats() throws Exception {
        // addRecent is private and static, so it is fetched by reflection and invoked with a null
        // target.
        Method addRecent = MapCanvas.class.getDeclaredMethod("addRecent", String.class, int.class, int.class, int.class,
                int.class);
        addRecent.setAccessible(true);
        MapCanvas.recentNames = new String[0];
        MapCanvas.recentCoords = new int[0][5];
        for (int i = 1; i <= 10; i++) {
            MapCanvas.mapId = i <= 5 ? 101 : 102;
            // Row layout, as the assertions show: the second argument goes to column 3, the next
            // three to columns 0 to 2, and the current mapId to column 4. Place 10, for example,
            // becomes [10, 1000, 2000, 11, 102].
            addRecent.invoke(null, "place " + i, 11, i, 100 * i, 200 * i);
        }
        // A name already in the list is neither moved nor rewritten: place 4 stays at index 6 with
        // its first row.
        addRecent.invoke(null, "place 4", 5, 0, 0, 0); // already listed: keeps its place and row
        assertEquals("[place 10, place 9, place 8, place 7, place 6, place 5, place 4, place 3, place 2]",
                Arrays.toString(MapCanvas.recentNames));
        assertEquals("[10, 1000, 2000, 11, 102]", Arrays.toString(MapCanvas.recentCoords[0]));
        assertEquals("[4, 400, 800, 11, 101]", Arrays.toString(MapCanvas.recentCoords[6]));
        // Ten places went in and nine are kept, newest first; place 1 is the one dropped.
        assertEquals(9, MapCanvas.recentCoords.length);
    }

    /** What MapStorage keeps; the hints on a line of their own (RestoreTest: entering the map adds one). */
    static String settings() {
        return Arrays.deepToString(new Object[] {MarkerTable.count, MarkerTable.names, MarkerTable.xs, MarkerTable.ys,
            MarkerTable.zooms, MarkerTable.mapIds, MapCanvas.recentNames, MapCanvas.recentCoords, MapCanvas.mapId,
            MapCanvas.zoomLevel, MapCanvas.centerX, MapCanvas.centerY, MapCanvas.showPoints,
            MapCanvas.instance.mapEngine.getMode(), MapCanvas.showTraffic, MapCanvas.updateInterval,
            MapCanvas.idleTimeout, MapCanvas.cityCode, MapCanvas.gpsAddress, MapCanvas.jamReports, MapCanvas.gpsTracking,
            MapCanvas.savedViews}) + "\n" + Arrays.toString(MapCanvas.hintCounts) + MapCanvas.hintsShown;
    }

    @Test
    public void settingsReadBackAsWritten() {
        String written = "";
        // Run 0 writes every stored field and saves it; run 1 changes each field, so load must
        // overwrite all of them for the two dumps to match.
        for (int run = 0; run < 2; run++) { // the first set is saved, the second one load must overwrite
            clearPoints();
            MarkerTable.add(1200, 1100 + run, "Точка", 2, 101);
            MapCanvas.recentNames = new String[] {"Невский проспект", "Тверская улица " + run};
            MapCanvas.recentCoords = new int[][] {{18, 58900, 17400, 11, 102}, {1, 82900 + run, 42000, 11, 101}};
            MapCanvas.mapId = 101 + run;
            MapCanvas.centerX = 1500 + run;
            MapCanvas.showPoints = MapCanvas.jamReports = MapCanvas.gpsTracking = MapCanvas.showTraffic = run == 0;
            MapCanvas.instance.mapEngine.setMapType(1 + run);
            for (int i = 0; i < MapCanvas.hintCounts.length; i++) {
                MapCanvas.hintCounts[i] = (i + run) % 3;
            }
            MapCanvas.hintsShown = 7 + run;
            MapCanvas.cityCode = MapCanvas.gpsAddress = "0B100000000" + run;
            MapCanvas.savedViews = new int[][] {{101, 2, 1180, 1050 + run, 1, 1}};
            if (run == 0) {
                written = settings();
                new MapStorage().save();
            }
        }
        new MapStorage().load();
        assertEquals(written, settings());
    }

    /** The fields of the maps, their levels and overview nodes. */
    static String fields(Object o) throws IllegalAccessException {
        // Vectors are walked element by element; TrackState, SortKeyItem and MapMarker are
        // expanded into their non-static fields, recursively; anything else is printed with
        // String.valueOf.
        String s = "\n";
        if (o instanceof Vector) {
            for (Object e : (Vector) o) {
                s += fields(e);
            }
            return s;
        }
        if (!(o instanceof TrackState || o instanceof SortKeyItem || o instanceof MapMarker)) {
            return String.valueOf(o);
        }
        for (Field f : o.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            s += Modifier.isStatic(f.getModifiers()) ? "" : f.getName() + "="
                    + fields(f.get(o)) + " ";
        }
        return s;
    }

    static String maps(MapController controller) throws Exception {
        // The controller's list of maps is private, so it is read by reflection.
        Field maps = MapController.class.getDeclaredField("maps");
        maps.setAccessible(true);
        return fields(maps.get(controller));
    }

    @Test
    public void mapListRecordsReadBackInTheirOrder() throws Exception {
        MapController before = new MapController();
        // With no stored records, loading falls back to the bundled /map.xml.
        assertTrue(before.loadMapsFromCache()); // no records yet: the bundled /map.xml
        before.saveAndStop(1234567890123L);
        MapController after = new MapController();
        assertTrue(after.loadMapsFromCache());
        assertEquals(1234567890123L, after.readCacheTimestamp());
        assertEquals("[Москва, Санкт-Петербург]", Arrays.toString(after.getMapNames()));
        // The second controller must rebuild the same maps, levels and overview nodes, field by
        // field and in the same order.
        assertEquals(maps(before), maps(after));
    }
}
