/*
 * Static checks that decide which URLs count as the app's own pages, which links may open outside
 * the app, which addresses trigger native printing, and how a page URL is cleaned before sharing.
 * isTrusted(), isSafeExternal() and shareable() all go through parse(), which rejects null, raw
 * control characters and malformed syntax. isTrusted() and isSafeExternal() also reject
 * percent-encoded NUL, LF, CR and tab. shareable() builds on isTrusted() and then strips sensitive
 * paths, query parameters and fragments.
 */
package com.ixrovia.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * URL checks for trusted pages, external links, native printing and sharing.
 */
public final class WebPolicy {
    /**
     * Hosts are compared exactly after lowercasing, so no subdomain other than the www form is
     * trusted.
     */
    private static final String[] TRUSTED = {"portal.example", "www.portal.example"};

    private WebPolicy() {
    }

    public static boolean isTrusted(String raw) {
        URI uri = parse(raw);
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        if (uri.getUserInfo() != null || hasEncodedControl(raw)) return false;
        if ((uri.getPort() != -1 && uri.getPort() != 443) || hasNonCanonicalPort(raw)) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        for (String trusted : TRUSTED) {
            if (trusted.equals(host)) return true;
        }
        return false;
    }

    public static boolean isSafeExternal(String raw) {
        URI uri = parse(raw);
        if (uri == null || uri.getScheme() == null || hasControl(raw) || hasEncodedControl(raw)) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        // HTTPS links need a host and no user info, and may use only the default port. mailto and
        // tel are accepted by scheme alone, and every other scheme, plain http included, is
        // refused.
        if ("https".equals(scheme)) {
            return uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getHost() != null;
        }
        return "mailto".equals(scheme) || "tel".equals(scheme);
    }

    /**
     * Accepts only the fixed print addresses for the current page; no options are read from the URL.
     */
    public static boolean isNativePrint(String raw) {
        if (raw == null) return false;
        String normalized = raw.trim().toLowerCase(Locale.US);
        // After trimming and lowercasing, the whole string must equal one of four literals, so any
        // query, extra path or other host is refused.
        return normalized.equals("ixrovia-print://current")
                || normalized.equals("ixrovia-print://current/")
                || normalized.equals("yevmiye-print://current")
                || normalized.equals("yevmiye-print://current/");
    }

    /**
     * Returns a clean HTTPS address for a trusted page, or null for sensitive paths. Secret query
     * parameters and fragments containing "token" are dropped.
     */
    public static String shareable(String raw) {
        URI uri = parse(raw);
        if (!isTrusted(raw) || uri == null) return null;
        // The raw path keeps its percent-encoding for the output, while the decoded path is used
        // for the checks, so "/re%73et" is caught as "/reset".
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String decoded = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        String checked = decoded.toLowerCase(Locale.US);
        // Matching is by substring on the decoded path, so "/presets" is also refused because it
        // contains "reset".
        if (checked.contains("sifre") || checked.contains("reset") || checked.contains("dogrula")
                || checked.contains("verify") || checked.startsWith("/admin")) return null;
        StringBuilder query = new StringBuilder();
        if (uri.getRawQuery() != null) {
            for (String part : uri.getRawQuery().split("&")) {
                // A part without "=" counts as a bare name. Names are compared lowercased and
                // exactly, so "Token=1" is dropped but "token_id=1" is kept, and kept parts keep
                // their order and encoding.
                String name = part.contains("=") ? part.substring(0, part.indexOf('=')) : part;
                String key = name.toLowerCase(Locale.US);
                if (key.equals("token") || key.equals("_csrf") || key.equals("password")
                        || key.equals("key") || key.equals("code")) continue;
                if (query.length() > 0) query.append('&');
                query.append(part);
            }
        }
        String fragment = uri.getRawFragment();
        if (fragment != null && fragment.toLowerCase(Locale.US).contains("token")) fragment = null;
        // The URL is rebuilt from host and path only. isTrusted() already excludes user info, and
        // the port, which can only be absent or 443, is dropped.
        StringBuilder shareable = new StringBuilder("https://").append(uri.getHost()).append(path);
        if (query.length() > 0) shareable.append('?').append(query);
        if (fragment != null) shareable.append('#').append(fragment);
        return shareable.toString();
    }

    private static URI parse(String raw) {
        if (raw == null || hasControl(raw)) return null;
        try {
            return new URI(raw);
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    private static boolean hasNonCanonicalPort(String raw) {
        int start = raw.indexOf("://");
        if (start < 0) return false;
        start += 3;
        int slash = raw.indexOf('/', start);
        String authority = raw.substring(start, slash < 0 ? raw.length() : slash);
        int colon = authority.lastIndexOf(':');
        return colon >= 0 && !"443".equals(authority.substring(colon + 1));
    }

    private static boolean hasControl(String value) {
        if (value == null) return true;
        for (int i = 0; i < value.length(); i++) {
            // Characters below 0x20 and DEL count as control characters.
            if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7F) return true;
        }
        return false;
    }

    private static boolean hasEncodedControl(String value) {
        String checked = value == null ? "" : value.toLowerCase(Locale.US);
        // The input is lowercased first, so "%0A" and "%0D" match as well.
        return checked.contains("%00") || checked.contains("%0a")
                || checked.contains("%0d") || checked.contains("%09");
    }
}
