// Stand-in for the YouTube and Spotify web servers: one HTTPS server on this machine, fed by stubs/web/catalogue.txt.
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStandIn {
    private static final Path DIR = Path.of("stubs/web");
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/)([A-Za-z0-9_-]{11})");
    private static final Pattern SPOTIFY_URL = Pattern.compile("open\\.spotify\\.com/(track|album|playlist)/([A-Za-z0-9]+)");

    private record Video(String id, String title, String channel, int seconds, boolean live) {}

    private record Song(String title, String artist, long ms) {}

    /** A Spotify track (one song), album or playlist. */
    private record Entity(String type, String id, String title, String artist, List<Song> songs) {}

    private static final List<Video> VIDEOS = new ArrayList<>();
    private static final Map<String, Entity> SPOTIFY = new HashMap<>();
    private static boolean started;

    private WebStandIn() {}

    /** Starts the server on port 443 once; when that fails (port taken, no root), warns and goes on. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            load(Files.readAllLines(DIR.resolve("catalogue.txt")));
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(DIR.resolve("keystore.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Binds only the loopback address on port 443, with a certificate from the local
            // keystore, so requests reach it only when the YouTube and Spotify host names resolve
            // to this machine and the client accepts that certificate; the real services answer on
            // the public internet.
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", WebStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "WebStandIn");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (Exception e) {
            System.out.println("[web] warning: the YouTube/Spotify stand-in is not running here: " + e);
        }
    }

    /** Lines of fields split by " | ": video, track, album, playlist, and song (of the album or playlist above). */
    private static void load(List<String> lines) {
        List<Song> songs = null;
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\s*\\|\\s*");
            switch (f[0]) {
                case "video" -> VIDEOS.add(new Video(f[1], f[2], f[3], Integer.parseInt(f[4]), f[5].equals("live")));
                case "track" -> put(new Entity("track", f[1], f[2], f[3], List.of(new Song(f[2], f[3], Long.parseLong(f[4])))));
                case "album", "playlist" -> put(new Entity(f[0], f[1], f[2], f[3], songs = new ArrayList<>()));
                case "song" -> songs.add(new Song(f[1], f[2], Long.parseLong(f[3])));
                default -> throw new IllegalArgumentException("catalogue line: " + line);
            }
        }
    }

    private static void put(Entity e) { SPOTIFY.put(e.type() + "/" + e.id(), e); }

    private static void handle(HttpExchange x) throws IOException {
        try (x) {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            boolean youtube = host.equals("www.youtube.com") || host.equals("youtube.com");
            if (host.equals("youtu.be")) {
                // Serves audio directly: the real youtu.be redirects to the watch page, and the
                // real watch page is HTML, not a WAV.
                wav(x, video(path.substring(1)));
            } else if (youtube && path.equals("/watch")) {
                wav(x, video(q.get("v")));
            } else if (youtube && path.equals("/results")) {
                // The real results page is HTML; here the answer is a JSON list, ranked only by
                // how many words each title and channel share with the query.
                send(x, 200, "application/json", results(q.getOrDefault("search_query", "")));
            } else if (youtube && path.equals("/oembed")) {
                Matcher m = VIDEO_ID.matcher(q.getOrDefault("url", ""));
                Video v = m.find() ? video(m.group(1)) : null;
                // Only four fields; YouTube's oEmbed reply also carries fields such as html,
                // width, height and thumbnail_url.
                JsonObject o = new JsonObject();
                if (v != null) {
                    o.addProperty("title", v.title());
                    o.addProperty("author_name", v.channel());
                    o.addProperty("type", "video");
                    o.addProperty("provider_name", "YouTube");
                }
                send(x, v == null ? 404 : 200, "application/json", v == null ? "Not Found" : o.toString());
            } else if (host.equals("open.spotify.com") && path.startsWith("/embed/")) {
                Entity e = SPOTIFY.get(path.substring(7));
                // A bare page holding just the data script; Spotify's embed page also renders a
                // player.
                send(x, e == null ? 404 : 200, "text/html", e == null ? "Not Found" : embed(e));
            } else if (host.equals("open.spotify.com") && path.equals("/oembed")) {
                Matcher m = SPOTIFY_URL.matcher(q.getOrDefault("url", ""));
                Entity e = m.find() ? SPOTIFY.get(m.group(1) + "/" + m.group(2)) : null;
                // Only three fields; Spotify's oEmbed reply also carries html, width, height and
                // thumbnail_url.
                JsonObject o = new JsonObject();
                if (e != null) {
                    o.addProperty("title", e.title());
                    o.addProperty("type", "rich");
                    o.addProperty("provider_name", "Spotify");
                }
                send(x, e == null ? 404 : 200, "application/json", e == null ? "Not Found" : o.toString());
            } else {
                send(x, 404, "text/plain", "Not Found");
            }
        } catch (IOException e) {
            // the client hung up early (the player reads only the head of a WAV)
        }
    }

    private static Video video(String id) {
        for (Video v : VIDEOS) if (v.id().equals(id)) return v;
        return null;
    }

    /** Videos matching at least one query word, most matched words first (catalogue order among equals). */
    private static String results(String query) {
        Set<String> wanted = words(query);
        List<Map.Entry<Video, Integer>> hits = new ArrayList<>();
        for (Video v : VIDEOS) {
            Set<String> have = words(v.title() + " " + v.channel());
            have.retainAll(wanted);
            if (!have.isEmpty()) hits.add(Map.entry(v, have.size()));
        }
        hits.sort(Comparator.comparing(e -> -e.getValue()));
        JsonArray list = new JsonArray();
        for (Map.Entry<Video, Integer> h : hits) {
            Video v = h.getKey();
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id());
            o.addProperty("title", v.title());
            o.addProperty("channel", v.channel());
            o.addProperty("seconds", v.seconds());
            o.addProperty("live", v.live());
            list.add(o);
        }
        JsonObject page = new JsonObject();
        page.add("videos", list);
        return page.toString();
    }

    private static Set<String> words(String text) {
        Set<String> out = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        out.remove("");
        return out;
    }

    /** Spotify's embed page: the entity sits in the __NEXT_DATA__ JSON. */
    private static String embed(Entity e) {
        JsonObject entity = new JsonObject();
        entity.addProperty("type", e.type());
        entity.addProperty("id", e.id());
        entity.addProperty("name", e.title());
        entity.addProperty("title", e.title());
        if (e.type().equals("track")) {
            JsonArray artists = new JsonArray();
            JsonObject artist = new JsonObject();
            artist.addProperty("name", e.artist());
            artists.add(artist);
            entity.add("artists", artists);
            entity.addProperty("duration", e.songs().get(0).ms());
        } else {
            entity.addProperty("subtitle", e.artist());
            JsonArray list = new JsonArray();
            for (Song s : e.songs()) {
                JsonObject t = new JsonObject();
                t.addProperty("title", s.title());
                t.addProperty("subtitle", s.artist());
                t.addProperty("duration", s.ms());
                list.add(t);
            }
            entity.add("trackList", list);
        }
        JsonObject data = entity;
        for (String key : List.of("entity", "data", "state", "pageProps", "props")) {
            JsonObject outer = new JsonObject();
            outer.add(key, data);
            data = outer;
        }
        // Gson escapes < and > by default, so no title can close the script early.
        return "<!DOCTYPE html><html><body><script id=\"__NEXT_DATA__\" type=\"application/json\">"
                + new Gson().toJson(data) + "</script></body></html>";
    }

    /** A silent WAV of the video's length: 8 kHz, 8-bit, mono. */
    private static void wav(HttpExchange x, Video v) throws IOException {
        if (v == null) {
            send(x, 404, "text/plain", "Not Found");
            return;
        }
        int n = v.seconds() * 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        send(x, 200, "audio/wav", b.array());
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
