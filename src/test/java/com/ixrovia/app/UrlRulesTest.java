/*
 * Checks the static URL rules of WebPolicy and AdPlacementPolicy by feeding them literal addresses
 * and asserting each outcome. Each test covers one rule, with its accepted forms first and its
 * rejected ones after. The cases pin down case folding, default ports, user info, other ports,
 * encoded or raw control characters, query and fragment handling, and null input.
 */
package com.ixrovia.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** WebPolicy's and AdPlacementPolicy's rules, as their comments give them. */
public class UrlRulesTest {
    @Test
    public void trustsOnlyThePortalOverCanonicalHttps() {
        // Scheme and host match regardless of case, and the www host and an explicit :443 are
        // accepted. Rejected cases are plain http, another subdomain, user info, port 8443, a
        // zero-padded 0443, an encoded %0A and a raw tab in the path. Null gives false and does
        // not throw.
        assertTrue(WebPolicy.isTrusted("https://Portal.Example/ilanlar"));
        assertTrue(WebPolicy.isTrusted("https://www.portal.example:443/"));
        assertFalse(WebPolicy.isTrusted("http://portal.example/"));
        assertFalse(WebPolicy.isTrusted("https://app.portal.example/"));
        assertFalse(WebPolicy.isTrusted("https://user@portal.example/"));
        assertFalse(WebPolicy.isTrusted("https://portal.example:8443/"));
        assertFalse(WebPolicy.isTrusted("https://portal.example:0443/"));
        assertFalse(WebPolicy.isTrusted("https://portal.example/a%0Ab"));
        assertFalse(WebPolicy.isTrusted("https://portal.example/a\tb"));
        assertFalse(WebPolicy.isTrusted(null));
    }

    @Test
    public void handsOnHttpsMailAndPhoneLinksOnly() {
        // https, any-case mailto and tel pass. http, the intent scheme, user info, a non-default
        // port and an encoded %00 all fail.
        assertTrue(WebPolicy.isSafeExternal("https://maps.example/yer"));
        assertTrue(WebPolicy.isSafeExternal("MAILTO:destek@portal.example"));
        assertTrue(WebPolicy.isSafeExternal("tel:+905551112233"));
        assertFalse(WebPolicy.isSafeExternal("http://maps.example/"));
        assertFalse(WebPolicy.isSafeExternal("intent://scan#Intent;end"));
        assertFalse(WebPolicy.isSafeExternal("https://user@maps.example/"));
        assertFalse(WebPolicy.isSafeExternal("https://maps.example:8443/"));
        assertFalse(WebPolicy.isSafeExternal("https://maps.example/%00"));
    }

    @Test
    public void printsOnlyTheFixedAddresses() {
        // Surrounding spaces and upper case are tolerated, and both print schemes are accepted
        // with host current and an optional trailing slash. A query or another host is refused.
        assertTrue(WebPolicy.isNativePrint(" IXROVIA-PRINT://current "));
        assertTrue(WebPolicy.isNativePrint("yevmiye-print://current/"));
        assertFalse(WebPolicy.isNativePrint("yevmiye-print://current?copies=9"));
        assertFalse(WebPolicy.isNativePrint("yevmiye-print://other"));
        assertFalse(WebPolicy.isNativePrint(null));
    }

    @Test
    public void sharesWithoutSecretsAndNeverSensitivePages() {
        // Token, code and _csrf are removed while page and access_token stay, in their order, so
        // parameter names are matched whole and without case, not by substring.
        assertEquals("https://portal.example/ilanlar?page=2&access_token=a",
                WebPolicy.shareable("https://portal.example/ilanlar?page=2&Token=x&access_token=a&code=9&_csrf=c"));
        // The explicit :443 is dropped and the reset-token fragment is removed, while the son
        // fragment below is kept.
        assertEquals("https://portal.example/", WebPolicy.shareable("https://portal.example:443/#reset-token"));
        assertEquals("https://portal.example/duyurular#son", WebPolicy.shareable("https://portal.example/duyurular#son"));
        // A path with a percent-encoded character, /preset and an /admin page all give null, as
        // does any address off the portal.
        assertNull(WebPolicy.shareable("https://portal.example/hesap/%73ifre"));
        assertNull(WebPolicy.shareable("https://portal.example/preset"));
        assertNull(WebPolicy.shareable("https://portal.example/admin/kullanicilar"));
        assertNull(WebPolicy.shareable("https://maps.example/ilanlar"));
    }

    @Test
    public void bannersStayOffServicePages() {
        // Allowed on a portal content page. Refused under /api/, for app-ads.txt and offline.html,
        // and off the portal.
        assertTrue(AdPlacementPolicy.allowsBanner("https://portal.example/ilanlar"));
        assertFalse(AdPlacementPolicy.allowsBanner("https://portal.example/api/notifications"));
        assertFalse(AdPlacementPolicy.allowsBanner("https://portal.example/app-ads.txt"));
        assertFalse(AdPlacementPolicy.allowsBanner("https://portal.example/offline.html"));
        assertFalse(AdPlacementPolicy.allowsBanner("https://maps.example/"));
    }

    @Test
    public void interstitialsOnlyBetweenPublicSectionsOnceTheWaitsPass() {
        // A trailing slash on the source section is ignored. The same section, a target with a
        // query, or a deeper source page such as ilanlar/42 does not count as a move between
        // sections.
        assertTrue(AdPlacementPolicy.isPublicSectionTransition("https://portal.example/duyurular/", "https://portal.example/ilanlar"));
        assertFalse(AdPlacementPolicy.isPublicSectionTransition("https://portal.example/ilanlar", "https://portal.example/ilanlar/"));
        assertFalse(AdPlacementPolicy.isPublicSectionTransition("https://portal.example/ilanlar", "https://portal.example/duyurular?sayfa=2"));
        assertFalse(AdPlacementPolicy.isPublicSectionTransition("https://portal.example/ilanlar/42", "https://portal.example/duyurular"));

        String from = "https://portal.example/ilanlar";
        String to = "https://portal.example/duyurular";
        // Arguments are given by position. Against the first call, each of these blocks the ad:
        // false as the third, 59999 as the fourth, or 30001 as the sixth. A seventh of 120001 with
        // an eighth of 1 blocks; 120000 with 2 passes at a fourth of 300000, and 120000 with 3
        // fails at 900000.
        assertTrue(AdPlacementPolicy.canShowInterstitial(from, to, true, 60_000, 0, 20_000, 0, 0));
        assertFalse(AdPlacementPolicy.canShowInterstitial(from, to, false, 60_000, 0, 20_000, 0, 0));
        assertFalse(AdPlacementPolicy.canShowInterstitial(from, to, true, 59_999, 0, 20_000, 0, 0));
        assertFalse(AdPlacementPolicy.canShowInterstitial(from, to, true, 60_000, 0, 30_001, 0, 0));
        assertFalse(AdPlacementPolicy.canShowInterstitial(from, to, true, 300_000, 0, 20_000, 120_001, 1));
        assertTrue(AdPlacementPolicy.canShowInterstitial(from, to, true, 300_000, 0, 20_000, 120_000, 2));
        assertFalse(AdPlacementPolicy.canShowInterstitial(from, to, true, 900_000, 0, 20_000, 120_000, 3));
    }
}
