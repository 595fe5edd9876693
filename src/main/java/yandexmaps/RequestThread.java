package yandexmaps;

/**
 * The thread that runs one MapRequest; MapRequest.cancelCurrent reaches the request through it.
 */
final class RequestThread extends Thread {
    final MapRequest request;

    RequestThread(MapRequest request) {
        super(request);
        this.request = request;
    }
}
