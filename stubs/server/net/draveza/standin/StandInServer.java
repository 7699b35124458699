// Stand-in for the app's backend (and the other servers it calls): the HTTP/HTTPS server, routing by Host header.
// Hosts served (HOSTS): the API and its web pages (standin.apiHost, default draveza.net.test; also the dev API host),
// images (cdn.example and the default-avatar hosts), the help desk, Google's geocoder, the Motility and Alviro ad server
// and the forgot-password site. Every name in HOSTS belongs in the hosts file and in the certificate's SAN list.
package net.draveza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String API_HOST = System.getProperty("standin.apiHost", "draveza.net.test");
    public static final String API_PATH = System.getProperty("standin.apiPath", "/en/api");
    public static final String[] HOSTS = {API_HOST, "dev.api-server.example", "cdn.example", "helpdesk.example",
        "maps.google.com", "maps.googleapis.com", "adserver.example", "www.outfit-portal.example",
        "media1.outfitshare.example", "media1.streetstyle.example", "media.example", "media1.outfit-portal.example",
        "media1.outfitgallery.example", "media1.example"};

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static Store store;
    private static Api api;
    private static Web web;
    private static final Map<String, byte[]> placeholders = new HashMap<>();
    private static final List<String> methods = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StandInServer() {
    }

    /** Starts both servers with a freshly seeded store. Ports and key store come from the standin.* properties. */
    public static synchronized void start() throws Exception {
        String lang = API_PATH.split("/").length > 1 ? API_PATH.split("/")[1] : "";
        methods.clear();
        store = new Store("https://" + API_HOST + "/" + lang, Long.getLong("standin.tokenSeconds", 30L * 86400));
        api = new Api(store);
        web = new Web(store, "https://" + API_HOST + "/" + lang);
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(bind, Integer.getInteger("standin.httpPort", 80)), 50);
        http.createContext("/", StandInServer::exchange);
        http.setExecutor(executor);
        http.start();
        String keyStore = System.getProperty("standin.keystore");
        if (keyStore != null) {
            char[] password = System.getProperty("standin.keystore.password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(bind, Integer.getInteger("standin.httpsPort", 443)), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StandInServer::exchange);
            https.setExecutor(executor);
            https.start();
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        http = null;
        https = null;
    }

    /** The API methods asked for since the last start, in order (for tests). */
    public static List<String> methods() {
        return List.copyOf(methods);
    }

    /** The push token the user's device subscribed with on this server, or null (for tests). */
    public static synchronized String pushToken(int userId) {
        return store.user(userId) == null ? null : store.user(userId).gcmToken;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        start();
        System.out.println("hosts: " + String.join(" ", HOSTS));
        System.out.println("http on " + http.getAddress() + (https != null ? ", https on " + https.getAddress() : ", no https (standin.keystore unset)"));
        System.out.println("ready");
        Thread.currentThread().join();
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("stand-in server: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> p = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        System.out.println("stand-in: " + ex.getRequestMethod() + " " + host + path + " " + (p.containsKey("method") ? p.get("method") : ""));
        if (host.equals("helpdesk.example")) {
            helpDesk(ex, path, p);
        } else if (host.startsWith("maps.")) {
            // Every path on a maps host gets a geocoding answer here. Google's maps hosts serve
            // different APIs depending on the path.
            send(ex, 200, "application/json; charset=UTF-8", Geo.answer(store, p).getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("adserver.example")) {
            ads(ex, path, p);
        } else if (host.equals("cdn.example") || host.startsWith("media")) {
            image(ex, host, path);
        } else if (path.equals(API_PATH) || p.containsKey("method")) {
            methods.add(p.getOrDefault("method", ""));
            String json = api.handle(p, files.get("image"), post);
            send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        } else {
            String rest = path.replaceFirst("^/+", "");
            if (rest.matches("[a-z]{2}(/.*)?")) {
                rest = rest.length() > 3 ? rest.substring(3) : "";
            }
            String html = web.serve(rest, p, post);
            send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8",
                    (html == null ? "<html><body>Not found</body></html>" : html).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes "k=v&k=v" (keys and values, so both filter[x] and filter%5Bx%5D arrive as filter[x]). */
    static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a file name go to files, the others to p as UTF-8 text. */
    static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int headerEnd = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, headerEnd);
            if (start < 2 || headerEnd < 0 || next < 0) {
                return;
            }
            String headers = s.substring(start, headerEnd);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (headers.contains("filename=")) {
                files.put(name, content);
            } else {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static void helpDesk(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (!path.equals("/requests/mobile_api/create.json")) {
            send(ex, 404, "application/json", "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String email = p.getOrDefault("email", ""), description = p.getOrDefault("description", "");
        if (!email.contains("@") || description.isEmpty() || p.getOrDefault("subject", "").isEmpty()) {
            send(ex, 422, "application/json", Json.write(Json.obj("error", "email, subject and description are required"))
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> request;
        synchronized (store) {
            request = Json.obj("id", store.helpRequests.size() + 1, "subject", p.get("subject"), "description", description,
                    "requester", Json.obj("email", email), "tags", List.of(p.getOrDefault("set_tags", "").split("[ ,]+")),
                    "status", "new", "mobileApi", ex.getRequestHeaders().getFirst("X-Zendesk-Mobile-API"));
            store.helpRequests.add(request);
        }
        send(ex, 201, "application/json", Json.write(Json.obj("request", request)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Motility ad server. /ads/get takes the SDK's form (publisherId, adTypes comma-joined) and answers the publisher's
     * ad of an asked type that was served least (so repeated requests rotate), or 204 when none fits. Images go out as
     * application/octet-stream; /mot/turl/ID counts a click and redirects to the ad's target; /mot/show/ID redirects to
     * the slider page /mot/appslider/ID, whose link goes through /mot/turl/ID.
     */
    private static void ads(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        synchronized (store) {
            if (path.equals("/ads/get")) {
                List<String> types = Arrays.asList(p.getOrDefault("adTypes", "").split(","));
                Map<String, Object> ad = null;
                for (Object o : store.ads) {
                    Map<String, Object> m = Store.map(o);
                    if (Store.str(m, "publisherId").equals(p.get("publisherId")) && types.contains(Store.str(m, "type"))
                            && (ad == null || Store.num(m, "served") < Store.num(ad, "served"))) {
                        ad = m;
                    }
                }
                if (ad == null) {
                    send(ex, 204, "application/json", new byte[0]);
                    return;
                }
                ad.put("served", Store.num(ad, "served") + 1);
                String id = Store.str(ad, "id"), base = "http://adserver.example/";
                String click = base + ("appslider".equals(ad.get("type")) ? "mot/show/" : "mot/turl/") + id;
                send(ex, 200, "application/json", Json.write(Json.obj("id", id, "type", ad.get("type"), "adText", ad.get("adText"),
                        "image", base + "ads/image/" + id, "clickUrl", click, "iconLabel", ad.get("iconLabel"),
                        "videoLink", "null")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/alviro/ad")) {
                alviro(ex, p);
                return;
            }
            String[] seg = path.split("/");
            for (Object o : store.ads) {
                Map<String, Object> m = Store.map(o);
                if (seg.length == 4 && seg[3].equals(Store.str(m, "id"))) {
                    String page = seg[1] + "/" + seg[2];
                    if (page.equals("ads/image")) {
                        send(ex, 200, "application/octet-stream", png(Store.str(m, "color"), (int) Store.num(m, "width"), (int) Store.num(m, "height")));
                    } else if (page.equals("mot/turl") || page.equals("mot/show")) {
                        if (page.equals("mot/turl")) {
                            store.adClicks.add(Json.obj("id", seg[3], "time", Store.now()));
                        }
                        ex.getResponseHeaders().set("Location", page.equals("mot/turl") ? "http://adserver.example/landing/" + seg[3]
                                : "http://adserver.example/mot/appslider/" + seg[3]);
                        send(ex, 302, "text/plain", new byte[0]);
                    } else {
                        String link = page.equals("mot/appslider") ? "<a href=\"http://adserver.example/mot/turl/" + seg[3] + "\">"
                                + Web.esc(Store.str(m, "iconLabel")) + "</a>" : "";
                        send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + Web.esc(Store.str(m, "adText"))
                                + "</h1>" + link + "</body></html>").getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "no such ad".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Alviro ad server: /alviro/ad?token=..&width=..&height=.. answers a creative page of that size for the ad whose
     * publisherId is the token, linking to the ad's landing page (served above). An unknown token gets no answer: the
     * connection closes, which a WebView reports as a load error (an error page would still finish loading).
     */
    private static void alviro(HttpExchange ex, Map<String, String> p) throws IOException {
        for (Object o : store.ads) {
            Map<String, Object> m = Store.map(o);
            if ("creative".equals(m.get("type")) && Store.str(m, "publisherId").equals(p.get("token"))) {
                int width = Integer.parseInt(p.getOrDefault("width", "")), height = Integer.parseInt(p.getOrDefault("height", ""));
                send(ex, 200, "text/html; charset=UTF-8", ("<html><body style=\"margin:0;width:" + width + "px;height:" + height
                        + "px\"><h1>" + Web.esc(Store.str(m, "adText")) + "</h1><a href=\"http://adserver.example/ads/landing/"
                        + Store.str(m, "id") + "\">" + Web.esc(Store.str(m, "iconLabel")) + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        ex.close();
    }

    /** Uploaded images as sent; everything else as a solid-colour PNG of the size the name asks for. */
    private static void image(HttpExchange ex, String host, String path) throws IOException {
        String[] seg = path.split("/");
        String kind = seg.length > 1 ? seg[1] : "", name = seg.length > 2 ? seg[2] : "";
        String size = name.replaceAll("_.*", "");
        String[] ids = name.replaceFirst("^[a-z]+_", "").split("_");
        boolean numeric = seg.length == 3 && ids[0].matches("\\d+");
        String color = String.format("#%06x", path.hashCode() & 0xffffff);
        int w = 200, h = 200;
        byte[] uploaded = null;
        synchronized (store) {
            if (host.equals("cdn.example") && kind.equals("outfits") && numeric) {
                Store.Outfit o = store.outfit(Integer.parseInt(ids[0]));
                if (o == null) {
                    send(ex, 404, "text/plain", "no such outfit".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                uploaded = o.image;
                color = o.color;
                w = size.equals("thumbnail") ? 150 : size.equals("comment") ? 60 : o.width;
                h = size.equals("thumbnail") ? 150 : size.equals("comment") ? 60 : o.height;
            } else if (host.equals("cdn.example") && kind.equals("profiles") && numeric) {
                Store.User u = store.user(Integer.parseInt(ids[0]));
                if (u == null) {
                    send(ex, 404, "text/plain", "no such user".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                uploaded = u.image;
                color = u.color;
                w = h = size.equals("zoom") ? 600 : size.equals("standard") ? 300 : size.equals("preview") ? 150
                        : size.equals("thumbnail") ? 100 : 50;
            } else if (kind.equals("products")) {
                w = size.equals("thumbnail") ? 100 : size.equals("comment") ? 50 : 300;
                h = w * 4 / 3;
            } else if (kind.equals("shops")) {
                w = h = 64;
            } else if (kind.equals("outfits")) {
                w = 600;
                h = 900;
            }
        }
        if (uploaded != null) {
            send(ex, 200, "image/jpeg", uploaded);
        } else {
            send(ex, 200, "image/png", png(color, w, h));
        }
    }

    static byte[] png(String color, int w, int h) throws IOException {
        int rgb = color == null ? 0x999999 : Integer.parseInt(color.replace("#", ""), 16);
        String key = rgb + ":" + w + ":" + h;
        synchronized (placeholders) {
            byte[] cached = placeholders.get(key);
            if (cached != null) {
                return cached;
            }
            BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, rgb);
            b.setRGB(0, 0, w, h, pixels, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(b, "png", out);
            byte[] png = out.toByteArray();
            placeholders.put(key, png);
            return png;
        }
    }
}
