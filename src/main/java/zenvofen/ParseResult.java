package zenvofen;

/**
 * One parsed NMEA sentence: type 0 is $GPRMC, type 1 another known sentence. The strings are the
 * raw fields.
 */
public final class ParseResult {

    public int sentenceType = -1;
    public boolean noFix;

    public String latitude;
    public String longitude;
    public String speed;
    public String course;

}
