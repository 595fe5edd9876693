package yandexmaps;

import javax.microedition.lcdui.Image;

/**
 * Fixed rows-by-columns grid whose indices wrap around its size.
 */
final class ImageGrid {
    int rows;
    int columns;
    Image[][] cells;

    /**
     * The column count comes first, then the row count.
     */
    public ImageGrid(int columns, int rows) {
        this.rows = rows;
        this.columns = columns;
        this.cells = new Image[this.rows][this.columns];
    }

    public final void clear() {
        for(int i = 0; i < this.rows; ++i) {
            for(int j = 0; j < this.columns; ++j) {
                this.cells[i][j] = null;
            }
        }
    }

    /**
     * @param row row index
     * @param column column index
     * @param image image data
     */
    public final void set(int row, int column, Image image) {
        // With 3 rows, row 4 maps to row 1. A negative index gives a negative remainder and
        // throws.
        this.cells[row % this.rows][column % this.columns] = image;
    }

    /**
     * @param row row index
     * @param column column index
     * @return image data
     */
    public final Image get(int row, int column) {
        return this.cells[row % this.rows][column % this.columns];
    }
}
