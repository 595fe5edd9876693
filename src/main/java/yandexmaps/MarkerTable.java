package yandexmaps;

/**
 * The saved points: 20 slots filled from the front, count of them in use. Free slots keep the
 * name "" (never null, MapStorage writes names with writeUTF).
 */
final class MarkerTable {
    static int count;
    static int[] xs = new int[20];
    static int[] ys = new int[20];
    static String[] names = new String[20];
    static int[] zooms = new int[20];
    static int[] mapIds = new int[20];

    static {
        for (int i = 0; i < names.length; i++) {
            names[i] = "";
        }
    }

    static void set(int i, int x, int y, String name, int zoom, int mapId) {
        xs[i] = x;
        ys[i] = y;
        names[i] = name;
        zooms[i] = zoom;
        mapIds[i] = mapId;
        if (!name.equals("") && i >= count) {
            count = i + 1;
        }
    }

    static void add(int x, int y, String name, int zoom, int mapId) {
        if (count < 20) {
            set(count, x, y, name, zoom, mapId);
        }
    }

    /** Removes point i and moves the later ones up, so list positions stay the point indexes. */
    static void remove(int i) {
        if (i < 0 || i >= count) {
            return;
        }
        for (int k = i; k < count - 1; k++) {
            set(k, xs[k + 1], ys[k + 1], names[k + 1], zooms[k + 1], mapIds[k + 1]);
        }
        count--;
        set(count, 0, 0, "", 0, 0);
    }
}
