// Stand-in for NewPipe's YouTube search extractor: fetches the results page through the installed downloader and reads its videos.
package org.watermedia.shaded.schabi.newpipe.extractor.search;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.watermedia.shaded.schabi.newpipe.extractor.InfoItem;
import org.watermedia.shaded.schabi.newpipe.extractor.NewPipe;
import org.watermedia.shaded.schabi.newpipe.extractor.downloader.Request;
import org.watermedia.shaded.schabi.newpipe.extractor.downloader.Response;
import org.watermedia.shaded.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.watermedia.shaded.schabi.newpipe.extractor.stream.StreamType;

/**
 * Each fetchPage call refetches and replaces the items, unlike NewPipe's extractor, which fetches
 * its page only once.
 */
public class SearchExtractor {
    private final String query;
    private final List<InfoItem> items = new ArrayList<>();

    public SearchExtractor(String query) { this.query = query; }

    public void fetchPage() throws IOException {
        String url = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        Response res = NewPipe.getDownloader().execute(new Request("GET", url, Map.of("Accept-Language", List.of("en-GB, en;q=0.9")), null));
        if (res.responseCode() != 200) throw new IOException("HTTP " + res.responseCode() + " for " + url);
        items.clear();
        for (JsonElement e : JsonParser.parseString(res.responseBody()).getAsJsonObject().getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            boolean live = v.get("live").getAsBoolean();
            items.add(new StreamInfoItem("https://www.youtube.com/watch?v=" + v.get("id").getAsString(), v.get("title").getAsString(),
                    live ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM, live ? -1 : v.get("seconds").getAsLong(),
                    v.get("channel").getAsString()));
        }
    }

    public Page getInitialPage() { return new Page(items); }

    public record Page(List<InfoItem> getItems) {}
}
