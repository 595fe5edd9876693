/*
 * Single-method contract that returns an integer measure for a given item.
 */
package yandexmaps;

interface Measurable {
    int measure(Object item);
}
