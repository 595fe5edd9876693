package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The traffic layer with its level notice, and a jam report that moves the level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the layer first, while the level is 0
public class TrafficTest {
    static standin.MapService service;

    @BeforeClass
    public static void startPhone() throws Exception {
        service = Phone.startOnline();
    }

    /** Waits until the screen shows (or no longer shows) the stand-in's green traffic lines. */
    static boolean greenLines(String shot, boolean shown) throws Exception {
        for (int i = 0; i < 50; i++) {
            BufferedImage image = Phone.shot(shot);
            int n = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    n += (image.getRGB(x, y) & 0xFFFFFF) == 0x30B030 ? 1 : 0;
                }
            }
            if (shown ? n >= 100 : n == 0) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static int levels() {
        return service.log().toString().split("/traff.101.xml").length;
    }

    /** Waits for the level notice "Пробки / text" and checks its style (5 green, 6 yellow, 7 red). */
    static void assertNotice(String text, int style) throws InterruptedException {
        RichTextField notice = MapCanvas.instance.noticeMenu;
        for (int i = 0; i < 50 && !(notice.visible && notice.lines.length == 2 && text.equals(notice.lines[1])); i++) {
            Thread.sleep(100);
        }
        assertTrue(notice.visible);
        assertEquals("Пробки", notice.lines[0]);
        assertEquals(text, notice.lines[1]);
        assertEquals(style, notice.style);
    }

    /** Key 2: the layer off (no traffic tiles, no notice); key 2 again: on, with its level asked anew. */
    @Test
    public void layerOffAndOnWithKeyTwo() throws Exception {
        assertNotice("0 баллов", 5); // the layer is on from the start
        assertTrue(greenLines("traffic-on", true));
        Phone.press('2');
        Phone.waitScreen(1, 5);
        assertFalse(MapCanvas.instance.mapEngine.isTrafficVisible());
        assertFalse(MapCanvas.instance.noticeMenu.visible);
        assertTrue(greenLines("traffic-off", false));
        int levels = levels();
        Phone.press('2');
        assertNotice("0 баллов", 5);
        assertEquals(levels + 1, levels());
        assertTrue(MapCanvas.instance.mapEngine.isTrafficVisible());
    }


    @Test
    public void reportedJamReachesServiceAndMovesLevel() throws Exception {
        Phone.press(Phone.LEFT_SOFT); // Меню
        Phone.waitScreen(3, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT); // Навигация
        Phone.waitScreen(26, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT); // Сообщить о пробке
        Phone.waitScreen(61, 5);
        Thread.sleep(300);
        // The form's frame closes below its last field: a black edge under the fields' yellow.
        BufferedImage form = Phone.shot("jam-form");
        int y = form.getHeight() - 1;
        while ((form.getRGB(120, y) & 0xFFFFFF) != 0xFFEFB4) y--;
        while ((form.getRGB(120, ++y) & 0xFFFFFF) == 0xFFFFFF);
        assertEquals(0, form.getRGB(120, y) & 0xFFFFFF);
        Phone.type("66622233"); // street "тве"
        Thread.sleep(1200);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // speed
        Phone.type("##30"); // digits, "30"
        Thread.sleep(1200);
        Phone.press(Phone.LEFT_SOFT); // Меню
        Phone.waitScreen(62, 5);
        Phone.press(Phone.SELECT); // Сообщить
        Phone.waitScreen(1, 5);
        for (int i = 0; i < 50 && service.reports().isEmpty(); i++) {
            Thread.sleep(100);
        }
        String report = service.reports().get(0);
        assertTrue(report, report.startsWith("manual map=101 ") && report.contains("street=тве")
                && report.contains("speed=30"));
        // 30 km/h: 10 - 30 / 6 = 5 points, yellow; key 2 twice asks for the level again
        Phone.press('2');
        Phone.press('2');
        assertNotice("5 баллов", 6);
    }
}
