package zenvofen;

/**
 * Integer tile position produced by UtmProjector.project.
 */
public final class TilePoint {

    public long tileX;
    public long tileY;

}
