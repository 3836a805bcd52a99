// Stand-in for NewPipe's Downloader: runs the extractor's HTTP requests.
package org.watermedia.shaded.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
