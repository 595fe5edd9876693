/*
 * Validates an NMEA frame's checksum, then classifies it and, for $GPRMC, copies the raw fix
 * fields into the caller's ParseResult. Failures are reported as ValidationFailure for the
 * checksum and ParseFailure for unknown or short sentences.
 */
package zenvofen;

import java.util.NoSuchElementException;

/**
 * Checks the "*hh" checksum of a frame, then reads $GPRMC into type 0 and the other known
 * sentences into type 1.
 */
final class SentenceParser {

    /**
     * Commas on both ends let a lookup of ","+id+"," match whole sentence ids only.
     */
    private static final String KNOWN = ",$GPGGA,$GPGSA,$GPGSV,$GPGLL,$GPVTG,$GPZDA,";

    public static void parse(String frame, ParseResult out) throws ValidationFailure, ParseFailure {
        int star = frame.indexOf('*');
        // Two hex digits must follow the '*'.
        if (star < 0 || star + 3 > frame.length()) throw new ValidationFailure("no checksum");
        int sum = 0;
        // XOR of every character after the first one, which is the '$', up to the '*': for "$A*41"
        // the sum is 0x41, which matches.
        for (int i = 1; i < star; i++) sum ^= frame.charAt(i);
        try {
            if (Integer.parseInt(frame.substring(star + 1, star + 3), 16) != sum)
                throw new ValidationFailure("bad checksum");
        } catch (NumberFormatException e) {
            throw new ValidationFailure("bad checksum");
        }
        CommaTokenizer tokens = new CommaTokenizer(frame);
        try {
            String id = tokens.nextToken();
            if (id.equals("$GPRMC")) {
                tokens.nextToken();
                // The status field is "A" when the fix is valid.
                out.noFix = !tokens.nextToken().equals("A");
                out.latitude = tokens.nextToken();
                // The hemisphere letters are read past and not stored; the same holds for the time
                // field above.
                tokens.nextToken();
                out.longitude = tokens.nextToken();
                tokens.nextToken();
                out.speed = tokens.nextToken();
                out.course = tokens.nextToken();
                out.sentenceType = 0;
            } else if (KNOWN.indexOf("," + id + ",") >= 0) {
                // Other known sentences set only the type; the fix fields of out keep what they
                // held before.
                out.sentenceType = 1;
            } else throw new ParseFailure(id);
        } catch (NoSuchElementException e) {
            throw new ParseFailure("short sentence");
        }
    }

}
