// Stand-in for NewPipe's StreamInfoItem: a video in a results page.
package org.watermedia.shaded.schabi.newpipe.extractor.stream;

import org.watermedia.shaded.schabi.newpipe.extractor.InfoItem;

/**
 * Duration and uploader come through the constructor here, whereas NewPipe sets them through
 * setters.
 */
public class StreamInfoItem extends InfoItem {
    private final StreamType streamType;
    private final long duration;
    private final String uploaderName;

    public StreamInfoItem(String url, String name, StreamType streamType, long duration, String uploaderName) {
        super(url, name);
        this.streamType = streamType;
        this.duration = duration;
        this.uploaderName = uploaderName;
    }

    public StreamType getStreamType() { return streamType; }

    /** Seconds; -1 when unknown. */
    public long getDuration() { return duration; }

    public String getUploaderName() { return uploaderName; }
}
