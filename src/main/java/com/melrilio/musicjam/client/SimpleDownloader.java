package com.melrilio.musicjam.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.watermedia.shaded.schabi.newpipe.extractor.downloader.Downloader;
import org.watermedia.shaded.schabi.newpipe.extractor.downloader.Request;
import org.watermedia.shaded.schabi.newpipe.extractor.downloader.Response;

/**
 * NewPipe downloader used when WaterMedia installed none: runs each request
 * through the resolver's own HTTP client, with its browser user agent.
 */
final class SimpleDownloader extends Downloader {

    @Override
    public Response execute(Request request) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(request.url()))
                .timeout(Duration.ofSeconds(15))
                .setHeader("User-Agent", MediaResolver.UA);
        // NewPipe's own headers go on top, so one it sets replaces the default above.
        for (Map.Entry<String, List<String>> h : request.headers().entrySet()) {
            for (String v : h.getValue()) b.setHeader(h.getKey(), v);
        }
        byte[] body = request.dataToSend();
        b.method(request.httpMethod(), body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        try {
            HttpResponse<String> res = MediaResolver.HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // The final url is the one after redirects, which the client follows.
            return new Response(res.statusCode(), "", res.headers().map(), res.body(), res.uri().toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + request.url(), e);
        }
    }
}
