package yandexmaps;

/**
 * One street or house of a search reply; type is 1 for a house, 0 for a street.
 */
final class SearchResult {
    String name;
    int id;
    int x;
    int y;
    int kind;
    int type;
}
