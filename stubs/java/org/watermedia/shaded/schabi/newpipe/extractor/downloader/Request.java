// Stand-in for NewPipe's HTTP request.
package org.watermedia.shaded.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public record Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {}
