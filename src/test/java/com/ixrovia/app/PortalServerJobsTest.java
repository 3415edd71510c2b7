/*
 * Runs the poller and the ads controller against a portal server that `mvn test` starts next to
 * the tests, and waits on real threads for their results. The poller tests check that delivery
 * needs both a session cookie and the notification permission, that a stored cursor moves past
 * each posted item, and that one queued poll survives pause and resume. The ads tests change the
 * settings file the server answers with and restore it in finally blocks. They then check the
 * banner host and the interstitial dialog as the settings and the timing rules change.
 */
package com.ixrovia.app;

import static com.ixrovia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs that talk to the stand-in portal server, which `mvn test` starts beside the tests. */
@RunWith(RobolectricTestRunner.class)
public class PortalServerJobsTest {
    /**
     * The file behind the server's ad settings; writing it changes what the next config fetch
     * gets.
     */
    private static final Path ADS_SETTINGS = Path.of("target/portal/mobile-ads.json");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pollerPostsEachServedItemAboveTheCursorAndMovesIt() throws Exception {
        grantNotifications();
        // With the cursor at 3, two items are posted and the cursor ends at 8. From 0, the same
        // server gives three.
        cursor().edit().putLong("last_delivered_id", 3).commit();
        CookieManager.getInstance().setCookie("https://portal.example/", "oturum=abc");
        start(null);
        // waitFor repeats the check because the fetch finishes on another thread.
        waitFor(() -> cursor().getLong("last_delivered_id", 0) == 8);
        List<String> titles = new ArrayList<>();
        for (Notification posted : notifications()) titles.add(posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Puantaj onaylandı", "Ödeme"), titles);
        Notification last = notifications().get(1);
        assertEquals(ServerNotificationPoller.CHANNEL_ID, last.getChannelId());
        // The last notification's tap opens the notifications page.
        assertEquals("https://portal.example/bildirimler", shadowOf(last.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void pollerSendsNothingWithoutASessionAndGoesOnAfterLogin() throws Exception {
        grantNotifications();
        start(null);
        // Without a cookie, a poll completes and queues the next one, but posts nothing and leaves
        // the cursor at 0.
        awaitNextPoll();
        assertTrue(notifications().isEmpty());
        assertEquals(0, cursor().getLong("last_delivered_id", 0));

        CookieManager.getInstance().setCookie("https://portal.example/", "oturum=abc");
        // Idling the looper for 30 s runs the queued poll, which now finds the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> cursor().getLong("last_delivered_id", 0) == 8);
        assertEquals(3, notifications().size());
    }

    @Test
    public void pollerKeepsTheCursorUntilNotificationsAreAllowed() throws Exception {
        // With a session but no permission, items are held back and the cursor stays, so they are
        // delivered once permission is granted.
        CookieManager.getInstance().setCookie("https://portal.example/", "oturum=abc");
        start(null);
        awaitNextPoll();
        assertTrue(notifications().isEmpty());
        assertEquals(0, cursor().getLong("last_delivered_id", 0));

        grantNotifications();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> cursor().getLong("last_delivered_id", 0) == 8);
        assertEquals(3, notifications().size());
    }

    @Test
    public void pollerKeepsOneChainWhenTheAppComesBackWithinAnInterval() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        awaitNextPoll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The moment of return. A poll queued before the pause would fall within 30 s of it.
        long back = SystemClock.uptimeMillis();
        app.pause().resume();
        // The poll queued before the pause is gone: the next one is a full interval after the return.
        waitFor(() -> {
            idle();
            // 29 s rather than 30 leaves slack for the gap between reading back and queueing the
            // poll.
            return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() >= back + 29_000;
        });
    }

    @Test
    public void bannerShowsOnAllowedPagesWhenTheConfigTurnsItOn() throws Exception {
        MainActivity activity = start(null);
        ViewGroup host = bannerHost(activity);
        // The banner appears only after the config answer arrives, so the check repeats until it
        // does.
        load(webView(activity), "https://portal.example/ilanlar");
        waitFor(() -> {
            idle();
            return host.getVisibility() == View.VISIBLE;
        });
        assertEquals(List.of("Reklam"), texts(host));

        load(webView(activity), "https://portal.example/api/durum");
        // The API path is a page where the banner is hidden, and this is checked at once after the
        // load.
        assertEquals(View.GONE, host.getVisibility());
    }

    @Test
    public void adsStayHiddenWhenTheConfigTurnsThemOff() throws Exception {
        String served = Files.readString(ADS_SETTINGS);
        // Turns ads off as a whole while both formats stay on.
        Files.writeString(ADS_SETTINGS, "{\"enabled\": false, \"banner_enabled\": true, \"interstitial_enabled\": true}");
        try {
            MainActivity activity = start(null);
            load(webView(activity), "https://portal.example/ilanlar");
            // The config's answer comes back to the main thread.
            long end = System.currentTimeMillis() + 5_000;
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(50);
            // The loop waits up to 5 s for the answer to be posted, and idle then runs it before
            // the host is checked.
            idle();
            assertEquals(View.GONE, bannerHost(activity).getVisibility());
            assertEquals(0, bannerHost(activity).getChildCount());
        } finally {
            Files.writeString(ADS_SETTINGS, served);
        }
    }

    /** The controller's clock follows the looper's here, so each minute between config refreshes passes at once. */
    @Test
    @Config(instrumentedPackages = "com.ixrovia.app.NativeAdsController")
    public void adsComeBackWhenALaterConfigTurnsThemOn() throws Exception {
        String served = Files.readString(ADS_SETTINGS);
        // Banner off but interstitial on: the dialog may show while the host gets no child.
        Files.writeString(ADS_SETTINGS, "{\"enabled\": true, \"banner_enabled\": false, \"interstitial_enabled\": true}");
        try {
            MainActivity activity = start(null);
            ViewGroup host = bannerHost(activity);
            WebView web = webView(activity);
            load(web, "https://portal.example/ilanlar");
            // This clock starts near 0, so the first fetch waits for the page that finishes a minute on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            load(web, "https://portal.example/ilanlar");
            waitFor(() -> {
                idle();
                // Once the config is in, a tap stays in the WebView and an interstitial dialog
                // appears.
                return !tap(web, "https://portal.example/duyurular") && ShadowAlertDialog.getLatestAlertDialog() != null;
            });
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals(0, host.getChildCount());

            // Each later write takes effect only at a refresh a minute on, which
            // refreshAMinuteLater waits out.
            Files.writeString(ADS_SETTINGS, served);
            refreshAMinuteLater(web, host, View.VISIBLE);
            Files.writeString(ADS_SETTINGS, "{\"enabled\": false, \"banner_enabled\": true, \"interstitial_enabled\": true}");
            refreshAMinuteLater(web, host, View.GONE);
            Files.writeString(ADS_SETTINGS, served);
            refreshAMinuteLater(web, host, View.VISIBLE);
            // After ads go off and on again, the banner view is visible again and interstitials
            // still show.
            assertEquals(View.VISIBLE, host.getChildAt(0).getVisibility());
            assertFalse(tap(web, "https://portal.example/duyurular"));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            Files.writeString(ADS_SETTINGS, served);
        }
    }

    @Test
    public void interstitialShowsOnASectionChangeOnlyOnceTheWaitsPass() throws Exception {
        MainActivity activity = start(null);
        // Taken right after start, close to when the ads session began; the later wait counts from
        // it.
        long sessionStart = System.currentTimeMillis();
        WebView web = webView(activity);
        load(web, MainActivity.HOME_URL);
        waitFor(() -> {
            idle();
            return bannerHost(activity).getVisibility() == View.VISIBLE; // ads are ready
        });
        // A section change early in the session shows no interstitial.
        assertFalse(tap(web, "https://portal.example/ilanlar"));
        load(web, "https://portal.example/ilanlar");
        assertFalse(tap(web, "https://portal.example/duyurular"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Sleeps in real time until the first-interstitial delay plus 500 ms has passed since
        // start. Math.max keeps the sleep from going negative when that point is already behind.
        Thread.sleep(Math.max(0, sessionStart + AdPlacementPolicy.FIRST_INTERSTITIAL_DELAY_MS + 500 - System.currentTimeMillis()));
        // The next section change after the wait shows the ad dialog.
        assertFalse(tap(web, "https://portal.example/duyurular"));
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals("Reklam", shadowOf(ad).getMessage().toString());
    }

    private SharedPreferences cursor() {
        // Name and key must match the ones the poller uses for its cursor.
        return context.getSharedPreferences("server_notification_cursor", Context.MODE_PRIVATE);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void refreshAMinuteLater(WebView web, ViewGroup host, int visibility) throws InterruptedException {
        // 61 s moves past the one-minute gap between config refreshes, and the load then triggers
        // the next fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        load(web, "https://portal.example/ilanlar");
        waitFor(() -> {
            idle();
            return host.getVisibility() == visibility;
        });
    }

    /** A finished poll queues the next one 30 s on. */
    private static void awaitNextPoll() throws InterruptedException {
        // 29 s leaves a second of slack against the 30 s interval.
        long due = SystemClock.uptimeMillis() + 29_000;
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= due);
    }
}
