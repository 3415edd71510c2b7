/*
 * Decides where banner ads may appear and when an interstitial may run. Banners need a URL that
 * WebPolicy.isTrusted accepts and that is not on a short list of excluded paths. An interstitial
 * needs consent, a move between two different public sections, and a clean target URL. It also
 * needs the timing and count limits in the constants to hold. All methods are static and
 * stateless, so the caller keeps and passes in every timestamp and counter.
 */
package com.ixrovia.app;

import java.net.URI;
import java.net.URISyntaxException;

public final class AdPlacementPolicy {
    public static final long MIN_PAGE_DWELL_MS = 30_000L;
    public static final long INTERSTITIAL_COOLDOWN_MS = 180_000L;
    public static final long FIRST_INTERSTITIAL_DELAY_MS = 60_000L;
    public static final int MAX_INTERSTITIALS_PER_SESSION = 3;
    public static final long CONFIG_TTL_MS = 60_000L;

    private AdPlacementPolicy() {}

    /**
     * A null path, as from an opaque URI, counts as "/", so it is allowed. Only paths under
     * "/api/" and the four exact paths are excluded.
     */
    public static boolean allowsBanner(String trustedUrl) {
        if (!WebPolicy.isTrusted(trustedUrl)) return false;
        try {
            URI uri = new URI(trustedUrl);
            String path = uri.getPath() == null ? "/" : uri.getPath();
            return !path.startsWith("/api/")
                    && !"/app-ads.txt".equals(path)
                    && !"/ads.txt".equals(path)
                    && !"/sw.js".equals(path)
                    && !"/offline.html".equals(path);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * "/ilanlar" to "/ilanlar/" maps to the same section and returns false. "/ilanlar" to
     * "/duyurular?x=1" returns false because of the query.
     */
    public static boolean isPublicSectionTransition(String fromUrl, String toUrl) {
        String from = publicSection(fromUrl);
        String to = publicSection(toUrl);
        if (from == null || to == null || from.equals(to)) return false;
        try {
            URI uri = new URI(toUrl);
            return uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    public static boolean canShowInterstitial(String fromUrl,
                                              String toUrl,
                                              boolean consented,
                                              long nowMs,
                                              long sessionStartedAtMs,
                                              long fromPageLoadedAtMs,
                                              long lastInterstitialAtMs,
                                              int interstitialsShown) {
        // A lastInterstitialAtMs of 0 means none shown yet. For example, with the session started
        // at 0, now 70_000, the page loaded at 35_000, last 0 and shown 2: 70_000 ≥ 60_000, 35_000
        // ≥ 30_000 and 2 < 3, so the result is true.
        return consented
                && isPublicSectionTransition(fromUrl, toUrl)
                && nowMs - sessionStartedAtMs >= FIRST_INTERSTITIAL_DELAY_MS
                && nowMs - fromPageLoadedAtMs >= MIN_PAGE_DWELL_MS
                && (lastInterstitialAtMs == 0L || nowMs - lastInterstitialAtMs >= INTERSTITIAL_COOLDOWN_MS)
                && interstitialsShown < MAX_INTERSTITIALS_PER_SESSION;
    }

    /**
     * Only these exact raw paths, with or without a trailing slash, name a section. Anything else
     * yields null, including deeper paths and untrusted or unparsable URLs.
     */
    private static String publicSection(String trustedUrl) {
        if (!WebPolicy.isTrusted(trustedUrl)) return null;
        try {
            String path = new URI(trustedUrl).getRawPath();
            if ("/ilanlar".equals(path) || "/ilanlar/".equals(path)) return "ilanlar";
            if ("/duyurular".equals(path) || "/duyurular/".equals(path)) return "duyurular";
        } catch (URISyntaxException ignored) {}
        return null;
    }
}
