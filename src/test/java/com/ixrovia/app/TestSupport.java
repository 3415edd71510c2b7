/*
 * Drives MainActivity under Robolectric and reads back what it shows. start and startWith build
 * the activity through its lifecycle, run the main looper, then answer any activity it started
 * with a cancel. webView and bannerHost pick views by their position in the activity's root
 * layout. tap and load call the WebView's registered client directly, in place of a real WebView.
 * texts, withText and find walk the view tree depth-first, and waitFor polls for work done on
 * other threads.
 */
package com.ixrovia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does and reads what it shows. */
final class TestSupport {
    private TestSupport() { }

    /**
     * With data, the string is parsed and set as the intent's data; null leaves the intent with no
     * data.
     */
    static MainActivity start(String data) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (data != null) intent.setData(Uri.parse(data));
        return startWith(intent);
    }

    static MainActivity startWith(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, and idle() then
        // runs the tasks posted during those steps, before any started activity is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // Android's ask for the notification permission, which the user closes unanswered.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes that intent, so only the first started activity is
        // answered; when nothing was started, no result is delivered.
        if (ask != null) shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        return activity;
    }

    /**
     * Relies on the root layout holding the WebView at index 0 and the banner host at index 1;
     * reordering them breaks these casts.
     */
    static WebView webView(Activity activity) {
        return (WebView) content(activity).getChildAt(0);
    }

    static ViewGroup bannerHost(Activity activity) {
        return (ViewGroup) content(activity).getChildAt(1);
    }

    /**
     * The first child of android.R.id.content is the layout the activity set as its content.
     */
    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps a link: the WebView asks its client whether to load it. */
    static boolean tap(WebView webView, String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, so the client treats
        // it as a user's tap on the top-level page.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // True means the client handled the URL itself and the WebView does not load it; false
        // lets the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** The page loads: the WebView reports its start and its end. */
    static void load(WebView webView, String url) {
        // Start and finish are reported back to back with a null favicon; anything the client
        // posts to the main looper waits for idle().
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    static void grantNotifications() {
        // Affects only permission checks made after this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static void idle() {
        // Runs every main-looper task due now, not tasks scheduled for later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Pre-order, so a parent's text comes before its children's; subclasses such as Button
        // count, and hidden views are included.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static View withText(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string; the first
        // match in pre-order is returned, or null when none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The root itself is checked first, and subclasses of type match.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits up to 20 s for work on other threads, such as a request to the stand-in server. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each 50 ms sleep, so one that already holds returns at
        // once. The main looper is not idled while waiting, so work posted to it does not run.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
