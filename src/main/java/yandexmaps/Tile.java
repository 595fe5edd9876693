package yandexmaps;

import javax.microedition.lcdui.Image;

final class Tile implements Measurable {
    int level;
    int row;
    int column;
    int mode;
    long timestamp;
    long lastUsed;
    Image image;
    byte[] data;
    /**
     * Each tile captures the MapController singleton when it is constructed; measure reads its
     * current level and mode.
     */
    MapController map = MapController.getInstance();

    /**
     * Compares this tile with another by timestamp when it belongs to the selected level and mode
     * @param other another tile to compare with
     * @return 1 if this tile is newer and on the current level and mode, -1 otherwise
     */
    public final int measure(Object other) {
        // Returns 1 only for a tile on the selected level whose mode equals the map mode and whose
        // timestamp is newer; it never returns 0. Tiles off that level or mode always measure -1,
        // so sortByTimestamp does not order them by time.
        if(level == this.map.getSelectedIndex() && mode == this.map.getMode()) {
            return timestamp > ((Tile) other).timestamp ? 1 : -1;
        }
        return -1;
    }

    /**
     * Compares last used times for sorting
     */
    private int compareByLastUsed(Object other) {
        // Never returns 0; equal times give -1.
        return this.lastUsed > ((Tile) other).lastUsed ? 1 : -1;
    }
    
    /**
     * Sorts an array of tiles by their last used time
     */
    public static void sortByLastUsed(Tile[] tiles, int count) {
        // Sorts the first count tiles ascending by lastUsed, least recently used first. A count of
        // 0 or 1 does nothing.
        quickSortByLastUsed(tiles, 0, count - 1);
    }

    /**
     * Quick sort implementation for last used time
     */
    private static void quickSortByLastUsed(Tile[] tiles, int left, int right) {
        if(left >= right) {
            return;
        }

        int q;
        int j, pivot;

        q = left;
        j = right;
        // Midpoint of the range: left 0 and right 5 give 0 - (-5)/2 = 2.
        pivot = q - (q - j) / 2;
        while(q < j) {
            for(; q < pivot && (tiles[q].compareByLastUsed(tiles[pivot]) == -1); ++q) {
                ;
            }

            for(; j > pivot && (tiles[pivot].compareByLastUsed(tiles[j]) == -1); --j) {
                ;
            }

            if(q < j) {
                Tile temp = tiles[q];
                tiles[q] = tiles[j];
                tiles[j] = temp;
                // Keeps pivot pointing at the pivot element after a swap.
                if(q == pivot) {
                    pivot = j;
                } else if(j == pivot) {
                    pivot = q;
                }
            }
        }

        quickSortByLastUsed(tiles, left, pivot);
        quickSortByLastUsed(tiles, pivot + 1, right);
    }
    
    /**
     * Sorts an array of tiles by their timestamp
     */
    public static void sortByTimestamp(Tile[] tiles, int count) {
        // Sorts the first count tiles so newer tiles on the current level and mode move toward the
        // end.
        quickSortByTimestamp(tiles, 0, count - 1);
    }

    /**
     * Quick sort implementation for timestamp
     */
    private static void quickSortByTimestamp(Tile[] tiles, int left, int right) {
        if(left >= right) {
            return;
        }

        int q;
        int j, pivot;

        q = left;
        j = right;
        pivot = q - (q - j) / 2;
        while(q < j) {
            for(; q < pivot && (tiles[q].measure(tiles[pivot]) == -1); ++q) {
                ;
            }

            for(; j > pivot && (tiles[pivot].measure(tiles[j]) == -1); --j) {
                ;
            }

            if(q < j) {
                Tile temp = tiles[q];
                tiles[q] = tiles[j];
                tiles[j] = temp;
                if(q == pivot) {
                    pivot = j;
                } else if(j == pivot) {
                    pivot = q;
                }
            }
        }

        quickSortByTimestamp(tiles, left, pivot);
        quickSortByTimestamp(tiles, pivot + 1, right);
    }
}
