/*
 * Checks MainActivity's start-up state, which addresses its intent may open, how taps on links are
 * routed, and each menu action, using the shared helpers to start the activity and tap links.
 * Printing goes through a shadow that only counts the jobs handed to the print service.
 */
package com.ixrovia.app;

import static com.ixrovia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensThePortalHomeWithItsMenuAndAsksForNotifications() {
        MainActivity activity = start(null);
        // Start-up loads the home page with JavaScript on, keeps the banner host hidden and asks
        // for notification permission under the poller's request code.
        assertEquals(MainActivity.HOME_URL, webView(activity).getUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, bannerHost(activity).getVisibility());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ServerNotificationPoller.PERMISSION_REQUEST_CODE, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        Menu menu = new RoboMenu(activity);
        // onCreateOptionsMenu must return true for the menu to be shown.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("İndirilenler", menu.findItem(MainActivity.MENU_DOWNLOADS).getTitle());
        assertEquals("Bildirim ayarları", menu.findItem(MainActivity.MENU_NOTIFICATIONS).getTitle());
        // Exactly five items: downloads, reminder, share, privacy and notification settings.
        assertEquals(5, menu.size());
    }

    @Test
    public void armsAnEnabledReminderAtStartAndSkipsTheAsk() {
        Context context = RuntimeEnvironment.getApplication();
        ReminderSettings.enable(context, 7, 30); // no permission yet: saved, not armed
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Granting permission before start lets onCreate's ensureScheduled arm the saved time, and
        // no permission request follows.
        grantNotifications();
        MainActivity activity = start(null);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void opensOnlyTrustedAddressesGivenByItsIntent() {
        assertEquals("https://portal.example/bildirimler", webView(start("https://portal.example/bildirimler")).getUrl());
        // An address on an untrusted host is ignored, and the home page loads instead.
        assertEquals(MainActivity.HOME_URL, webView(start("https://evil.example/bildirimler")).getUrl());
    }

    @Test
    public void keepsTrustedLinksHandsSafeOnesOnAndRefusesTheRest() {
        MainActivity activity = start(null);
        WebView web = webView(activity);
        // false means the WebView keeps the load itself. A subdomain of the portal counts as
        // trusted and starts no activity.
        assertFalse(tap(web, "https://www.portal.example/ilanlar"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A phone address is handed on as an ACTION_VIEW intent with the same data.
        assertTrue(tap(web, "tel:+905551112233"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("tel:+905551112233", external.getDataString());

        // Plain HTTP on the portal host and a script address are both refused: the tap is consumed
        // and no activity starts.
        assertTrue(tap(web, "http://portal.example/ilanlar"));
        assertTrue(tap(web, "javascript:alert(1)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printsThePageOnThePrintAddress() {
        MainActivity activity = start(null);
        // The print address is matched with mixed case in its scheme. It is consumed and yields
        // one print job.
        assertTrue(tap(webView(activity), "Yevmiye-Print://current/"));
        assertEquals(1, RecordingPrintManager.jobs);
        // Printing does not hand the address to another app.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharesACleanAddressAndNotASensitivePage() {
        // The token parameter is dropped from the shared text, while the other parameter and the
        // fragment stay.
        MainActivity activity = start("https://portal.example/ilanlar?page=2&token=x#top");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://portal.example/ilanlar?page=2#top", send.getStringExtra(Intent.EXTRA_TEXT));

        // A notification's tap brings the open activity to another page.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://portal.example/sifre-yenile")));
        // For the newly opened page shareable gives null, so only the toast appears.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SHARE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Bu sayfa paylaşılamaz", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsThePrivacyOptions() {
        MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_PRIVACY);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The privacy item opens a dialog titled with the menu's own label.
        assertEquals("Gizlilik seçenekleri", shadowOf(form).getTitle());
    }

    @Test
    public void opensTheAppsNotificationSettings() {
        MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_NOTIFICATIONS);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent names this app's package, so the system opens this app's page.
        assertEquals("com.ixrovia.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Android's print service is not part of the host: this counts the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read the count after the print call reaches the shadow.
         */
        static int jobs;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Returns no job; printPage does not use the result.
            jobs++;
            return null;
        }
    }
}
