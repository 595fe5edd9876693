/*
 * Synchronized fixed-capacity list of Tile objects. add writes at count without growing, so adding
 * past capacity throws ArrayIndexOutOfBoundsException. clear and removeRange null out the removed
 * slots and can also drop each removed tile's image or data.
 */
package yandexmaps;

final class TileList {
    public Tile[] items;
    protected int count;

    public TileList(int capacity) {
        this.items = new Tile[capacity];
    }

    public final synchronized int size() {
        return this.count;
    }

    public final synchronized Tile get(int index) {
        return this.items[index];
    }

    public final synchronized void add(Tile tile) {
        this.items[this.count++] = tile;
    }

    public final synchronized void clear(boolean clearImages, boolean clearData) {
        for(int i = 0; i < this.count; ++i) {
            if(clearImages) {
                this.items[i].image = null;
            }

            if(clearData) {
                this.items[i].data = null;
            }

            this.items[i] = null;
        }

        this.count = 0;
    }

    public final synchronized void removeRange(int start, int length, boolean clearImages, boolean clearData) {
        // A range outside 0..count is silently ignored. For example, count 5, start 1 and length 2
        // nulls slots 1-2, shifts slots 3-4 down to 1-2, then nulls slots 4 and 3, leaving count
        // 3.
        if(start + length <= this.count && start >= 0) {
            int remaining = this.count - start - length;

            int i;
            for(i = start; i < start + length; ++i) {
                if(clearImages) {
                    this.items[i].image = null;
                }

                if(clearData) {
                    this.items[i].data = null;
                }

                this.items[i] = null;
            }

            if(remaining > 0) {
                System.arraycopy(this.items, start + length, this.items, start, remaining);
            }

            for(i = 0; i < length; ++i) {
                this.items[--this.count] = null;
            }

        }
    }
}
