/*
 * Feeds single NMEA frames to SentenceParser.parse and checks what it puts into a ParseResult. An
 * RMC frame with status A gives sentence type 0 with its position, speed and course as text, and
 * status V sets noFix. A GGA frame gives type 1. An unknown sentence throws ParseFailure, and a
 * wrong or absent checksum throws ValidationFailure.
 */
package zenvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SentenceParserTest {

    /**
     * A valid RMC frame with status A, including its checksum and CRLF; the failure tests derive
     * their broken frames from it.
     */
    private static final String FIX = "$GPRMC,092751.000,A,5545.1234,N,03737.5678,E,12.5,84.3,120524,,,A*66\r\n";

    private static ParseResult parse(String frame) throws Exception {
        ParseResult result = new ParseResult();
        SentenceParser.parse(frame, result);
        return result;
    }

    @Test
    public void readsFix() throws Exception {
        ParseResult r = parse(FIX);
        assertEquals(0, r.sentenceType);
        assertFalse(r.noFix);
        assertEquals("5545.1234", r.latitude);
        assertEquals("03737.5678", r.longitude);
        assertEquals("12.5", r.speed);
        assertEquals("84.3", r.course);
    }

    @Test
    public void readsNoFix() throws Exception {
        ParseResult r = parse("$GPRMC,092751.000,V,,,,,,,120524,,,N*45\r\n");
        assertEquals(0, r.sentenceType);
        assertTrue(r.noFix);
    }

    @Test
    public void otherKnownSentenceIsType1() throws Exception {
        assertEquals(1, parse("$GPGGA,092751.000,5545.1234,N,03737.5678,E,1,08,1.0,150.0,M,14.0,M,,*55\r\n").sentenceType);
    }

    @Test(expected = ParseFailure.class)
    public void unknownSentenceFails() throws Exception {
        parse("$GPXYZ,1,2*4F\r\n");
    }

    @Test(expected = ValidationFailure.class)
    public void wrongChecksumFails() throws Exception {
        // The same frame with one checksum digit changed, so it no longer matches the body.
        parse(FIX.replace("*66", "*67"));
    }

    @Test(expected = ValidationFailure.class)
    public void missingChecksumFails() throws Exception {
        // The frame is cut at the asterisk and only CRLF is put back, so it carries no checksum at
        // all.
        parse(FIX.substring(0, FIX.indexOf('*')) + "\r\n");
    }
}
