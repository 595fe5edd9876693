/*
 * Mutable holder that UtmProjector fills with zone, band and projection parameters, then with
 * easting and northing.
 */
package zenvofen;

public final class UtmPoint {

    public char band;

    public double easting;
    public double northing;
    public double centralMeridian;
    public double falseNorthing;
    public double originLatitude;
    public double falseEasting;
    public double scaleFactor;

    public int zone;

}
