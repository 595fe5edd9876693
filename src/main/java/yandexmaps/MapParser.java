/*
 * Turns the service's XML replies into record objects without a real XML parser: the bytes are
 * decoded to one line of text, elements are found by searching for "<tag " and cut off at the next
 * '>', and attribute values are the text between the quotes after name=. The street and house
 * search scans every element in order. The startup, banner, click and traffic replies read only
 * the first element of their tag. A reply whose element or attribute lacks its closing '>' or '"'
 * fails with an index exception from substring.
 */
package yandexmaps;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads the service's XML replies: one element per record, values in attributes. An absent
 * attribute reads as "" or 0.
 */
final class MapParser {

    /** The UTF-8 text with line breaks and tabs turned into spaces. */
    static String decode(byte[] data) {
        // Falls back to the platform's default charset only if UTF-8 is unsupported.
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        // Line breaks and tabs become spaces so that attributes split across lines still match the
        // " name=\"" pattern in attr and "<tag " in find.
        return text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /** The element starting at start, up to but not including its '>'. */
    static String elementAt(String text, int start) {
        // With no '>' after start, indexOf gives -1 and substring throws.
        return text.substring(start, text.indexOf('>', start));
    }

    static String attr(String element, String name) {
        // The leading space makes the name match a whole attribute, not the tail of a longer one.
        int start = element.indexOf(" " + name + "=\"");
        if (start < 0) {
            return "";
        }
        // Skips the space, the equals sign and the opening quote: for "id", the value starts 5
        // characters after the match.
        start += name.length() + 3;
        return element.substring(start, element.indexOf('"', start));
    }

    static long number(String element, String name) {
        String value = attr(element, name);
        // A missing attribute reads as 0; any other non-numeric value throws
        // NumberFormatException.
        return value.length() == 0 ? 0 : Long.parseLong(value);
    }

    /** The first element named tag, or null when there is none or no data. */
    private static String find(byte[] data, String tag) {
        if (data == null) {
            return null;
        }
        String text = decode(data);
        // The trailing space means an element written without attributes, such as "<tag>", is not
        // found.
        int start = text.indexOf("<" + tag + " ");
        return start < 0 ? null : elementAt(text, start);
    }

    /**
     * Streets, and houses once a street has been read (the exact "street, number" hit); a reply
     * without streets gives an empty array. A broken reply throws.
     */
    static SearchResult[] parseStreets(byte[] data) {
        return parseResults(data, true);
    }

    static SearchResult[] parseHouses(byte[] data) {
        return parseResults(data, false);
    }

    private static SearchResult[] parseResults(byte[] data, boolean streets) {
        String text = decode(data);
        Vector found = new Vector();
        // Every '<' is visited, so closing tags and declarations are seen too; they match neither
        // prefix and are skipped.
        for (int start = text.indexOf('<'); start >= 0; start = text.indexOf('<', start + 1)) {
            String element = elementAt(text, start);
            boolean house = element.startsWith("<house ");
            // && binds before ||: in street mode a house is kept only once at least one street is
            // in the list, so houses before the first street are dropped; in house mode only
            // houses are kept.
            if (streets && element.startsWith("<street ") || house && (!streets || found.size() > 0)) {
                SearchResult result = new SearchResult();
                result.name = attr(element, "name");
                result.id = (int) number(element, "id");
                result.x = (int) number(element, "x");
                result.y = (int) number(element, "y");
                result.kind = (int) number(element, "kind");
                result.type = house ? 1 : 0;
                found.addElement(result);
            }
        }
        SearchResult[] results = new SearchResult[found.size()];
        found.copyInto(results);
        return results;
    }

    static RouteInfo parseStart(byte[] data) {
        String element = find(data, "startup");
        if (element == null) {
            return null;
        }
        // readBanner sets cityCode to "", so the startup value must be read after it to take
        // effect.
        RouteInfo info = readBanner(element);
        info.version = attr(element, "version");
        info.minVersion = attr(element, "minVersion");
        info.jadUrl = attr(element, "jadUrl");
        info.mapStamp = number(element, "mapStamp");
        info.cityCode = attr(element, "cityCode");
        return info;
    }

    static RouteInfo parseBannerConfig(byte[] data) {
        String element = find(data, "banner");
        return element == null ? null : readBanner(element);
    }

    static RouteInfo parseDataUrl(byte[] data) {
        String element = find(data, "click");
        return element == null ? null : readBanner(element);
    }

    private static RouteInfo readBanner(String element) {
        RouteInfo info = new RouteInfo();
        // Banner and click replies carry no city code; "" keeps the field non-null for them.
        info.cityCode = "";
        info.dataUrl = attr(element, "dataUrl");
        info.infoText = attr(element, "infoText");
        info.callNumber = attr(element, "callNumber");
        info.linkText = attr(element, "linkText");
        info.linkUrl = attr(element, "linkUrl");
        info.updateInterval = (int) number(element, "updateInterval");
        info.idleTimeout = (int) number(element, "idleTimeout");
        return info;
    }

    static StringPair parseJam(byte[] data) {
        String element = find(data, "traffic");
        if (element == null) {
            return null;
        }
        StringPair jam = new StringPair();
        jam.color = attr(element, "color");
        jam.value = attr(element, "value");
        return jam;
    }
}
