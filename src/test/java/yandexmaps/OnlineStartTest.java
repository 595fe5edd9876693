package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start against the service; the map list comes in and the map shows with its tiles. */
public class OnlineStartTest {

    @Test
    public void startsWithMapAndTiles() throws Exception {
        standin.MapService service = Phone.startOnline();
        for (int i = 0; i < 100 && !service.log().toString().contains("/tiles/"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(3000);
        assertFalse(MapCanvas.networkError);
        assertEquals(101, MapCanvas.instance.mapEngine.getMapId());
        assertTrue(service.log().toString().contains("/tiles/101/01/"));
    }
}
