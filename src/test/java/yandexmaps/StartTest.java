package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 and 18: the MIDlet starts; with no service it offers the offline map. */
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
        Thread.sleep(1000);
        Phone.shot("offline");
        assertEquals("Москва", MapCanvas.instance.mapEngine.getCity().name);
    }
}
