package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * What the service offers besides maps, an update and a banner. Each test starts
 * the phone against a stand-in with its own options and ends with the MIDlet gone.
 */
public class ServiceOffersTest {
    standin.MapService service;

    void start(String... options) throws Exception {
        service = Phone.service(options);
        Phone.platformRequests.removeAllElements();
        Phone.start();
    }

    /** Exits the MIDlet if the test left it running, and waits until it is gone. */
    @After
    public void stopPhone() throws InterruptedException {
        MapCanvas.instance.shutdown();
        MapCanvas.instance.mainThread.join(5000);
        Thread.sleep(500);
        service.stop();
    }

    /** Waits until the MIDlet hands something to the phone; returns it. */
    static String handedToPhone() throws InterruptedException {
        for (int i = 0; i < 50 && (Phone.platformRequests.isEmpty() || MapCanvas.instance.running); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, Phone.platformRequests.size());
        return (String) Phone.platformRequests.elementAt(0);
    }

    static void assertTitles(String left, String right) {
        assertEquals(left, TitleBar.leftText);
        assertEquals(right, TitleBar.rightText);
    }

    /** An optional update is taken with "Да"; a forced one, declined, leaves only update or exit. */
    @Test
    public void updateOfferHandsJadToPhone() throws Exception {
        String jad = "http://mobile.maps.example/app/maps-18x18.jad"; // the 176-pixel-wide phone's icon size
        start("--version", "107");
        Phone.waitScreen(17, 30);
        assertEquals("1.07", MapCanvas.instance.mainMenu.lines[MapCanvas.instance.mainMenu.lines.length - 1]);
        assertTitles("Да", "Нет");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(jad, handedToPhone());
        assertFalse(MapCanvas.instance.running);
        stopPhone();

        start("--min-version", "107");
        Phone.waitScreen(17, 30);
        Phone.press(Phone.RIGHT_SOFT); // Нет
        Phone.waitScreen(19, 5);
        assertTitles("Обновить", "Выход");
        Phone.press('1'); // no way to the map
        Phone.press(Phone.DOWN);
        assertEquals(19, MapCanvas.screenState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(jad, handedToPhone());
        assertFalse(MapCanvas.instance.running);
    }

    /** Waits for the start reply's banner image to come in. */
    void waitBannerImage() throws InterruptedException {
        for (int i = 0; i < 100 && !service.log().toString().contains("/banner/image/"); i++) {
            Thread.sleep(100);
        }
    }

    /** Idle on the map: the banner; on exit: the banner again, its information, then its link. */
    @Test
    public void bannerOnIdleAndExitLeadsToItsLink() throws Exception {
        start("--banner-link", "--idle-timeout", "2");
        Phone.waitScreen(1, 30);
        waitBannerImage();
        Phone.press(Phone.DOWN); // a look around, then idle
        Phone.waitScreen(49, 10);
        assertTitles("Перейти", "Назад");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);

        Phone.press('0'); // Выход
        Phone.waitScreen(8, 5);
        Phone.press(Phone.LEFT_SOFT); // Да
        Phone.waitScreen(20, 5);
        assertTitles("Перейти", "Выход");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(41, 5);
        assertEquals("Подробнее", MapCanvas.instance.mainMenu.lines[1]);
        Phone.press(Phone.LEFT_SOFT); // Перейти: the click goes to the service, its link to the phone
        assertEquals("http://mobile.maps.example/promo/", handedToPhone());
        assertTrue(service.log().toString().contains("/banner/ {action=click"));
        assertFalse(MapCanvas.instance.running);
    }

    /**
     * The banner keeps the cursor of the screen it covers for the way back; when a reply takes the
     * phone on instead, text boxes opened later still paint (they take no selection).
     */
    @Test
    public void textBoxAfterBannerCoveredHousesReplyPaints() throws Exception {
        start("--banner", "--idle-timeout", "2");
        Phone.waitScreen(1, 30);
        waitBannerImage();
        SearchTest.search("55556555"); // "про"
        Phone.waitScreen(21, 10);
        assertEquals("Проспект Мира", MapCanvas.streetNames[3]);
        service.searchDelay = 4000;
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT); // Дома
        Phone.waitScreen(49, 10); // idle while the houses come
        Phone.waitScreen(23, 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(1, 5);
        Phone.press('5'); // Поставить точку: "Выберите место для точки"
        Phone.waitScreen(14, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);
    }
}
