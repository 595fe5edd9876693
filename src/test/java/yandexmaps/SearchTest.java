package yandexmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Address search and a street's houses, typed on the keypad (multi-tap, Cyrillic
 * first), and the rules they rest on: the list filter, aborting a search from the list. Every test
 * starts and ends on the map.
 */
public class SearchTest {
    static final int OX = 81920, OY = 40960; // map 101 in the service's global pixels
    static standin.MapService service;

    @BeforeClass
    public static void startPhone() throws Exception {
        service = Phone.startOnline();
    }

    /** Back to the map the way a user gets there: the right soft key (Стереть, Назад, Отменить). */
    @After
    public void backToMap() throws InterruptedException {
        for (int i = 0; i < 20 && MapCanvas.screenState != 1; i++) {
            if (MapCanvas.instance.mainMenu.inputMode && (MapCanvas.screenState == 21 || MapCanvas.screenState == 23)) {
                Phone.press(Phone.DOWN); // off the input line, where the key erases
            }
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    /** Types multi-tap keys and waits for the last letter to be taken. */
    static void enter(String keys) throws InterruptedException {
        Phone.type(keys);
        Thread.sleep(1200);
    }

    static void assertCentre(int x, int y) throws InterruptedException {
        TileRecord c = MapCanvas.instance.mapEngine.getCenter();
        for (int i = 0; i < 30 && (Math.abs(c.x - x) > 8 || Math.abs(c.y - y) > 8); i++) {
            Thread.sleep(100);
            c = MapCanvas.instance.mapEngine.getCenter();
        }
        assertTrue(c.x + "," + c.y, Math.abs(c.x - x) <= 8 && Math.abs(c.y - y) <= 8);
    }

    /** Key 1, a search term, centre key: the street list. */
    static void search(String keys) throws InterruptedException {
        Phone.press('1');
        Phone.waitScreen(13, 5);
        enter(keys);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void addressSearchShowsChosenStreetAndJumpsToHouse() throws Exception {
        search("44443355"); // "лен"
        Phone.waitScreen(21, 10);
        assertArrayEquals(new String[] {"Ленинский проспект", "Ленинградский проспект"}, MapCanvas.streetNames);
        int x = MapCanvas.streetCoords[1][1] - OX, y = MapCanvas.streetCoords[1][2] - OY;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        assertEquals("Ленинградский проспект", MapCanvas.instance.hintMenu.lines[0]);
        assertCentre(x, y);

        search("666222331199999"); // "тве,9": one street and its house 9
        Phone.waitScreen(1, 10);
        assertEquals("Тверская улица, 9", MapCanvas.recentNames[0]);
        assertCentre(1274, 1160);
        Thread.sleep(1500); // no search or "Идет обработка..." box is left over the map
        assertFalse(MapCanvas.instance.statusMenu.visible);
    }

    /** The street list of the keys' text, then Меню > Дома: the house list of its first street. */
    static void openHouses(String keys) throws InterruptedException {
        search(keys);
        Phone.waitScreen(21, 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(22, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(23, 10);
    }

    @Test
    public void housesOfStreetShowChosenHouse() throws Exception {
        openHouses("66622233"); // "тве"
        assertShown("1", "6", "9", "16", "19", "24", "27", "34");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        assertEquals("Тверская улица, 9", MapCanvas.instance.hintMenu.lines[0]);
        assertCentre(1274, 1160);
    }

    /** Back from the house list the street's name, ё and all, is searched again and finds the street. */
    @Test
    public void streetNameWithYoSearchedAgainFindsIt() throws Exception {
        openHouses("444555222"); // "ков"
        Phone.press(Phone.RIGHT_SOFT); // Назад: the name in the input
        Phone.waitScreen(21, 5);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(21, 10);
        assertTrue(service.log().toString().contains("findstr=щёлковское шоссе"));
        assertArrayEquals(new String[] {"Щёлковское шоссе"}, MapCanvas.streetNames);
    }

    /** The house lines shown (from the third on) and the entries behind them. */
    static void assertShown(String... houses) {
        for (int i = 0; i < houses.length; i++) {
            assertEquals(houses[i], MapCanvas.instance.mainMenu.lines[i + 2]);
            assertEquals(houses[i], MapCanvas.houseNames[i]);
        }
    }

    /**
     * Typing in the list puts the entries that start with the text first, the rest after them in
     * their order; the shown lines and the entries behind them stay in step, so the one chosen opens.
     */
    @Test
    public void listFilterKeepsLinesAndEntriesInStep() throws Exception {
        openHouses("66622233"); // "тве"
        enter("##2"); // digits, "2"
        assertShown("24", "27", "1", "6", "9", "16", "19", "34");
        Phone.press(Phone.RIGHT_SOFT); // Стереть
        enter("1");
        assertShown("1", "16", "19", "24", "27", "6", "9", "34");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        assertEquals("Тверская улица, 1", MapCanvas.instance.hintMenu.lines[0]);
        assertCentre(1362, 1278);
    }

    /** A reply that comes while an abort waits ends that request; the next search still runs. */
    @Test
    public void replyDuringAbortLeavesNextSearchRunning() throws Exception {
        service.searchDelay = 1000;
        MapRequest.delayMs = 3000;
        search("44443355"); // "лен"
        Phone.waitScreen(37, 5);
        Phone.press(Phone.RIGHT_SOFT); // Прервать; the reply comes during the abort's wait
        Phone.waitScreen(13, 10);
        service.searchDelay = 0;
        MapRequest.delayMs = 350;
        Phone.press(Phone.SELECT);
        Phone.waitScreen(21, 10);
        assertEquals("Ленинский проспект", MapCanvas.streetNames[0]);
    }

    /** A second search typed in the street list and aborted ("Прервать") goes back to that list. */
    @Test
    public void abortedSearchFromListKeepsList() throws Exception {
        search("44443355"); // "лен"
        Phone.waitScreen(21, 10);
        service.searchDelay = 5000;
        enter("4"); // "лени"
        Phone.press(Phone.SELECT);
        Phone.waitScreen(38, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(21, 5);
        service.searchDelay = 0;
        assertEquals("Ленинский проспект", MapCanvas.instance.mainMenu.lines[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        assertEquals("Ленинский проспект", MapCanvas.instance.hintMenu.lines[0]);
    }
}
