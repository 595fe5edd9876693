package yandexmaps;

/**
 * Plain data holder. A new record starts with zero coordinates, a null name and highlighted false.
 */
final class TileRecord {
    int x;
    int y;
    String name;
    int mapId;
    boolean highlighted;
}
