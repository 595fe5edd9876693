package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Offline on the cached map the client keeps checking; a service whose socket is refused
 * then gets screen 33, and "Настройки" there hands the set-up page to the phone. It starts with no
 * service: screen 65, whose "Продолжить" shows the bundled city's map.
 */
public class OfflineTest {

    @Test
    public void keepsRetryingThenRefusedSocketAndSetupPage() throws Exception {
        // No service: nothing listens on this proxy port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Phone.start();
        Phone.waitScreen(65, 30);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 10);
        assertTrue(MapCanvas.networkError);
        assertEquals("Москва", MapCanvas.instance.mapEngine.getCity().name);
        // The key also closed the hint box that came with the map: the arrows pan the cached map.
        int x = MapCanvas.instance.mapEngine.getCenter().x;
        Phone.press(Phone.RIGHT);
        assertTrue(MapCanvas.instance.mapEngine.getCenter().x > x);
        // The service comes up, its socket refused: the next check (within 20 s) reaches it.
        standin.MapService service = Phone.service("--refuse-socket");
        Phone.waitScreen(33, 30);
        assertTrue(service.log().toString().contains("GET /maps.xml -> 200"));
        assertFalse(service.log().toString().contains("/startup/"));
        assertEquals(0, Phone.platformRequests.size());
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 30 && Phone.platformRequests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://mobile.maps.example/setup/", Phone.platformRequests.elementAt(0));
    }
}
