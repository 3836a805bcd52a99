// Stand-in for NewPipe's Localization.
package org.watermedia.shaded.schabi.newpipe.extractor.localization;

/**
 * Lacks NewPipe's getLanguageCode-style getters.
 */
public record Localization(String languageCode, String countryCode) {
    public static final Localization DEFAULT = new Localization("en", "GB");
}
