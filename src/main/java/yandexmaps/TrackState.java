package yandexmaps;

import java.util.Vector;

final class TrackState
{
    long startTime;
    long endTime;
    long firstSeen;
    long lastSeen;
    String label;
    int pointCount;
    int segmentCount;
    int width;
    int height;
    /**
     * selectedIndex and lastIndex start at -1 rather than 0. Every other numeric field starts at
     * zero, and both vectors start empty, never null.
     */
    int selectedIndex = -1;
    int layers;
    Vector points = new Vector();
    Vector segments = new Vector();
    int offsetX;
    int offsetY;
    int drawn;
    int seen;
    int cursor;
    int seq;
    int zoom;
    long bytesRead;
    long bytesWritten;
    int lastIndex = -1;
    long tickA;
    long tickB;
    long tickC;
    long tickD;
    long timeDelta;
    long accuracy;
    double latitude;
    double longitude;
    double altitude;
    double speed;
    double heading;
    double angle;
    long slope;
    long minSpeed;
    long maxSpeed;
    long speedAlt;
    int level;
}
