/*
 * Holds a shift key and sorts a Vector of any Measurable elements in place with a recursive
 * quicksort. The quicksort follows the pivot element's index through swaps. For SortKeyItem,
 * measure returns 1 when this shift is smaller, so smaller shifts move toward the end.
 */
package yandexmaps;

import java.util.Vector;

final class SortKeyItem implements Measurable {
    int width;
    int height;
    int shift;

    public final int measure(Object other) {
        return this.shift < ((SortKeyItem) other).shift ? 1 : -1;
    }

    public static void sort(Vector v) {
        quickSort(v, 0, v.size() - 1);
    }

    private static void quickSort(Vector v, int left, int right) {
        int i, j, pivot;
        Object temp;

        if (left >= right) {
            return;
        }

        i = left;
        j = right;
        // The pivot is the midpoint, rounded toward left. For example, left 2 and right 7 give 2 -
        // (-5)/2 = 2 + 2 = 4.
        pivot = i - (i - j) / 2;

        while(i < j) {
            while((i < pivot) && (((Measurable)v.elementAt(i)).measure(v.elementAt(pivot)) == -1 ||
                  ((Measurable)v.elementAt(i)).measure(v.elementAt(pivot)) == 0)) {
                i++;
            }

            while(j > pivot && (((Measurable)v.elementAt(pivot)).measure(v.elementAt(j)) == -1 ||
                    ((Measurable)v.elementAt(pivot)).measure(v.elementAt(j)) == 0)) {
                j--;
            }

            if (i < j) {
                temp = v.elementAt(i);
                v.setElementAt(v.elementAt(j), i);
                v.setElementAt(temp, j);

                // When a swap moves the pivot element, pivot follows it to its new index so later
                // comparisons still use that element.
                if(i == pivot) {
                    pivot = j;
                } else if(j == pivot) {
                    pivot = i;
                }
            }
        }

        quickSort(v, left, pivot);
        quickSort(v, pivot + 1, right);
    }
}
