// Stand-in for NewPipe's global setup: the installed downloader.
package org.watermedia.shaded.schabi.newpipe.extractor;

import org.watermedia.shaded.schabi.newpipe.extractor.downloader.Downloader;
import org.watermedia.shaded.schabi.newpipe.extractor.localization.Localization;

/**
 * init ignores the localization, which NewPipe stores.
 */
public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {}

    public static Downloader getDownloader() { return downloader; }

    public static void init(Downloader d, Localization localization) { downloader = d; }
}
