// Stand-in for the app's servers (storage, search, player API, HLS streams): HTTP on 127.0.0.1:80 and HTTPS on
// 127.0.0.1:443 in this JVM, dispatching by Host. Answers are computed from stubs/data/newsapp.json; any other
// request is served from the file stubs/data/<host>/<path>. Every answer carries Last-Modified and honours
// If-Modified-Since with 304.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements HttpHandler {
    private static final String STORAGE = "https://storage.newsapp.example/";
    private static final int LAST_COUNT = 10;
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
            "m3u8", "application/vnd.apple.mpegurl", "html", "text/html; charset=utf-8", "png", "image/png",
            "jpg", "image/jpeg", "mp4", "video/mp4", "xml", "application/xml");
    private static StandInServer running;

    private final Path data = Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });

    private record Answer(String type, byte[] body, long modified) {}

    /** Starts the stand-in once per JVM; later calls do nothing. */
    public static void start() throws Exception {
        if (delegate("start")) return;
        synchronized (StandInServer.class) {
            if (running == null) {
                StandInServer s = new StandInServer();
                s.open();
                running = s;
            }
        }
    }

    public static void stop() throws Exception {
        if (delegate("stop")) return;
        synchronized (StandInServer.class) {
            if (running != null) running.close();
            running = null;
        }
    }

    /**
     * Test support: JSON fields laid over newsapp.json's "channel" from now on (null: the file's own). It is kept in a
     * system property, which the server's copy of this class (see delegate) shares, and dates the data anew.
     */
    public static void channel(String fields) {
        long stamp = Math.max(Instant.now().getEpochSecond(), Long.getLong("standin.channel.modified", 0) + 1);
        System.setProperty("standin.channel.modified", String.valueOf(stamp));
        if (fields == null) System.clearProperty("standin.channel"); else System.setProperty("standin.channel", fields);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in on 127.0.0.1:80 and :443, data " + running.data);
    }

    // Robolectric loads this class anew in each sandbox: use the system class loader's copy, so one runs per JVM.
    private static boolean delegate(String method) throws Exception {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (StandInServer.class.getClassLoader() == sys) return false;
        try {
            sys.loadClass(StandInServer.class.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
        return true;
    }

    private void open() throws Exception {
        char[] pass = System.getProperty("standin.pass", "changeit").toCharArray();
        // Robolectric's Conscrypt, if first, breaks the JDK's TLS set up after it: set it up with Conscrypt out of the way.
        Provider first = Security.getProviders()[0];
        boolean conscrypt = first.getName().startsWith("Conscrypt");
        if (conscrypt) Security.removeProvider(first.getName());
        SSLContext ssl;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "target/standin/server.p12")))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pass);
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
        } finally {
            if (conscrypt) Security.insertProviderAt(first, 1);
        }
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        bind(HttpServer.create(), 80);
        bind(https, 443);
    }

    private void bind(HttpServer s, int port) throws IOException {
        try {
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            close();
            throw new IOException("stand-in cannot bind 127.0.0.1:" + port + " (" + e.getMessage()
                    + ") - is another process already listening there?");
        }
        s.setExecutor(pool);
        s.createContext("/", this);
        s.start();
        servers.add(s);
    }

    private void close() {
        for (HttpServer s : servers) s.stop(0);
        pool.shutdown();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Answer a = answer(host, ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
            if (a == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(a.modified)));
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && seconds(since) >= a.modified) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", a.type);
            ex.sendResponseHeaders(200, a.body.length);
            ex.getResponseBody().write(a.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static long seconds(String httpDate) {
        try {
            return ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (DateTimeParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private Answer answer(String host, String path, String query) throws IOException {
        Path file = data.resolve("newsapp.json");
        JsonObject d = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        long mod = Math.max(Files.getLastModifiedTime(file).to(TimeUnit.SECONDS), Long.getLong("standin.channel.modified", 0));
        long now = Instant.now().getEpochSecond();
        JsonObject channel = d.getAsJsonObject("channel");
        String fields = System.getProperty("standin.channel");
        if (fields != null) JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> channel.add(e.getKey(), e.getValue()));
        if (("https://" + host + path).equals(channel.get("data_url").getAsString())) {
            String stream = channel.get("direct_stream").getAsString();
            stream += (stream.contains("?") ? "&" : "?") + "e=" + (now + channel.get("request_period").getAsLong());
            return json(media(stream), now);
        }
        Matcher m;
        switch (host) {
            case "storage.newsapp.example":
                if (path.equals("/settings.json")) {
                    JsonObject categories = new JsonObject();
                    for (String type : List.of("news", "video")) categories.add(type, d.getAsJsonObject(type).get("categories"));
                    JsonObject settings = new JsonObject();
                    settings.add("categories", categories);
                    settings.add("channel", channel);
                    return json(settings, mod);
                }
                if ((m = match("/(news|video)_last\\.json", path)) != null) {
                    List<JsonObject> items = items(d, m.group(1));
                    return json(feed(items.subList(0, Math.min(LAST_COUNT, items.size()))), mod);
                }
                if ((m = match("/favorite_(news|video)\\.json", path)) != null) return json(feed(items(d, m.group(1))), mod);
                if ((m = match("/(news|video)_id_(\\d+)\\.json", path)) != null) {
                    int id = Integer.parseInt(m.group(2));
                    boolean known = false;
                    for (JsonElement c : d.getAsJsonObject(m.group(1)).getAsJsonArray("categories")) {
                        known |= c.getAsJsonObject().get("id").getAsInt() == id;
                    }
                    if (!known) return null;
                    List<JsonObject> items = new ArrayList<>();
                    for (JsonObject item : items(d, m.group(1))) if (categories(item).contains(id)) items.add(item);
                    return json(feed(items), mod);
                }
                if ((m = match("/img/(news|video)_(\\w+)\\.png", path)) != null && item(d, m.group(1), m.group(2)) != null) {
                    return new Answer("image/png", picture(m.group(1) + m.group(2)), mod);
                }
                if ((m = match("/(news|video)/(\\w+)\\.json", path)) != null) {
                    // one item, as a push message's address names it
                    JsonObject item = item(d, m.group(1), m.group(2));
                    return item == null ? null : json(item, mod);
                }
                if ((m = match("/pages/(news|video)/(\\w+)\\.html", path)) != null) {
                    JsonObject item = item(d, m.group(1), m.group(2));
                    if (item == null) return null;
                    String page = item.get("html_body").getAsString().replace("@color_mode@", "normal").replace("@add_play_btn@", "false");
                    return new Answer(TYPES.get("html"), page.getBytes(StandardCharsets.UTF_8), mod);
                }
                break;
            case "search-api.example":
                if (path.equals("/search")) {
                    String q = "";
                    for (String p : (query == null ? "" : query).split("&")) {
                        if (p.startsWith("query=")) q = URLDecoder.decode(p.substring(6), StandardCharsets.UTF_8);
                    }
                    q = q.toLowerCase(Locale.ROOT);
                    List<JsonObject> found = new ArrayList<>();
                    for (String type : List.of("news", "video")) {
                        for (JsonObject item : items(d, type)) {
                            if ((item.get("title").getAsString() + "\n" + item.get("description").getAsString()).toLowerCase(Locale.ROOT).contains(q)) {
                                found.add(item);
                            }
                        }
                    }
                    found.sort(Comparator.comparing((JsonObject o) -> o.get("date").getAsString()).reversed());
                    return json(feed(found), mod);
                }
                break;
            case "player.media-host.example":
                if ((m = match("/iframe/datavideo/id/(\\d+)/sid/[^/]+", path)) != null) {
                    if (video(d, m.group(1)) != null) return json(media("https://stream.example/vod/" + m.group(1) + "/playlist.m3u8"), mod);
                    JsonObject missing = new JsonObject();
                    missing.addProperty("status", "404");
                    missing.addProperty("errors", "video " + m.group(1) + " not found");
                    return json(missing, mod);
                }
                break;
            case "stream.example":
            case "live.stream.example":
                if ((m = match("/(live|vod)/([^/]+)/(playlist|chunklist_b(\\d+))\\.m3u8", path)) != null) {
                    boolean live = m.group(1).equals("live");
                    JsonObject video = live ? null : video(d, m.group(2));
                    if (!live && video == null) return null;
                    StringBuilder s = new StringBuilder("#EXTM3U\n");
                    if (m.group(4) == null) {
                        for (JsonElement v : d.getAsJsonArray("hls")) {
                            JsonObject o = v.getAsJsonObject();
                            s.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(o.get("bandwidth").getAsInt())
                                    .append(",RESOLUTION=").append(o.get("resolution").getAsString())
                                    .append("\nchunklist_b").append(o.get("bandwidth").getAsInt()).append(".m3u8\n");
                        }
                    } else {
                        boolean known = false;
                        for (JsonElement v : d.getAsJsonArray("hls")) known |= v.getAsJsonObject().get("bandwidth").getAsString().equals(m.group(4));
                        if (!known) return null;
                        String segment = "media_b" + m.group(4) + "_";
                        if (live) {
                            long seq = now / 6;
                            s.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
                            for (long i = seq; i < seq + 3; i++) s.append("#EXTINF:6.0,\n").append(segment).append(i).append(".ts\n");
                        } else {
                            int duration = Integer.parseInt(video.get("duration").getAsString());
                            s.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
                            for (int i = 0; i * 10 < duration; i++) {
                                s.append("#EXTINF:").append(Math.min(10, duration - i * 10)).append(".0,\n").append(segment).append(i).append(".ts\n");
                            }
                            s.append("#EXT-X-ENDLIST\n");
                        }
                    }
                    return new Answer(TYPES.get("m3u8"), s.toString().getBytes(StandardCharsets.UTF_8), live ? now : mod);
                }
                break;
        }
        Path f = data.resolve(host + path);
        if (!Files.isRegularFile(f)) return null;
        String name = f.getFileName().toString();
        return new Answer(TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"),
                Files.readAllBytes(f), Files.getLastModifiedTime(f).to(TimeUnit.SECONDS));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** The items of "news" or "video" as the app reads them, newest first. */
    private static List<JsonObject> items(JsonObject d, String type) {
        JsonObject section = d.getAsJsonObject(type);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : section.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            String id = item.get("id").getAsString();
            String title = item.get("title").getAsString();
            String picture = STORAGE + "img/" + type + "_" + id + ".png";
            String link = STORAGE + "pages/" + type + "/" + id + ".html";
            int first = categories(item).isEmpty() ? 0 : categories(item).get(0);
            for (JsonElement c : section.getAsJsonArray("categories")) {
                if (c.getAsJsonObject().get("id").getAsInt() == first) item.add("category_title", c.getAsJsonObject().get("title"));
            }
            item.addProperty("type", type);
            item.addProperty("picture", picture);
            item.addProperty("link", link);
            item.addProperty("html_body", "<html><head><meta charset=\"utf-8\"></head><body class=\"@color_mode@\"><h1>" + title
                    + "</h1><p>" + item.get("date").getAsString() + "</p><img src=\"" + picture + "\" width=\"100%\">"
                    + (type.equals("video") ? "<p><a href=\"action://open_video\" data-play=\"@add_play_btn@\">&#9654;</a></p>" : "")
                    + "<p>" + item.remove("text").getAsString() + "</p><p><a href=\"" + link + "\">" + link + "</a></p></body></html>");
            items.add(item);
        }
        items.sort(Comparator.comparing((JsonObject o) -> o.get("date").getAsString()).reversed());
        return items;
    }

    /** An item's "category", written as a number, a string or an array of numbers. */
    private static List<Integer> categories(JsonObject item) {
        List<Integer> ids = new ArrayList<>();
        JsonElement c = item.get("category");
        if (c.isJsonArray()) {
            for (JsonElement e : c.getAsJsonArray()) ids.add(e.getAsInt());
        } else if (!c.getAsString().isEmpty()) {
            ids.add(c.getAsInt());
        }
        return ids;
    }

    private static JsonObject item(JsonObject d, String type, String id) {
        for (JsonObject item : items(d, type)) if (item.get("id").getAsString().equals(id)) return item;
        return null;
    }

    private static JsonObject video(JsonObject d, String vid) {
        for (JsonObject item : items(d, "video")) if (item.get("vid").getAsString().equals(vid)) return item;
        return null;
    }

    private static JsonObject feed(List<JsonObject> items) {
        JsonArray data = new JsonArray();
        items.forEach(data::add);
        JsonObject feed = new JsonObject();
        feed.add("data", data);
        return feed;
    }

    /** A LiveModel answer naming one HLS playlist. */
    private static JsonObject media(String m3u8) {
        JsonObject auto = new JsonObject();
        auto.addProperty("auto", m3u8);
        JsonObject sources = new JsonObject();
        sources.add("m3u8", auto);
        JsonObject media = new JsonObject();
        media.add("sources", sources);
        JsonArray medialist = new JsonArray();
        medialist.add(media);
        JsonObject playlist = new JsonObject();
        playlist.add("medialist", medialist);
        JsonObject data = new JsonObject();
        data.add("playlist", playlist);
        JsonObject live = new JsonObject();
        live.addProperty("status", "200");
        live.addProperty("errors", "");
        live.add("data", data);
        return live;
    }

    private static Answer json(JsonObject o, long modified) {
        return new Answer(TYPES.get("json"), o.toString().getBytes(StandardCharsets.UTF_8), modified);
    }

    /** A small plain placeholder picture, its colour taken from the name. */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.35f, 0.85f);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
