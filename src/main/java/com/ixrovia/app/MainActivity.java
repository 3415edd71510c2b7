/*
 * Shows the portal in a JavaScript-enabled WebView that fills the screen above a banner host, and
 * passes the rest of the work to helper classes. onCreate builds the layout, sends downloads to
 * DownloadCenter, creates the ads controller and the notification poller, arms any saved reminder
 * and asks for notification permission before it loads the start page. Every navigation goes
 * through PortalClient, which asks WebPolicy whether to print, keep the page, hand it to another
 * app or refuse it. The resume, pause and destroy callbacks are passed on to the ads controller
 * and the poller, and each menu id opens one native screen.
 */
package com.ixrovia.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The portal in a WebView, with the banner host under it and the native parts in its menu.
 */
public final class MainActivity extends Activity {
    /**
     * Fallback page, loaded whenever the launching or new intent carries no address that WebPolicy
     * trusts.
     */
    static final String HOME_URL = "https://portal.example/";
    /**
     * Menu item ids shared by onCreateOptionsMenu, onOptionsItemSelected and the tests. Each must
     * stay distinct, or a click reaches the wrong case.
     */
    static final int MENU_DOWNLOADS = 1;
    static final int MENU_REMINDER = 2;
    static final int MENU_SHARE = 3;
    static final int MENU_PRIVACY = 4;
    static final int MENU_NOTIFICATIONS = 5;

    /**
     * Set once in onCreate. The lifecycle and menu callbacks use these fields without null checks,
     * so they rely on onCreate having run first.
     */
    private WebView webView;
    private NativeAdsController ads;
    private ServerNotificationPoller poller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PortalClient());
        // The cookie is read for the download's own address, so the queued request can carry the
        // page's session. The file name is guessed from the Content-Disposition header, the
        // address and the MIME type.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                DownloadCenter.enqueue(this, url, userAgent, CookieManager.getInstance().getCookie(url),
                        URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength));
        // A height of 0 with weight 1 gives the WebView all the height left after the banner host
        // takes its wrap-content height.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bannerHost = new LinearLayout(this);
        root.addView(bannerHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Both controllers are created even when ads are not configured, because onResume, onPause
        // and onDestroy call them unconditionally. Only start() depends on the build flag.
        ads = new NativeAdsController(this, bannerHost);
        poller = new ServerNotificationPoller(this);
        ReminderSettings.ensureScheduled(this);
        if (BuildConfig.ADMOB_CONFIGURED) ads.start();
        // The request uses the poller's code. onRequestPermissionsResult passes every result on to
        // ReminderSettings, which decides which code it answers to.
        if (!ReminderSettings.hasNotificationPermission(this)) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    ServerNotificationPoller.PERMISSION_REQUEST_CODE);
        }
        // Loaded last, once the client and the ads controller exist, so the first page's events
        // find them in place.
        webView.loadUrl(startUrl(getIntent()));
    }

    /** The reminder's and the server notifications' taps open their page here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the launching one.
        setIntent(intent);
        webView.loadUrl(startUrl(intent));
    }

    private static String startUrl(Intent intent) {
        // A null intent gives null data, which goes through the same trust check. Anything
        // rejected falls back to HOME_URL.
        String data = intent == null ? null : intent.getDataString();
        return WebPolicy.isTrusted(data) ? data : HOME_URL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.onResume();
        // The poller is started on every resume and stopped on every pause, so polling runs only
        // while the activity is in front.
        poller.start();
    }

    @Override
    protected void onPause() {
        ads.onPause();
        poller.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases both controllers and then the WebView before the framework's own teardown.
        ads.onDestroy();
        poller.destroy();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ReminderSettings.onNotificationPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DOWNLOADS, Menu.NONE, "İndirilenler");
        menu.add(Menu.NONE, MENU_REMINDER, Menu.NONE, "Hatırlatıcı");
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Paylaş");
        menu.add(Menu.NONE, MENU_PRIVACY, Menu.NONE, "Gizlilik seçenekleri");
        menu.add(Menu.NONE, MENU_NOTIFICATIONS, Menu.NONE, "Bildirim ayarları");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true to consume the click; unknown ids go to the framework.
        switch (item.getItemId()) {
            case MENU_DOWNLOADS: DownloadCenter.show(this); return true;
            case MENU_REMINDER: ReminderSettings.showSettingsDialog(this); return true;
            case MENU_SHARE: sharePage(); return true;
            case MENU_PRIVACY: ads.showPrivacyOptions(); return true;
            case MENU_NOTIFICATIONS: ReminderSettings.openNotificationSettings(this); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    private void sharePage() {
        // shareable gives the text to share, or null for a page that must not be shared. A null
        // shows a toast and starts nothing.
        String url = WebPolicy.shareable(webView.getUrl());
        if (url == null) {
            Toast.makeText(this, "Bu sayfa paylaşılamaz", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(send, "Sayfayı paylaş"));
    }

    private void printPage() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // A page with no title yet is printed under a fixed name instead of null.
        String title = webView.getTitle() == null ? "Yevmiye" : webView.getTitle();
        printManager.print(title, webView.createPrintDocumentAdapter(title), new PrintAttributes.Builder().build());
    }

    private final class PortalClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Checked in order: the print address first, then trusted pages, then addresses
            // another app may open.
            String url = request.getUrl().toString();
            if (WebPolicy.isNativePrint(url)) {
                printPage();
                return true;
            }
            if (WebPolicy.isTrusted(url)) {
                // Only main-frame navigations reach the ads controller, together with whether a
                // user gesture started them. Returning false lets the WebView load the page
                // itself.
                if (request.isForMainFrame()) ads.onMainFrameNavigation(url, request.hasGesture());
                return false;
            }
            if (WebPolicy.isSafeExternal(url)) {
                // A missing handler is reported with a toast instead of crashing. In either case
                // the WebView does not load the address.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(MainActivity.this, "Bu bağlantıyı açacak uygulama bulunamadı", Toast.LENGTH_SHORT).show();
                }
            }
            // Anything neither trusted nor safe to hand on is refused.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Page start and finish are forwarded to the ads controller with the address of each
            // page.
            ads.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ads.onPageFinished(url);
        }
    }
}
