package yandexmaps;

import java.util.Vector;

/**
 * One overview (minimap) node: an area of the map in map pixels at shift 0, its image once
 * loaded, and its links to the nodes it lies in (successors) and to the nodes that lie in it
 * (predecessors).
 */
final class MapMarker implements Measurable {
    int id;
    byte[] imageData;
    long x;
    long y;
    long width;
    long height;
    Vector predecessors;
    Vector successors;

    /** 1 if this node lies inside the other, -1 if the other lies inside this one, else 0. */
    final int relation(MapMarker other) {
        if (inside(this, other)) {
            return 1;
        }
        return inside(other, this) ? -1 : 0;
    }

    private static boolean inside(MapMarker a, MapMarker b) {
        return a.x >= b.x && a.y >= b.y && a.x + a.width <= b.x + b.width
                && a.y + a.height <= b.y + b.height;
    }

    /** Whether the point lies in this node and the node is larger than the given span. */
    final boolean covers(long px, long py, long spanWidth, long spanHeight) {
        return px >= x && py >= y && px < x + width && py < y + height
                && width > spanWidth && height > spanHeight;
    }

    /** Larger nodes sort first, so the root covering the whole map is element 0. */
    public final int measure(Object other) {
        MapMarker node = (MapMarker) other;
        return width * height < node.width * node.height ? 1 : -1;
    }
}
