package yandexmaps;

import java.util.Vector;

final class TrackState
{
    long initialX;
    long initialY;
    long width;
    long height;
    String name;
    int id;
    int version;
    int flags;
    int flag1Value;
    int flag2Value;
    /**
     * initialLevel starts at -1 (none) rather than 0. Every other numeric field starts at
     * zero, and both vectors start empty, never null.
     */
    int initialLevel = -1;
    int flag4Value;
    Vector levels = new Vector();
    Vector miniMapTiles = new Vector();
    long offsetX;
    long offsetY;
    int flag8Value;
    int mapLevelA;
    int mapLevelB;
    int mapLevelC;
    int mapLevelD;
    long pixelX1;
    long pixelY1;
    int mapLevelE;
    long pixelX2;
    long pixelY2;
    long pixelX3;
    long pixelY3;
    long trackAreaX;
    long trackAreaY;
    double geoX1;
    double geoY1;
    double geoX2;
    double geoY2;
    double geoX3;
    double geoY3;
    long trackAreaWidth;
    long trackAreaHeight;
    int mapLevelF;
    int mapLevelG;
}
