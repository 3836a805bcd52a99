// Stand-in for NewPipe's search extractor. TODO(media): fetch the results page through the downloader.
package org.watermedia.shaded.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.watermedia.shaded.schabi.newpipe.extractor.InfoItem;

public class SearchExtractor {
    private final String query;
    private final List<InfoItem> items = new ArrayList<>();

    public SearchExtractor(String query) { this.query = query; }

    public void fetchPage() throws IOException {}

    public Page getInitialPage() { return new Page(items); }

    public record Page(List<InfoItem> getItems) {}
}
