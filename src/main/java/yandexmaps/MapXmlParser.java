/*
 * Builds the map list from XML text: each "<map " element gives one map record with its numeric
 * fields, geo reference points and track area. The text from one "<map " up to the next one, or to
 * the end, is that map's section. The "<level " and "<minimap " elements inside it become the
 * map's levels and overview nodes. Each of these two lists is sorted before the map is added. Any
 * runtime error while reading any map discards the whole list.
 */
package yandexmaps;

import java.util.Vector;

/**
 * Reads the map list (maps.xml and the bundled /map.xml): map elements with their level and
 * minimap children.
 */
final class MapXmlParser {

    /** The list's timestamp, or -1 when it has none. */
    static long parseTimestamp(byte[] data) {
        String text = MapParser.decode(data);
        int start = text.indexOf("<maps ");
        if (start < 0) {
            // A list without a "<maps " element has no timestamp.
            return -1L;
        }
        try {
            // A missing timestamp attribute reads as "", which Long.parseLong rejects, so it also
            // gives -1.
            return Long.parseLong(MapParser.attr(MapParser.elementAt(text, start), "timestamp"));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** The maps in list order, or null when the data holds no map or a broken one. */
    static Vector parseMaps(byte[] data) {
        String text = MapParser.decode(data);
        Vector maps = new Vector();
        try {
            int next;
            // "<maps " does not match "<map " because of the space, so the list element itself is
            // never taken for a map.
            for (int start = text.indexOf("<map "); start >= 0; start = next) {
                next = text.indexOf("<map ", start + 1);
                // The section bounds let later loops keep only the levels and minimaps that belong
                // to this map.
                int end = next < 0 ? text.length() : next;
                String e = MapParser.elementAt(text, start);
                TrackState map = new TrackState();
                map.id = (int) MapParser.number(e, "id");
                map.version = (int) MapParser.number(e, "version");
                map.name = MapParser.attr(e, "name");
                map.flags = (int) MapParser.number(e, "flags");
                map.flag1Value = (int) MapParser.number(e, "flag1Value");
                map.flag2Value = (int) MapParser.number(e, "flag2Value");
                map.flag4Value = (int) MapParser.number(e, "flag4Value");
                map.flag8Value = (int) MapParser.number(e, "flag8Value");
                map.initialLevel = (int) MapParser.number(e, "initialLevel");
                map.initialX = MapParser.number(e, "initialX");
                map.initialY = MapParser.number(e, "initialY");
                map.mapLevelA = (int) MapParser.number(e, "mapLevelA");
                map.mapLevelB = (int) MapParser.number(e, "mapLevelB");
                map.mapLevelC = (int) MapParser.number(e, "mapLevelC");
                map.mapLevelD = (int) MapParser.number(e, "mapLevelD");
                map.mapLevelE = (int) MapParser.number(e, "mapLevelE");
                map.mapLevelF = (int) MapParser.number(e, "mapLevelF");
                map.mapLevelG = (int) MapParser.number(e, "mapLevelG");
                map.width = MapParser.number(e, "width");
                map.height = MapParser.number(e, "height");
                map.offsetX = MapParser.number(e, "offsetX");
                map.offsetY = MapParser.number(e, "offsetY");
                map.pixelX1 = MapParser.number(e, "pixelX1");
                map.pixelY1 = MapParser.number(e, "pixelY1");
                // Unlike the whole numbers, the geo values have no default: an absent one parses
                // "" and throws, which drops the whole list.
                map.geoX1 = Double.parseDouble(MapParser.attr(e, "geoX1"));
                map.geoY1 = Double.parseDouble(MapParser.attr(e, "geoY1"));
                map.pixelX2 = MapParser.number(e, "pixelX2");
                map.pixelY2 = MapParser.number(e, "pixelY2");
                map.geoX2 = Double.parseDouble(MapParser.attr(e, "geoX2"));
                map.geoY2 = Double.parseDouble(MapParser.attr(e, "geoY2"));
                map.pixelX3 = MapParser.number(e, "pixelX3");
                map.pixelY3 = MapParser.number(e, "pixelY3");
                map.geoX3 = Double.parseDouble(MapParser.attr(e, "geoX3"));
                map.geoY3 = Double.parseDouble(MapParser.attr(e, "geoY3"));
                map.trackAreaX = MapParser.number(e, "trackAreaX");
                map.trackAreaY = MapParser.number(e, "trackAreaY");
                map.trackAreaWidth = MapParser.number(e, "trackAreaWidth");
                map.trackAreaHeight = MapParser.number(e, "trackAreaHeight");
                int i = start;
                // The search starts one past the previous hit and stops at the first match in the
                // next map's section or at the end of the text.
                while ((i = text.indexOf("<level ", i + 1)) >= 0 && i < end) {
                    SortKeyItem level = new SortKeyItem();
                    level.shift = (int) MapParser.number(MapParser.elementAt(text, i), "shift");
                    // A level's size is the map size halved shift times: width 2816 at shift 2
                    // gives 704.
                    level.width = (int) (map.width >> level.shift);
                    level.height = (int) (map.height >> level.shift);
                    map.levels.addElement(level);
                }
                SortKeyItem.sort(map.levels);
                i = start;
                while ((i = text.indexOf("<minimap ", i + 1)) >= 0 && i < end) {
                    e = MapParser.elementAt(text, i);
                    MapMarker marker = new MapMarker();
                    marker.id = (int) MapParser.number(e, "id");
                    marker.x = MapParser.number(e, "x");
                    marker.y = MapParser.number(e, "y");
                    marker.width = MapParser.number(e, "width");
                    marker.height = MapParser.number(e, "height");
                    map.miniMapTiles.addElement(marker);
                }
                SortKeyItem.sort(map.miniMapTiles);
                maps.addElement(map);
            }
        } catch (RuntimeException ex) {
            // A bad number, a geo value or an unclosed element in any map loses every map, not
            // just that one.
            return null;
        }
        // An empty result is reported as null, just as a broken one is.
        return maps.size() == 0 ? null : maps;
    }
}
