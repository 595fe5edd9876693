/*
 * Holds a color string and a value string together.
 */
package yandexmaps;

final class StringPair {

    String color;
    String value;

}
