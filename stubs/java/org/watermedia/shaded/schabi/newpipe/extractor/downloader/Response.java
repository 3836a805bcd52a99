// Stand-in for NewPipe's HTTP response.
package org.watermedia.shaded.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * Lacks NewPipe's getHeader lookup.
 */
public record Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                       String responseBody, String latestUrl) {}
