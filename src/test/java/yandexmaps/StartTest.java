package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: with no service the MIDlet offers the offline map, the bundled city's. */
public class StartTest {

    @Test
    public void startsAndGoesOfflineWithoutService() throws Exception {
        // Nothing listens on this proxy port: every request of the client is refused.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Phone.start();
        Phone.waitScreen(65, 30);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 10);
        assertTrue(MapCanvas.networkError);
        assertEquals("Москва", MapCanvas.instance.mapEngine.getCity().name);
    }
}
