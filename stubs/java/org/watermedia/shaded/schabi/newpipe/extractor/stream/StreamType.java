// Stand-in for NewPipe's stream kinds.
package org.watermedia.shaded.schabi.newpipe.extractor.stream;

public enum StreamType { VIDEO_STREAM, LIVE_STREAM }
