/*
 * Holds a zoom level and x and y tile coordinates, with one class-wide sequence field.
 */
package yandexmaps;

final class TileIndex
{
    static int sequence;
    int zoomLevel;
    int tileX;
    int tileY;
}
