package yandexmaps;

/**
 * Hands a target to the phone (MIDlet.platformRequest): mode 0 the update's jad URL, 1 a call to
 * the banner's number, 2 the banner link, 3 the paid help line, 4 the phone set-up page.
 */
final class Downloader implements Runnable {
    int mode;

    public final void run() {
        String target;
        if (mode == 1) {
            target = "tel:" + MapCanvas.callNumber;
        } else if (mode == 2) {
            target = MapCanvas.dataUrl;
        } else if (mode == 3) {
            target = "tel:0830";
        } else if (mode == 4) {
            target = "http://" + MapRequest.host + "/setup/";
        } else {
            target = MapCanvas.jadUrl;
        }
        try {
            YandexMapsMidlet.getInstance().platformRequest(target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
