// Stand-in for NewPipe's InfoItem: one entry of a results page.
package org.watermedia.shaded.schabi.newpipe.extractor;

public abstract class InfoItem {
    private final String url, name;

    protected InfoItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }
}
