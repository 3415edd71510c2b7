/*
 * Keeps banner and interstitial ads off until two gates open: UMP consent and a remote JSON switch
 * fetched on a single background thread. start() launches the config fetch and the consent update
 * at the same time. Both paths end in beginIfAllowed, which initializes the Mobile Ads SDK once
 * and creates whichever ad types the config turned on. The page callbacks record the active URL
 * and entry times, hide the banner while a page loads, and hand those values to AdPlacementPolicy,
 * which decides when the banner shows and when an interstitial may appear. Fetch results are
 * posted to the main-thread handler instead of written from the worker. onDestroy sets a flag that
 * later callbacks check before they touch state.
 */
package com.ixrovia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Owns the Android ad lifecycle: banner and interstitial ads are only loaded
 * once consent allows it and the remote configuration enables them.
 */
public final class NativeAdsController {
    /**
     * The JSON switch endpoint, read only by refreshRemoteConfig. Redirects are not followed.
     */
    private static final String CONFIG_URL = "https://ledger.example/api/mobile-ads";
    /**
     * Background shared by the host container and the banner view.
     */
    private static final int DARK = Color.rgb(12, 18, 35);

    private final Activity activity;
    private final ViewGroup host;
    /**
     * Config results are posted through this handler so the flag fields are written on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued fetches one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ConsentInformation consentInformation;

    private boolean started;
    private boolean adsReady;
    /**
     * These three mirror the last applied config and stay false until the first fetch finishes.
     * Consent alone therefore never starts ads.
     */
    private boolean enabled;
    private boolean bannerEnabled;
    private boolean interstitialEnabled;

    private AdView banner;
    private InterstitialAd interstitial;
    /**
     * Zero until the first config is applied, so the first TTL check always fetches. It is set
     * only when a result is applied, so refreshes requested while a fetch is still in flight queue
     * further fetches.
     */
    private long configLoadedAt;
    /**
     * Set once by onDestroy. Entry points and async callbacks test it so that work arriving late
     * does nothing.
     */
    private volatile boolean destroyed;

    private String previousUrl;
    private String activeUrl;
    /**
     * Timing inputs for AdPlacementPolicy. lastInterstitialAt and interstitialCount stay 0 until
     * the first interstitial is shown.
     */
    private long sessionStartedAt;
    private long pageEnteredAt;
    private long lastInterstitialAt;
    private int interstitialCount;

    public NativeAdsController(Activity activity, ViewGroup host) {
        this.activity = activity;
        this.host = host;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // The host starts hidden and stays hidden until syncBannerVisibility finds every condition
        // met.
        host.setVisibility(View.GONE);
        host.setBackgroundColor(DARK);
    }

    /**
     * Idempotent. The config fetch is asynchronous, so when consent finishes first, beginIfAllowed
     * sees enabled as false and returns. The posted config result then calls beginIfAllowed again.
     */
    public void start() {
        if (started) return;
        started = true;
        sessionStartedAt = System.currentTimeMillis();
        refreshRemoteConfig(false);
        requestConsent();
    }

    private void requestConsent() {
        if (destroyed || activity.isFinishing()) return;
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();

        // Both the success path and the failure path end in beginIfAllowed. A failed update still
        // has to pass canRequestAds there, so a failure does not by itself allow ads.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            () -> {
                if (destroyed || activity.isFinishing()) return;
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity,
                    formError -> { if (!destroyed) beginIfAllowed(); }
                );
            },
            formError -> { if (!destroyed) beginIfAllowed(); }
        );
    }

    private void beginIfAllowed() {
        if (destroyed || activity.isFinishing()) return;
        if (!consentInformation.canRequestAds() || !enabled ||
            (!bannerEnabled && !interstitialEnabled)) {
            return;
        }
        // This is set before initialization finishes, so later config refreshes that call here
        // again never initialize twice or recreate ads. Nothing clears the flag; a refresh adds
        // the ad types that it turns on itself.
        if (adsReady) return;
        adsReady = true;
        // The flags are read again inside the init callback, so a config change that lands during
        // initialization is honored.
        MobileAds.initialize(activity, initializationStatus -> {
            if (destroyed || activity.isFinishing()) return;
            if (bannerEnabled) createBanner();
            if (interstitialEnabled) loadInterstitial();
            syncBannerVisibility();
        });
    }

    public void showPrivacyOptions() {
        if (destroyed || activity.isFinishing()) return;
        // Errors from the privacy form are ignored.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {});
    }

    public void onPageStarted(String url) {
        if (destroyed) return;
        // Hide the banner while the next page is loading.
        host.setVisibility(View.GONE);
        // Reloading the same URL keeps the earlier entry time, and previousUrl is not shifted.
        if (url == null || url.equals(activeUrl)) return;
        previousUrl = activeUrl;
        activeUrl = url;
        pageEnteredAt = System.currentTimeMillis();
    }

    public void onPageFinished(String url) {
        if (destroyed) return;
        // A finish that doesn't match the URL recorded by onPageStarted leaves the banner hidden
        // from that start.
        if (url == null || !url.equals(activeUrl)) return;
        // Refresh the remote configuration at most once a minute.
        if (System.currentTimeMillis() - configLoadedAt >= AdPlacementPolicy.CONFIG_TTL_MS) {
            refreshRemoteConfig(false);
        }
        syncBannerVisibility();
    }

    public void onMainFrameNavigation(String url, boolean hasGesture) {
        if (destroyed) return;
        long now = System.currentTimeMillis();
        // The interstitial is taken only when one has finished loading. Loading is not started
        // from here.
        if (!adsReady || !enabled || !interstitialEnabled || interstitial == null) return;
        if (!AdPlacementPolicy.canShowInterstitial(
            activeUrl, url, hasGesture, now, sessionStartedAt,
            pageEnteredAt, lastInterstitialAt, interstitialCount
        )) {
            return;
        }

        // The reference is cleared before show, so a second navigation can't show the same ad. The
        // timestamp and count advance even if showing fails.
        InterstitialAd loaded = interstitial;
        interstitial = null;
        lastInterstitialAt = now;
        interstitialCount++;
        // Dismissal and failure both start loading the next interstitial. loadInterstitial
        // re-checks the destroyed flag and the config flags.
        loaded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() { loadInterstitial(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError adError) { loadInterstitial(); }
        });
        loaded.show(activity);
    }

    private void createBanner() {
        if (destroyed || banner != null || activity.isFinishing()) return;
        banner = new AdView(activity);
        banner.setAdUnitId(BuildConfig.ADMOB_BANNER_ID);

        // Worked example of the width: the host is not laid out yet (width 0), so the screen width
        // of 1080px is used. Subtract 32px of padding to get 1048px, divide by density 2.625 to
        // get 399.2, and round to 399dp. Math.max keeps the width at least 1 when the padding eats
        // the whole width.
        int widthPx = host.getWidth();
        if (widthPx <= 0) widthPx = activity.getResources().getDisplayMetrics().widthPixels;
        int padding = host.getPaddingLeft() + host.getPaddingRight();
        int usablePx = widthPx - padding;
        float density = activity.getResources().getDisplayMetrics().density;
        int adWidth = Math.max(1, Math.round(usablePx / density));

        banner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            activity,
            adWidth
        ));
        banner.setBackgroundColor(DARK);
        banner.setAdListener(new AdListener() {
            // This hides only the host. Later syncBannerVisibility calls check that the banner
            // exists, not whether it loaded, so they can show the host again.
            @Override public void onAdFailedToLoad(LoadAdError error) {
                host.setVisibility(View.GONE);
            }
        });
        // Clearing the host first leaves the banner as its only child.
        host.removeAllViews();
        host.addView(banner, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        banner.loadAd(new AdRequest.Builder().build());
        syncBannerVisibility();
    }

    private void syncBannerVisibility() {
        // The banner shows only when the controller is alive, the SDK has started, both config
        // flags are on, a banner exists, and AdPlacementPolicy accepts the active URL.
        boolean visible = !destroyed && adsReady && enabled && bannerEnabled && banner != null &&
            activeUrl != null && AdPlacementPolicy.allowsBanner(activeUrl);
        host.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadInterstitial() {
        // A failed load is not retried here. The next attempt comes from a later config refresh or
        // from dismissing or failing to show an ad.
        if (destroyed || !adsReady || !enabled || !interstitialEnabled || !consentInformation.canRequestAds()) return;
        InterstitialAd.load(
            activity,
            BuildConfig.ADMOB_INTERSTITIAL_ID,
            new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) {
                    if (!destroyed) interstitial = ad;
                }

                @Override public void onAdFailedToLoad(LoadAdError error) {
                    if (!destroyed) interstitial = null;
                }
            }
        );
    }

    private void refreshRemoteConfig(boolean force) {
        // Each caller shown passes false, so this TTL check always applies.
        if (!force && System.currentTimeMillis() - configLoadedAt < AdPlacementPolicy.CONFIG_TTL_MS) return;
        executor.execute(() -> {
            boolean remoteEnabled = false;
            boolean remoteBanner = false;
            boolean remoteInterstitial = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
                // A redirect returns a 3xx code, fails the 200 check below, and so turns ads off.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(4_000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                int responseCode = connection.getResponseCode();
                String contentType = connection.getContentType();
                // The request counts only with a 200 status and a content type that contains
                // "json". Anything else is thrown into the catch that turns everything off.
                if (responseCode != 200 || contentType == null ||
                    !contentType.toLowerCase().contains("json")) {
                    throw new IllegalStateException("config unavailable");
                }
                String body = readAll(connection.getInputStream());
                JSONObject config = new JSONObject(body);
                remoteEnabled = config.optBoolean("enabled", false);
                remoteBanner = config.optBoolean("banner_enabled", false);
                remoteInterstitial = config.optBoolean("interstitial_enabled", false);
            } catch (Exception ignored) {
                // Any transport or schema failure leaves ads off.
                remoteEnabled = false;
                remoteBanner = false;
                remoteInterstitial = false;
            } finally {
                if (connection != null) connection.disconnect();
            }

            // Copied into effectively final locals so the main-thread lambda can capture them.
            boolean nextEnabled = remoteEnabled;
            boolean nextBanner = remoteBanner;
            boolean nextInterstitial = remoteInterstitial;
            main.post(() -> {
                if (destroyed || activity.isFinishing()) return;
                configLoadedAt = System.currentTimeMillis();
                enabled = nextEnabled;
                bannerEnabled = nextBanner;
                interstitialEnabled = nextInterstitial;
                // Disabling keeps the banner view and adsReady. It only hides the host and the
                // banner and drops any loaded interstitial. Once ads have started, beginIfAllowed
                // returns early, so enabling again creates a missing banner, reloads a dropped
                // interstitial and shows the banner view here.
                if (enabled && (bannerEnabled || interstitialEnabled)) {
                    // Captured before beginIfAllowed runs. On a first start, beginIfAllowed only
                    // sets adsReady and leaves ad creation to the SDK init callback, so the steps
                    // below are skipped. That keeps ads from being created before initialization.
                    boolean adsStarted = adsReady && consentInformation.canRequestAds();
                    beginIfAllowed();
                    if (adsStarted && bannerEnabled) createBanner();
                    if (adsStarted && interstitialEnabled && interstitial == null) loadInterstitial();
                    // Undoes the banner view's GONE set when an earlier config turned ads off.
                    if (banner != null) banner.setVisibility(View.VISIBLE);
                    syncBannerVisibility();
                } else {
                    host.setVisibility(View.GONE);
                    if (banner != null) banner.setVisibility(View.GONE);
                    interstitial = null;
                }
            });
        });
    }

    /**
     * Lines are joined without separators. JSON tolerates this, because raw newlines can only be
     * whitespace between tokens.
     */
    private static String readAll(InputStream inputStream) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            inputStream,
            StandardCharsets.UTF_8
        ))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    public void onResume() {
        if (destroyed) return;
        if (banner != null) banner.resume();
        // Subject to the TTL, so frequent resumes don't refetch.
        refreshRemoteConfig(false);
    }

    public void onPause() {
        if (!destroyed && banner != null) banner.pause();
    }

    public void onDestroy() {
        destroyed = true;
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
        // shutdownNow interrupts a fetch in progress. Removing the handler callbacks drops any
        // result already posted but not yet applied.
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
