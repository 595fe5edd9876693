// Stand-in for the map service at mobile.maps.example: an HTTP server the client reaches as its HTTP proxy,
// and the socket on port 7777. Its answers are computed from the app's map list (src/main/resources/map.xml)
// and the data set stubs/data/cities.txt: search, tiles, minimaps, traffic levels from received reports.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapService {

    static class Street {
        int id, kind;
        String name;
        int[] xs, ys;
        List<House> houses = new ArrayList<House>();
    }

    static class House {
        int id, x, y;
        String number;
    }

    static class City {
        Map<String, String> attributes;
        Map<Integer, int[]> minimaps = new HashMap<Integer, int[]>();
        List<Street> streets = new ArrayList<Street>();
        List<Double> speeds = new ArrayList<Double>();

        long longValue(String k) { return Long.parseLong(attributes.get(k)); }
        double doubleValue(String k) { return Double.parseDouble(attributes.get(k)); }
    }

    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static PrintStream out = System.out;
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private byte[] mapsXml;
    private String stamp;
    private String version = "106", minVersion = "106";
    private boolean banner, linkOnly;
    private String idle = "10";
    public volatile int searchDelay; // ms before a search reply (--search-delay); tests may change it
    private HttpServer http;
    private ExecutorService pool;
    private ServerSocket socket;

    /** Options: --port P (0: a free one), --bind A (address of the 7777 socket), --version N, --min-version N,
     *  --banner, --refuse-socket, --maps FILE, --data FILE, --search-delay MS (a slow search reply),
     *  --banner-link (a banner with a link and no number to call), --idle-timeout S (before the banner). */
    public static MapService start(String... args) throws IOException {
        MapService service = new MapService();
        int port = 0;
        String bind = "127.0.0.1", maps = "src/main/resources/map.xml", data = "stubs/data/cities.txt";
        boolean refuse = false;
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equals("--port")) port = Integer.parseInt(args[++i]);
            else if (option.equals("--bind")) bind = args[++i];
            else if (option.equals("--version")) service.version = args[++i];
            else if (option.equals("--min-version")) service.minVersion = args[++i];
            else if (option.equals("--banner")) service.banner = true;
            else if (option.equals("--banner-link")) service.banner = service.linkOnly = true;
            else if (option.equals("--idle-timeout")) service.idle = args[++i];
            else if (option.equals("--refuse-socket")) refuse = true;
            else if (option.equals("--search-delay")) service.searchDelay = Integer.parseInt(args[++i]);
            else if (option.equals("--maps")) maps = args[++i];
            else if (option.equals("--data")) data = args[++i];
            else throw new IllegalArgumentException("unknown option " + option);
        }
        // the latest version is never below the least one still served
        if (Integer.parseInt(service.minVersion) > Integer.parseInt(service.version)) service.version = service.minVersion;
        service.load(maps, data);
        service.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        service.pool = Executors.newCachedThreadPool();
        service.http.setExecutor(service.pool);
        service.http.createContext("/", exchange -> service.handle(exchange));
        service.http.start();
        if (!refuse) {
            service.socket = new ServerSocket();
            service.socket.setReuseAddress(true);
            service.socket.bind(new InetSocketAddress(InetAddress.getByName(bind), 7777));
            Thread t = new Thread(() -> service.acceptLoop());
            t.setDaemon(true);
            t.start();
        }
        service.print("map service stand-in: http 127.0.0.1:" + service.port() + ", socket "
                + (refuse ? "refused" : bind + ":7777") + ", version " + service.version + "/" + service.minVersion
                + (service.banner ? ", banner on" : ""));
        return service;
    }

    public static void main(String[] args) throws IOException {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        start(args);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
    }

    /** Every request line logged so far. */
    public List<String> log() {
        synchronized (log) { return new ArrayList<String>(log); }
    }

    /** The traffic reports received, as "manual map=.. street=.. ..." or "auto map=.. ..." lines. */
    public List<String> reports() {
        synchronized (reports) { return new ArrayList<String>(reports); }
    }

    private void print(String line) {
        log.add(line);
        out.println(line);
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = socket.accept();
                print("SOCKET " + socket.getLocalSocketAddress() + " from " + client.getRemoteSocketAddress());
                client.close();
            }
        } catch (IOException e) {
        }
    }

    private void load(String maps, String data) throws IOException {
        if (Files.exists(Paths.get(maps))) {
            mapsXml = Files.readAllBytes(Paths.get(maps));
        } else {
            InputStream in = MapService.class.getResourceAsStream("/map.xml");
            if (in == null) throw new IOException("no " + maps + " and no /map.xml on the class path");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            mapsXml = b.toByteArray();
        }
        String xml = new String(mapsXml, StandardCharsets.UTF_8);
        Matcher ts = Pattern.compile("timestamp=\"(\\d+)\"").matcher(xml);
        stamp = ts.find() ? ts.group(1) : "0";
        Matcher m = Pattern.compile("<map ([^>]*)>(.*?)</map>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            City c = new City();
            c.attributes = attrs(m.group(1));
            Matcher mm = Pattern.compile("<minimap ([^>]*)/>").matcher(m.group(2));
            while (mm.find()) {
                Map<String, String> n = attrs(mm.group(1));
                c.minimaps.put(Integer.valueOf(n.get("id")), new int[] {Integer.parseInt(n.get("x")),
                        Integer.parseInt(n.get("y")), Integer.parseInt(n.get("width")), Integer.parseInt(n.get("height"))});
            }
            cities.put(Integer.valueOf(c.attributes.get("id")), c);
        }
        City city = null;
        int houseId = 0;
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("map")) {
                city = cities.get(Integer.valueOf(f[1]));
                houseId = 0;
            } else if (f[0].equals("street")) {
                Street s = new Street();
                s.id = Integer.parseInt(f[1]);
                s.kind = Integer.parseInt(f[2]);
                s.name = line.substring(line.indexOf('|') + 1).trim();
                String[] pts = line.substring(0, line.indexOf('|')).trim().split("\\s+");
                s.xs = new int[pts.length - 3];
                s.ys = new int[pts.length - 3];
                for (int i = 3; i < pts.length; i++) {
                    String[] p = pts[i].split(",");
                    s.xs[i - 3] = Integer.parseInt(p[0]);
                    s.ys[i - 3] = Integer.parseInt(p[1]);
                }
                city.streets.add(s);
            } else if (f[0].equals("house")) {
                House h = new House();
                h.id = ++houseId;
                h.number = f[2];
                String[] p = f[3].split(",");
                h.x = Integer.parseInt(p[0]);
                h.y = Integer.parseInt(p[1]);
                street(city, Integer.parseInt(f[1])).houses.add(h);
            }
        }
    }

    private static Map<String, String> attrs(String s) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) a.put(m.group(1), m.group(2));
        return a;
    }

    private static Street street(City c, int id) {
        for (Street s : c.streets) if (s.id == id) return s;
        return null;
    }

    /** Query parameters, values decoded from percent-encoded windows-1251; "url" takes the rest of the query. */
    private static Map<String, String> params(String q) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (q == null) return p;
        for (int i = 0; i < q.length(); ) {
            int amp = q.indexOf('&', i);
            if (amp < 0 || q.startsWith("url=", i)) amp = q.length();
            String kv = q.substring(i, amp);
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
            i = amp + 1;
        }
        return p;
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 3 <= s.length()) {
                try {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            b.write(ch);
        }
        return new String(b.toByteArray(), CP1251);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        Map<String, String> p = params(uri.getRawQuery());
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String type = "text/xml; charset=utf-8";
        byte[] body;
        Matcher m;
        try {
            if (path.equals("/maps.xml")) {
                body = mapsXml;
            } else if (path.equals("/startup/")) {
                String uuid = p.get("uuid");
                if (uuid == null || uuid.isEmpty()) uuid = UUID.randomUUID().toString().replace("-", "");
                body = xml("<startup version=\"" + version + "\" minVersion=\"" + minVersion + "\" jadUrl=\"http://"
                        + host + "/app/maps.jad\" mapStamp=\"" + stamp + "\" cityCode=\"" + uuid + "\"" + bannerAttrs(host, p) + "/>");
            } else if (path.equals("/banner/") && "click".equals(p.get("action"))) {
                body = xml("<click dataUrl=\"" + p.get("url") + "\"/>");
            } else if (path.equals("/banner/")) {
                body = xml("<banner" + bannerAttrs(host, p) + "/>");
            } else if ((m = Pattern.compile("/banner/image/(\\d+)x(\\d+)\\.png").matcher(path)).matches()) {
                BufferedImage img = new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                body = png(img);
                type = "image/png";
            } else if (path.equals("/search/test.html")) {
                City c = cities.get(Integer.valueOf(p.get("map")));
                try { Thread.sleep(searchDelay); } catch (InterruptedException e) { }
                body = xml("gethouses".equals(p.get("action")) ? houses(c, Integer.parseInt(p.get("street"))) : streets(c, p.get("findstr")));
            } else if ((m = Pattern.compile("/traff\\.(\\d+)\\.xml").matcher(path)).matches()) {
                int score = score(cities.get(Integer.valueOf(m.group(1))));
                body = xml("<traffic color=\"" + color(score) + "\" value=\"" + score + "\"/>");
            } else if (path.equals("/traffic_collect/")) {
                body = report(p) ? xml("<ok/>") : null;
            } else if ((m = Pattern.compile("/tiles/(\\d+)/0(\\d+)/").matcher(path)).matches()) {
                String bg = p.get("background_layer_id");
                body = tile(cities.get(Integer.valueOf(m.group(1))), Integer.parseInt(m.group(2)),
                        bg == null ? 0 : Integer.parseInt(bg), Long.parseLong(p.get("x")), Long.parseLong(p.get("y")),
                        Integer.parseInt(p.get("zoom")));
                type = "image/png";
            } else if (path.equals("/minimap/")) {
                body = minimap(cities.get(Integer.valueOf(p.get("map"))), Integer.parseInt(p.get("minimap_id")),
                        Integer.parseInt(p.get("size_x")), Integer.parseInt(p.get("size_y")));
                type = "image/png";
            } else {
                body = null;
            }
        } catch (RuntimeException e) {
            body = null;
        }
        int status = body == null ? 404 : 200;
        print(exchange.getRequestMethod() + " " + path + (p.isEmpty() ? "" : " " + p) + " -> " + status
                + (body == null ? "" : " " + body.length));
        if (body == null) body = "not found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String bannerAttrs(String host, Map<String, String> p) {
        String w = p.get("screen_w"), h = p.get("screen_h");
        boolean on = banner && w != null && h != null;
        return " dataUrl=\"" + (on ? "http://" + host + "/banner/image/" + w + "x" + h + ".png" : "")
                + "\" infoText=\"" + (on ? "Пробки и карты города всегда с собой" : "")
                + "\" callNumber=\"" + (on && !linkOnly ? "84950000000" : "")
                + "\" linkText=\"" + (on ? "Подробнее" : "")
                + "\" linkUrl=\"" + (on ? "http://" + host + "/promo/" : "")
                + "\" updateInterval=\"1800\" idleTimeout=\"" + idle + "\"";
    }

    private static byte[] xml(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String streetXml(City c, Street s) {
        // the point halfway along the polyline
        double half = 0, len = 0;
        int n = s.xs.length;
        for (int i = 1; i < n; i++) half += Math.hypot(s.xs[i] - s.xs[i - 1], s.ys[i] - s.ys[i - 1]);
        half /= 2;
        double x = s.xs[0], y = s.ys[0];
        for (int i = 1; i < n; i++) {
            double l = Math.hypot(s.xs[i] - s.xs[i - 1], s.ys[i] - s.ys[i - 1]);
            if (len + l >= half) {
                double t = (half - len) / l;
                x = s.xs[i - 1] + t * (s.xs[i] - s.xs[i - 1]);
                y = s.ys[i - 1] + t * (s.ys[i] - s.ys[i - 1]);
                break;
            }
            len += l;
        }
        return "<street id=\"" + s.id + "\" name=\"" + s.name + "\" x=\"" + (c.longValue("offsetX") + Math.round(x))
                + "\" y=\"" + (c.longValue("offsetY") + Math.round(y)) + "\" kind=\"" + s.kind + "\"/>";
    }

    private static String houseXml(City c, House h) {
        return "<house id=\"" + h.id + "\" name=\"" + h.number + "\" x=\"" + (c.longValue("offsetX") + h.x)
                + "\" y=\"" + (c.longValue("offsetY") + h.y) + "\"/>";
    }

    private static String streets(City c, String find) {
        String term = find.toLowerCase().trim(), number = null;
        int comma = term.lastIndexOf(',');
        if (comma >= 0) {
            number = term.substring(comma + 1).trim();
            term = term.substring(0, comma).trim();
        }
        List<Street> found = new ArrayList<Street>();
        for (Street s : c.streets) if (s.name.toLowerCase().contains(term)) found.add(s);
        StringBuilder b = new StringBuilder("<streets>");
        for (Street s : found) b.append(streetXml(c, s));
        if (found.size() == 1 && number != null) {
            for (House h : found.get(0).houses) if (h.number.equalsIgnoreCase(number)) b.append(houseXml(c, h));
        }
        return b.append("</streets>").toString();
    }

    private static String houses(City c, int street) {
        StringBuilder b = new StringBuilder("<houses>");
        Street s = street(c, street);
        if (s != null) for (House h : s.houses) b.append(houseXml(c, h));
        return b.append("</houses>").toString();
    }

    /** Stores a manual or automatic report; the speed counts toward the traffic level of its map. */
    private boolean report(Map<String, String> p) {
        City c = null;
        double speed;
        if ("manual".equals(p.get("type"))) {
            c = cities.get(Integer.valueOf(p.get("map")));
            Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(p.get("speed"));
            speed = m.find() ? Double.parseDouble(m.group()) : 5;
        } else if ("auto".equals(p.get("type"))) {
            double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
            for (City candidate : cities.values()) {
                double[] xy = toPixel(candidate, lat, lon);
                if (xy[0] >= 0 && xy[1] >= 0 && xy[0] < candidate.longValue("width") && xy[1] < candidate.longValue("height")) c = candidate;
            }
            speed = Double.parseDouble(p.get("avg_speed"));
        } else {
            return false;
        }
        reports.add(p.get("type") + " map=" + (c == null ? "none" : c.attributes.get("id")) + " " + p);
        if (c != null) synchronized (c.speeds) { c.speeds.add(speed); }
        return true;
    }

    /** Map pixel of a latitude/longitude, from the map's three reference points (affine). */
    private static double[] toPixel(City c, double lat, double lon) {
        double u0 = c.doubleValue("geoX2") - c.doubleValue("geoX1"), u1 = c.doubleValue("geoY2") - c.doubleValue("geoY1");
        double v0 = c.doubleValue("geoX3") - c.doubleValue("geoX1"), v1 = c.doubleValue("geoY3") - c.doubleValue("geoY1");
        double a = lat - c.doubleValue("geoX1"), b = lon - c.doubleValue("geoY1"), det = u0 * v1 - u1 * v0;
        double s = (a * v1 - b * v0) / det, t = (u0 * b - u1 * a) / det;
        return new double[] {
            c.longValue("pixelX1") + s * (c.longValue("pixelX2") - c.longValue("pixelX1")) + t * (c.longValue("pixelX3") - c.longValue("pixelX1")),
            c.longValue("pixelY1") + s * (c.longValue("pixelY2") - c.longValue("pixelY1")) + t * (c.longValue("pixelY3") - c.longValue("pixelY1"))};
    }

    /** 0..10 from the mean speed (km/h) of the last 10 reports of the map: 60 and more 0, standing 10. */
    private static int score(City c) {
        synchronized (c.speeds) {
            List<Double> s = c.speeds.subList(Math.max(0, c.speeds.size() - 10), c.speeds.size());
            if (s.isEmpty()) return 0;
            double sum = 0;
            for (double v : s) sum += v;
            return (int) Math.max(0, Math.min(10, Math.round(10 - sum / s.size() / 6)));
        }
    }

    private static String color(int score) {
        return score < 4 ? "green" : score < 7 ? "yellow" : "red";
    }

    /** Layer 1 scheme, 2 satellite, 3 hybrid, 4 traffic (over layer bg, or transparent when bg is 0). */
    private byte[] tile(City c, int layer, int bg, long x, long y, int zoom) throws IOException {
        long size = 128L << zoom;
        long lx = (x >> (zoom + 7) << (zoom + 7)) - c.longValue("offsetX"), ly = (y >> (zoom + 7) << (zoom + 7)) - c.longValue("offsetY");
        if (lx + size <= 0 || ly + size <= 0 || lx >= c.longValue("width") || ly >= c.longValue("height") || layer < 1 || layer > 4) return null;
        boolean traffic = layer == 4;
        int base = traffic ? bg : layer;
        BufferedImage img = new BufferedImage(128, 128, base == 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.scale(1.0 / (1 << zoom), 1.0 / (1 << zoom));
        g.translate(-lx, -ly);
        draw(g, c, base, traffic, 1 << zoom, lx, ly, size, size);
        return png(img);
    }

    private byte[] minimap(City c, int id, int w, int h) throws IOException {
        int[] n = c.minimaps.get(id);
        if (n == null) return null;
        double s = Math.min((double) w / n[2], (double) h / n[3]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.translate((w - n[2] * s) / 2, (h - n[3] * s) / 2);
        g.scale(s, s);
        g.translate(-n[0], -n[1]);
        g.clipRect(n[0], n[1], n[2], n[3]);
        draw(g, c, 1, false, 1 / s, n[0], n[1], n[2], n[3]);
        return png(img);
    }

    /** Draws the area (rx, ry, rw, rh) of the map in map pixels; unit is one image pixel in map pixels. */
    private void draw(Graphics2D g, City c, int base, boolean traffic, double unit, long rx, long ry, long rw, long rh) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = (int) c.longValue("width"), h = (int) c.longValue("height");
        if (base == 1) {
            g.setColor(new Color(0xD8D8D8));
            g.fillRect((int) rx, (int) ry, (int) rw, (int) rh);
            g.setColor(new Color(0xF4F1E8));
            g.fillRect(0, 0, w, h);
        } else if (base == 2 || base == 3) {
            g.setColor(new Color(0x202020));
            g.fillRect((int) rx, (int) ry, (int) rw, (int) rh);
            for (long cy = Math.max(0, ry) / 64; cy * 64 < Math.min(h, ry + rh); cy++) {
                for (long cx = Math.max(0, rx) / 64; cx * 64 < Math.min(w, rx + rw); cx++) {
                    int v = (int) ((cx * 73856093L ^ cy * 19349663L) & 0x1F);
                    g.setColor(new Color(34 + v, 44 + v, 30 + v / 2));
                    g.fillRect((int) cx * 64, (int) cy * 64, 64, 64);
                }
            }
        }
        float px = (float) Math.max(1.5, 5 - Math.log(unit) / Math.log(2));
        if (base == 1 && unit <= 2) {
            g.setColor(new Color(0xD9CDB8));
            for (Street s : c.streets) for (House hs : s.houses) g.fillRect(hs.x - 5, hs.y - 5, 10, 10);
        }
        if (base == 1) lines(g, c, new Color(0xA89F8A), (float) ((px + 2) * unit));
        if (base == 1) lines(g, c, Color.WHITE, (float) (px * unit));
        if (base == 3) lines(g, c, new Color(0xF0D060), (float) (px * 0.7 * unit));
        if (traffic) {
            int score = score(c);
            lines(g, c, score < 4 ? new Color(0x30B030) : score < 7 ? new Color(0xE8C000) : new Color(0xE03020), (float) (px * 0.8 * unit));
        }
    }

    private static void lines(Graphics2D g, City c, Color color, float width) {
        g.setColor(color);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Street s : c.streets) {
            if (s.xs.length < 2) continue;
            Path2D.Double path = new Path2D.Double();
            path.moveTo(s.xs[0], s.ys[0]);
            for (int i = 1; i < s.xs.length; i++) path.lineTo(s.xs[i], s.ys[i]);
            g.draw(path);
        }
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
