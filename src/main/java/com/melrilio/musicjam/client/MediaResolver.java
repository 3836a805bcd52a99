/*
 * Turns pasted text into tracks on a single background thread. resolve hands the trimmed input to
 * resolveBlocking, which checks for Spotify links first, then for other http(s) links, and
 * otherwise runs a YouTube search through NewPipe. For Spotify, each song is read from the embed
 * page JSON, or from oEmbed for a lone track, then searched on YouTube; the closest match by
 * duration is pushed to the callback as soon as it is found. Searches return candidates and queue
 * nothing, while links report added and skipped counts.
 */
package com.melrilio.musicjam.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrilio.musicjam.MusicJam;
import com.melrilio.musicjam.common.Track;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.watermedia.shaded.schabi.newpipe.extractor.InfoItem;
import org.watermedia.shaded.schabi.newpipe.extractor.NewPipe;
import org.watermedia.shaded.schabi.newpipe.extractor.ServiceList;
import org.watermedia.shaded.schabi.newpipe.extractor.localization.Localization;
import org.watermedia.shaded.schabi.newpipe.extractor.search.SearchExtractor;
import org.watermedia.shaded.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.watermedia.shaded.schabi.newpipe.extractor.stream.StreamType;

/**
 * Converts the text the DJ pastes into a playable list of tracks. Direct
 * links play as they are; YouTube links and searches resolve through
 * NewPipe; Spotify links are read from Spotify's public embed page and
 * matched to the closest video on YouTube.
 */
public final class MediaResolver {
    /** Hard cap for Spotify imports. */
    public static final int MAX_SPOTIFY_TRACKS = 50;

    /**
     * Group 1 captures the kind and group 2 the id, from both the URL form (with an optional intl-
     * locale segment) and the spotify: URI form. For example,
     * "open.spotify.com/intl-es/track/abc123" yields "track" and "abc123".
     */
    private static final Pattern SPOTIFY = Pattern.compile("(?:open\\.spotify\\.com/(?:intl-[a-zA-Z-]+/)?|spotify:)(track|album|playlist)[/:]([A-Za-z0-9]+)");
    /**
     * Catches any Spotify-looking input, including spotify.link short links, so text that SPOTIFY
     * could not parse fails with an error instead of being played as a direct link or searched.
     */
    private static final Pattern SPOTIFY_ANY = Pattern.compile("open\\.spotify\\.com/|spotify:|spotify\\.link/");
    /**
     * Case-insensitive, so "YouTu.be/" also counts; it only decides whether a direct link gets its
     * title from YouTube's oEmbed.
     */
    private static final Pattern YOUTUBE = Pattern.compile("(youtube\\.com|youtu\\.be)/", Pattern.CASE_INSENSITIVE);
    /**
     * The lazy match with DOTALL captures the JSON body of the first such script tag, even when
     * that body spans several lines.
     */
    private static final Pattern NEXT_DATA = Pattern.compile("<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>", Pattern.DOTALL);

    /**
     * With one worker thread, resolutions run one at a time in submission order. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MusicJam-Resolver");
        t.setDaemon(true);
        return t;
    });

    private MediaResolver() {}

    /** What the resolver produced: search results to pick from, or how many tracks were queued and skipped. */
    public record Result(List<Track> searchResults, int added, int skipped) {}

    /**
     * Resolves the pasted text or query. Can be slow: runs on a
     * background thread, reporting every track to {@code onTrack} as soon as
     * it can be queued.
     */
    public static CompletableFuture<Result> resolve(String input, Consumer<Track> onTrack) {
        // Checked exceptions cannot leave the supplier, so they are wrapped. When the message is
        // null, the class's simple name is used instead, so a failure always carries text.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return resolveBlocking(input.trim(), onTrack);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), e);
            }
        }, EXEC);
    }

    /**
     * Spotify URLs are also http(s), so both Spotify checks must come before the direct-link
     * branch.
     */
    private static Result resolveBlocking(String input, Consumer<Track> onTrack) throws Exception {
        Matcher sp = SPOTIFY.matcher(input);
        if (sp.find()) {
            return fromSpotify(sp.group(1), sp.group(2), onTrack);
        }
        // Reached only when SPOTIFY found no kind and id, for example a short link or an artist
        // page.
        if (SPOTIFY_ANY.matcher(input).find()) {
            throw new IllegalArgumentException(JamScreen.tr("error.spotify_link"));
        }
        if (input.startsWith("http://") || input.startsWith("https://")) {
            // single direct track, it plays as it is
            onTrack.accept(YOUTUBE.matcher(input).find()
                    ? fromYoutubeLink(input)
                    : new Track(input, shortUrl(input), JamScreen.tr("direct_link"), 0, ""));
            // A non-Spotify link always counts as one added and zero skipped, because
            // fromYoutubeLink falls back instead of throwing.
            return new Result(List.of(), 1, 0);
        }
        // Any input that is not a link is treated as a free-text query and returns up to 15
        // candidates.
        List<Track> results = searchYoutube(input, 15);
        if (results.isEmpty()) throw new IllegalStateException(JamScreen.tr("error.no_results"));
        // searches show the result list for picking; nothing is queued yet
        return new Result(results, 0, 0);
    }

    /** Free-text YouTube search, in NewPipe's own order, skipping live streams. */
    public static List<Track> searchYoutube(String query, int limit) throws Exception {
        // Must run before any extractor call so that NewPipe has a downloader.
        ensureNewPipe();
        // Uses the "videos" content filter with no sort filter; only the first page is fetched, so
        // fewer than limit results can come back.
        SearchExtractor ex = ServiceList.YouTube.getSearchExtractor(query, List.of("videos"), "");
        ex.fetchPage();
        List<Track> out = new ArrayList<>();
        for (InfoItem item : ex.getInitialPage().getItems()) {
            // Skips items that are not streams, such as channels or playlists, and also skips live
            // streams.
            if (!(item instanceof StreamInfoItem s) || s.getStreamType() == StreamType.LIVE_STREAM) continue;
            // Durations arrive in seconds and are converted to ms, for example 215 becomes 215000.
            // Unknown (non-positive) values become 0.
            long dur = s.getDuration() > 0 ? s.getDuration() * 1000L : 0;
            out.add(new Track(s.getUrl(), s.getName(), nullToEmpty(s.getUploaderName()), dur, ""));
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Never throws: on any network or parse failure the title falls back to the shortened URL and
     * the author to "YouTube". The duration stays 0.
     */
    private static Track fromYoutubeLink(String url) {
        try {
            // The link is percent-encoded so that its own query string stays inside the url
            // parameter.
            JsonObject o = getJson("https://www.youtube.com/oembed?format=json&url="
                    + URLEncoder.encode(url, StandardCharsets.UTF_8));
            String title = o.has("title") ? o.get("title").getAsString() : url;
            String author = o.has("author_name") ? o.get("author_name").getAsString() : "YouTube";
            return new Track(url, title, author, 0, "");
        } catch (Exception e) {
            return new Track(url, shortUrl(url), "YouTube", 0, "");
        }
    }

    /** Initializes NewPipe once, reusing the WaterMedia YouTube module when available. */
    private static synchronized void ensureNewPipe() {
        // Because the method is synchronized, two concurrent searches cannot both initialize
        // NewPipe; once a downloader exists, it returns at once.
        if (NewPipe.getDownloader() != null) return;
        try {
            // Any Throwable from the reflective call, including a missing class, is only logged at
            // debug level.
            Class<?> patch = Class.forName("org.watermedia.youtube.patch.YouTubePatch");
            Method m = patch.getDeclaredMethod("ensureInitialized");
            m.setAccessible(true);
            m.invoke(null);
        } catch (Throwable t) {
            MusicJam.LOG.debug("No se pudo inicializar NewPipe vía WaterMedia, usando el propio", t);
        }
        // Checked again after the reflective attempt; SimpleDownloader is installed only if no
        // downloader was set.
        if (NewPipe.getDownloader() == null) {
            NewPipe.init(new SimpleDownloader(), Localization.DEFAULT);
        }
    }

    /**
     * A durationMs of 0 means the length is unknown.
     */
    private record SpotifySong(String title, String artist, long durationMs) {}

    /**
     * Songs are matched one after another, and each hit reaches onTrack at once, so the queue
     * fills while later songs are still being searched. For example, 12 songs with 2 misses give
     * added 10 and skipped 2.
     */
    private static Result fromSpotify(String type, String id, Consumer<Track> onTrack) throws Exception {
        List<SpotifySong> songs = readSpotify(type, id);
        if (songs.isEmpty()) throw new IllegalStateException(JamScreen.tr("error.spotify_read"));
        int added = 0, skipped = 0;
        for (SpotifySong s : songs) {
            Track t = matchOnYoutube(s);
            if (t == null) {
                skipped++;
                continue;
            }
            onTrack.accept(t);
            added++;
        }
        if (added == 0) throw new IllegalStateException(JamScreen.tr("error.not_on_youtube"));
        return new Result(List.of(), added, skipped);
    }

    /**
     * Embed failures (HTTP errors, missing keys, wrong JSON shapes) are caught and logged, leaving
     * the list empty. The oEmbed fallback is outside that catch, so its failure propagates.
     */
    private static List<SpotifySong> readSpotify(String type, String id) throws Exception {
        List<SpotifySong> out = new ArrayList<>();
        try {
            String html = getString("https://open.spotify.com/embed/" + type + "/" + id);
            Matcher m = NEXT_DATA.matcher(html);
            if (m.find()) {
                // If a level of props.pageProps.state.data.entity is missing, getAsJsonObject
                // returns null and the next call throws, which lands in the catch below.
                JsonObject entity = JsonParser.parseString(m.group(1)).getAsJsonObject()
                        .getAsJsonObject("props").getAsJsonObject("pageProps")
                        .getAsJsonObject("state").getAsJsonObject("data").getAsJsonObject("entity");
                // A single track takes only its first artist, and falls back to "name" when
                // "title" is empty.
                if ("track".equals(type)) {
                    String artist = "";
                    JsonArray artists = entity.getAsJsonArray("artists");
                    if (artists != null && !artists.isEmpty()) artist = str(artists.get(0).getAsJsonObject(), "name");
                    String title = str(entity, "title").isEmpty() ? str(entity, "name") : str(entity, "title");
                    out.add(new SpotifySong(title, artist, num(entity, "duration")));
                } else {
                    // For albums and playlists, each item's subtitle serves as the artist, and the
                    // list stops at MAX_SPOTIFY_TRACKS.
                    JsonArray list = entity.getAsJsonArray("trackList");
                    if (list != null) {
                        for (JsonElement e : list) {
                            JsonObject t = e.getAsJsonObject();
                            out.add(new SpotifySong(str(t, "title"), str(t, "subtitle"), num(t, "duration")));
                            if (out.size() >= MAX_SPOTIFY_TRACKS) break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MusicJam.LOG.debug("No se pudo leer el embed de Spotify", e);
        }
        // Only single tracks have a fallback; an unreadable album or playlist stays empty and
        // fromSpotify reports the error.
        if (out.isEmpty() && "track".equals(type)) {
            // fallback: Spotify's oEmbed gives us at least the title
            JsonObject o = getJson("https://open.spotify.com/oembed?url="
                    + URLEncoder.encode("https://open.spotify.com/track/" + id, StandardCharsets.UTF_8));
            // oEmbed supplies no artist or duration, so matching keeps YouTube's first hit.
            if (o.has("title")) out.add(new SpotifySong(o.get("title").getAsString(), "", 0));
        }
        // avoid searching for empty songs
        out.removeIf(s -> s.title().isBlank());
        return out;
    }

    private static Track matchOnYoutube(SpotifySong s) {
        // For example, artist "A" and title "B" give the query "A - B audio"; with no artist, only
        // the title is used.
        String query = s.artist().isEmpty() ? s.title() : s.artist() + " - " + s.title();
        try {
            List<Track> found = searchYoutube(query + " audio", 5);
            if (found.isEmpty()) return null;
            // Keep YouTube's first result unless its duration is more than
            // 10 s off; then take the candidate with the closest duration.
            Track best = found.get(0);
            // For example, the Spotify length is 200000 ms, the first hit is 260000 and another is
            // 203000; 60 s is more than 10 s off, so 203000 wins. Hits with unknown length are
            // skipped, so if none has a length the first hit stays.
            if (s.durationMs() > 0 && Math.abs(best.durationMs() - s.durationMs()) > 10_000) {
                long bestDiff = Long.MAX_VALUE;
                for (Track t : found) {
                    if (t.durationMs() <= 0) continue;
                    long diff = Math.abs(t.durationMs() - s.durationMs());
                    if (diff < bestDiff) { bestDiff = diff; best = t; }
                }
            }
            String author = s.artist().isEmpty() ? best.author() : s.artist();
            // Keeps the Spotify title and the YouTube URL and duration, and tags the author so it
            // is clear the track came from Spotify.
            return new Track(best.url(), s.title(), author + " · Spotify", best.durationMs(), "");
        } catch (Exception e) {
            // A failed search returns null, which fromSpotify counts as skipped.
            MusicJam.LOG.debug("Búsqueda fallida para {}", query, e);
            return null;
        }
    }

    // --- plain HTTP GET ---

    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36";
    /**
     * A shared client with a 10 s connect limit; each request adds its own 15 s timeout.
     */
    static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();

    private static String getString(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", UA)
                .header("Accept-Language", "es-ES,es;q=0.9,en;q=0.8")
                .GET().build();
        HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Redirects are handled by the client's policy, so only status 400 and above throws here.
        if (res.statusCode() >= 400) throw new IllegalStateException("HTTP " + res.statusCode());
        return res.body();
    }

    private static JsonObject getJson(String url) throws Exception {
        return JsonParser.parseString(getString(url)).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or JSON null yields "", so callers can test with isEmpty.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a non-primitive value yields 0, which the rest of the code reads as an
        // unknown duration.
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
    }

    private static String shortUrl(String url) {
        // For example, an 80-character URL becomes its first 57 characters plus "...", 60 in
        // total.
        return url.length() > 60 ? url.substring(0, 57) + "..." : url;
    }

    private static String nullToEmpty(String s) {
        // Keeps Track text fields non-null when NewPipe has no uploader name.
        return s == null ? "" : s;
    }
}
