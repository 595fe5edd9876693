package yandexmaps;

/**
 * Plain data holder. A new record starts with zero indexes, a null label and done false.
 */
final class TileRecord {
    int startIndex;
    int endIndex;
    String label;
    int length;
    boolean done;
}
