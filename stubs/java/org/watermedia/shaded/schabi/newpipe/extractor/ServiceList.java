// Stand-in for NewPipe's services (YouTube alone).
package org.watermedia.shaded.schabi.newpipe.extractor;

import java.util.List;

import org.watermedia.shaded.schabi.newpipe.extractor.search.SearchExtractor;

/**
 * Both filters are ignored here, whereas NewPipe builds them into the search.
 */
public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() {}

    public static final class YoutubeService {
        public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter) {
            return new SearchExtractor(query);
        }
    }
}
