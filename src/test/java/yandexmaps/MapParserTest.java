/*
 * Tests the reply parsers by feeding them XML written in Java strings and checking the fields of
 * what comes back. Search replies fill street and house results. Null, cut-off or non-numeric
 * search replies must throw. Startup, click and traffic replies map to RouteInfo and StringPair
 * objects. The map list yields maps with their levels and overview tiles. Each test builds its own
 * input, so no state passes between them.
 */
package yandexmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class MapParserTest {

    /** The reply bytes, written here with ' for ". */
    private static byte[] reply(String text) throws Exception {
        // Swapping ' for " lets attributes be quoted inside Java literals without escapes. UTF-8
        // keeps the Cyrillic names as multibyte text that the parsers must decode.
        return text.replace('\'', '"').getBytes("UTF-8");
    }

    @Test
    public void searchReplies() throws Exception {
        SearchResult[] exact = MapParser.parseStreets(reply("<streets>\n"
                + "<street id='7' name='тверская' x='10' y='20' kind='5'/>\n"
                + "<house id='70' name='12' x='11' y='21'/>\n</streets>"));
        assertEquals(2, exact.length);
        assertEquals("тверская", exact[0].name);
        assertEquals(5, exact[0].kind);
        // Inside a streets reply, a street element parses with type 0 and a house element with
        // type 1, both kept in the same array in document order.
        assertEquals(0, exact[0].type);
        assertEquals(1, exact[1].type);
        assertEquals(70, exact[1].id);
        assertEquals(21, exact[1].y);

        byte[] houses = reply("<houses><house id='1' name='1' x='3' y='4'/>"
                + "<house id='2' name='2а' x='5' y='6'/></houses>");
        // parseStreets returns an empty array, not null, for a houses reply, though it did return
        // a house entry inside a streets reply.
        assertEquals(0, MapParser.parseStreets(houses).length);
        assertEquals("2а", MapParser.parseHouses(houses)[1].name);
        assertEquals(0, MapParser.parseHouses(reply("<streets></streets>")).length);
    }

    @Test
    public void brokenSearchReplyThrows() throws Exception {
        // The three cases are no reply at all, a reply cut off inside an attribute, and a
        // non-numeric id; fail names the index of any reply that did not throw.
        byte[][] replies = {null, reply("<streets><street id='1' name='a"),
                reply("<streets><street id='x'/></streets>")};
        for (int i = 0; i < replies.length; i++) {
            try {
                MapParser.parseStreets(replies[i]);
                fail("reply " + i);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void startBannerClickAndJam() throws Exception {
        RouteInfo start = MapParser.parseStart(reply("<startup version='107' minVersion='106' jadUrl='http://h/a.jad'"
                + " mapStamp='1234567890123' cityCode='u1' updateInterval='1800' idleTimeout='10'/>"));
        assertEquals("107", start.version);
        assertEquals(1234567890123L, start.mapStamp);
        assertEquals("u1", start.cityCode);
        // Attributes missing from the reply come back as empty strings rather than null, while
        // mapStamp needs a long because its value exceeds the int range.
        assertEquals("", start.dataUrl);
        assertEquals("", start.linkUrl);
        assertEquals(1800, start.updateInterval);
        assertEquals(10, start.idleTimeout);

        assertEquals("http://h/b", MapParser.parseDataUrl(reply("<click dataUrl='http://h/b'/>")).dataUrl);
        // A reply whose root does not match gives null instead of throwing, as does parseJam on no
        // reply.
        assertNull(MapParser.parseBannerConfig(reply("<click dataUrl='http://h/b'/>")));
        assertNull(MapParser.parseStart(reply("<ok/>")));
        assertNull(MapParser.parseJam(null));

        StringPair jam = MapParser.parseJam(reply("<traffic color='yellow' value='4'/>"));
        assertEquals("yellow", jam.color);
        assertEquals("4", jam.value);
    }

    @Test
    public void mapList() throws Exception {
        byte[] data = reply("<maps timestamp='1700000000000'>\n"
                + "<map id='1' name='Город' flags='15' flag2Value='2' initialLevel='-1'\n"
                + " width='8192' height='4096'"
                + " offsetX='100' geoX1='55.75' geoY1='37.6' geoX2='55.7' geoY2='37.6' geoX3='55.7' geoY3='37.7'>\n"
                + "<level shift='2'/><level shift='5'/><level shift='0'/>\n"
                + "<minimap id='3' x='0' y='0' width='10' height='10'/>\n"
                + "<minimap id='2' x='0' y='0' width='8192' height='4096'/>\n</map>\n"
                + "<map id='2' name='B' width='1' height='1' geoX1='1' geoY1='1' geoX2='1' geoY2='1' geoX3='1'"
                + " geoY3='1'><level shift='0'/></map></maps>");
        assertEquals(1700000000000L, MapXmlParser.parseTimestamp(data));
        Vector maps = MapXmlParser.parseMaps(data);
        assertEquals(2, maps.size());
        TrackState map = (TrackState) maps.elementAt(0);
        assertEquals("Город", map.name);
        assertEquals(15, map.flags);
        assertEquals(2, map.flag2Value);
        assertEquals(-1, map.initialLevel);
        assertEquals(100, map.offsetX);
        assertEquals(37.6, map.geoY1, 1e-9);
        // The reply lists shifts 2, 5, 0, but the levels come back as 5, 2, 0. Each level's size
        // is the map's size shifted right, for example 8192 >> 5 = 256 wide.
        int[] shifts = {5, 2, 0};
        assertEquals(shifts.length, map.levels.size());
        for (int i = 0; i < shifts.length; i++) {
            SortKeyItem level = (SortKeyItem) map.levels.elementAt(i);
            assertEquals(shifts[i], level.shift);
            assertEquals(8192 >> shifts[i], level.width);
            assertEquals(4096 >> shifts[i], level.height);
        }
        // The first overview tile is id 2, whose size matches the map, even though id 3 comes
        // first in the reply.
        assertEquals(2, ((MapMarker) map.miniMapTiles.elementAt(0)).id);
        assertEquals(1, ((TrackState) maps.elementAt(1)).levels.size());
        // The second map has no minimap elements, so its tile list is empty rather than null.
        assertEquals(0, ((TrackState) maps.elementAt(1)).miniMapTiles.size());

        // Without a maps root, the list is null and the timestamp is -1.
        assertNull(MapXmlParser.parseMaps(reply("<ok/>")));
        assertEquals(-1L, MapXmlParser.parseTimestamp(reply("<ok/>")));
    }
}
