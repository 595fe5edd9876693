/*
 * Integer tile coordinates that UtmProjector.project computes from easting and northing.
 */
package zenvofen;

public final class TilePoint {

    public long x;
    public long y;

}
