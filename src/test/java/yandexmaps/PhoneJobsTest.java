package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Recent places, points, help and hints by keys in one MIDlet. Name order: job17's paid line ends the MIDlet, job20 only reads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneJobsTest {
    static final int L = Phone.LEFT_SOFT, R = Phone.RIGHT_SOFT, D = Phone.DOWN;
    static standin.MapService service;

    @BeforeClass
    public static void start() throws Exception {
        service = Phone.service();
        Phone.start();
        Phone.waitScreen(32, 10);
        Arrays.fill(MapCanvas.hintCounts, 2); // as if earlier runs had shown each hint twice but the 7th
        MapCanvas.hintCounts[6] = 0;
        Phone.waitScreen(1, 30);
    }

    static void k(int... keys) throws InterruptedException {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    /** Меню, the entry in the given row, then the keys that follow. */
    static void menu(int row, int... more) throws InterruptedException {
        k(L);
        for (int i = 0; i < row; i++) {
            k(D);
        }
        k(L);
        k(more);
    }

    static String text(RichTextField box) {
        return Arrays.toString(box.lines);
    }

    /** Multi-tap keys, then the second that takes the last letter. */
    static void type(String keys) throws InterruptedException {
        Phone.type(keys);
        Thread.sleep(1100);
    }

    static void search(String keys) throws InterruptedException {
        k('1');
        type(keys);
        k(L, L); // Меню > Поиск
        Phone.waitScreen(21, 10);
        k(D, L, L); // the first street > Перейти
        Phone.waitScreen(1, 5);
    }

    @Test
    public void job09RecentPlaces() throws Exception {
        search("66622233"); // "тве" in Moscow
        menu(6, L, D, L); // Настройки > Выбрать город... > Санкт-Петербург
        search("5533222"); // "нев"
        assertEquals("[Невский проспект, Тверская улица]", Arrays.toString(MapCanvas.recentNames));
        assertEquals(102, MapCanvas.recentCoords[0][4]);
        assertEquals(101, MapCanvas.recentCoords[1][4]);
        k('1', D, D, Phone.SELECT); // the older one: back to Moscow
        Phone.waitScreen(1, 5);
        MapController map = MapCanvas.instance.mapEngine;
        assertEquals(101, map.getMapId());
        assertEquals(MapCanvas.recentCoords[1][1] - map.getCity().offsetX, map.getCenter().x,
                1 << map.getZoomShift());
    }

    static int pointPixels(String shot) throws Exception {
        Thread.sleep(500);
        java.awt.image.BufferedImage image = Phone.shot(shot);
        int n = 0;
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            n += (rgb & 0xFFFFFF) == 0xE02020 || (rgb & 0xFFFFFF) == 0x20A020 ? 1 : 0; // point, point under the cross
        }
        return n;
    }

    @Test
    public void job10Points() throws Exception {
        k(D, D, D, D, D, D, '5', L, L, L); // off the found street's mark; Выбор, Меню, Сохранить "Точка"
        Phone.waitScreen(1, 5);
        TileRecord first = MapCanvas.instance.mapEngine.getCenter();
        assertEquals("Точка " + first.x + " " + first.y,
                MarkerTable.names[0] + " " + MarkerTable.xs[0] + " " + MarkerTable.ys[0]);
        int r = Phone.RIGHT;
        k(r, r, r, r, r, r, '5', '#', '*'); // zooms keep the place-choosing labels
        assertEquals("Выбор Назад", TitleBar.leftText + " " + TitleBar.rightText);
        k(L, R, R, R, R, R);
        type("662"); // "са": too short, only "Назад" is offered
        k(L);
        assertFalse(text(MapCanvas.instance.listMenu).contains("Сохранить"));
        k(L, L, R, R, R, R, R); // Назад, Выбор, clear "Точка"
        type("6623"); // "сад"
        k(L, L);
        Phone.waitScreen(1, 5);
        assertEquals(2, MarkerTable.count);
        assertEquals("сад", MarkerTable.names[1]);
        assertTrue(pointPixels("points-shown") >= 2 * 200);
        menu(6, D, L); // Настройки > Скрыть точки
        assertFalse(MapCanvas.showPoints);
        assertEquals(0, pointPixels("points-hidden"));
        menu(6, D, L, '4'); // Показать точки; the list
        assertTrue(text(MapCanvas.instance.mainMenu).contains("сад"));
        k(L, L); // Меню > Перейти to "Точка"
        assertEquals(first.x, MapCanvas.instance.mapEngine.getCenter().x);
        k('4', L, D, L); // Удалить "Точка"
        assertEquals("[сад, ]", Arrays.toString(Arrays.copyOf(MarkerTable.names, 2)));
        k(L, D, L); // Удалить "сад"
        assertEquals(0, MarkerTable.count);
        k(L, Phone.SELECT); // nothing to delete in "- нет точек -": the list stays
        assertEquals(6, MapCanvas.screenState);
        assertTrue(text(MapCanvas.instance.mainMenu).contains("нет точек"));
        k(R);
    }

    @Test
    public void job17HelpAndPaidLine() throws Exception {
        menu(7, L); // Справка > Справка
        Phone.waitScreen(7, 5);
        assertTrue(text(MapCanvas.instance.mainMenu).contains("GPS"));
        k(R);
        menu(7, D, L); // Справка > Статистика
        Phone.waitScreen(30, 5);
        int served = 0; // what the stand-in sent, but to the connection check (it reads the status only)
        for (String line : service.log()) {
            served += line.contains("-> 200 ") && !line.contains("/maps.xml")
                    ? Integer.parseInt(line.replaceAll(".* ", "")) : 0;
        }
        assertTrue(served > 1024);
        assertTrue(text(MapCanvas.instance.mainMenu).contains("Всего: " + (served >> 10) + "Кб"));
        k(R);
        menu(7, D, D, L); // Справка > О программе
        Phone.waitScreen(31, 5);
        assertTrue(text(MapCanvas.instance.mainMenu).contains("Версия 1.06"));
        k(R);
        menu(5); // Автосправка 0830
        Phone.waitScreen(40, 5);
        k(R); // Нет
        Phone.waitScreen(1, 5);
        assertTrue(Phone.platformRequests.isEmpty());
        menu(5, L); // Да
        for (int i = 0; i < 50 && (MapCanvas.instance.running || Phone.platformRequests.isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals("[tel:0830]", Phone.platformRequests.toString());
        assertFalse(MapCanvas.instance.running);
    }

    @Test
    public void job20HintOnEnteringTheMap() {
        int[] counts = new int[16];
        Arrays.fill(counts, 2);
        counts[6] = 1; // the only hint left was drawn, once
        assertEquals(Arrays.toString(counts), Arrays.toString(MapCanvas.hintCounts));
        assertEquals(1, MapCanvas.hintsShown);
    }
}
