package yandexmaps;

/**
 * Fields of the startup, banner and click replies. Intervals are in seconds.
 */
final class RouteInfo {
    String version;
    String minVersion;
    String jadUrl;
    long mapStamp;
    String cityCode;
    String dataUrl;
    String infoText;
    String callNumber;
    String linkText;
    String linkUrl;
    int updateInterval;
    int idleTimeout;
}
