/*
 * Fetches notifications from a JSON endpoint on a fixed delay and posts each new item as a system
 * notification that reopens MainActivity. start() runs poll() at once. poll() hands the request to
 * a single background thread, and each finished request calls scheduleNext(), which queues the
 * next poll on the main looper 30 seconds later, so polls form one chain. The highest delivered id
 * is kept in private SharedPreferences and sent as the since parameter, so a restart does not post
 * the same items again. stop() pauses the chain, and destroy() ends it for good, after which
 * start() does nothing.
 */
package com.ixrovia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the server for new notifications while the activity is running and posts
 * every item newer than the last delivered id.
 */
public final class ServerNotificationPoller {
    public static final int PERMISSION_REQUEST_CODE = 7811;
    public static final String CHANNEL_ID = "server_notifications";
    private static final String PREFS = "server_notification_cursor";
    private static final String KEY_LAST_ID = "last_delivered_id";
    private static final String ENDPOINT = "https://portal.example/api/notifications";
    private static final long INTERVAL_MS = 30_000;
    private static final int REQUEST_BASE = 7810;

    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel the queued poll.
     */
    private final Runnable pollTask = this::poll;
    private boolean running;
    /**
     * Both stop() and destroy() clear running, but destroyed is never reset, so a destroyed poller
     * cannot be restarted.
     */
    private boolean destroyed;

    public ServerNotificationPoller(MainActivity activity) {
        this.activity = activity;
        ensureChannel(activity);
    }

    public void start() {
        if (destroyed || running) return;
        running = true;
        // The first poll runs immediately rather than after INTERVAL_MS.
        poll();
    }

    /**
     * Clears the flag and drops the queued poll. A request in flight does not schedule another,
     * and if start() runs first, scheduleNext keeps one queued poll for both.
     */
    public void stop() {
        running = false;
        main.removeCallbacks(pollTask);
    }

    public void destroy() {
        destroyed = true;
        running = false;
        main.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the worker thread. poll() checks destroyed before it submits
        // anything, so nothing later is handed to the shut-down executor.
        io.shutdownNow();
    }

    private void poll() {
        if (!running || destroyed) return;
        io.execute(() -> {
            try {
                // The request reuses the WebView session cookie for the endpoint. Without one, no
                // request is made but the chain keeps running, so polling resumes once a cookie
                // appears.
                String cookie = CookieManager.getInstance().getCookie(ENDPOINT);
                if (cookie == null || cookie.trim().isEmpty()) { // anonymous / logged out
                    scheduleNext();
                    return;
                }
                // The stored cursor is sent as since so the server can return only newer items.
                // deliver() still checks each id against the cursor on its own.
                long since = prefs().getLong(KEY_LAST_ID, 0L);
                HttpURLConnection con = (HttpURLConnection) new URL(ENDPOINT + "?since=" + since).openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setUseCaches(false);
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Cookie", cookie);
                // A status other than 200, or a body whose ok is not true, delivers nothing. The
                // cursor stays as it is, so the same since is sent next time.
                if (con.getResponseCode() == 200) {
                    String body = readAll(con);
                    JSONObject root = new JSONObject(body);
                    if (root.optBoolean("ok", false)) deliver(root.optJSONArray("items"));
                }
                con.disconnect();
            } catch (Exception ignored) {
                // Best-effort; the next poll retries.
            }
            // This is reached after success, failure or a caught exception alike, so one failed
            // request does not end the chain.
            scheduleNext();
        });
    }

    private void scheduleNext() {
        if (!running || destroyed) return;
        // The next poll is queued only after the previous request finished, so requests in one
        // chain do not overlap. A poll that another request queued is replaced, so one chain runs.
        main.removeCallbacks(pollTask);
        main.postDelayed(pollTask, INTERVAL_MS);
    }

    private void deliver(JSONArray items) {
        if (destroyed || items == null) return;
        // deliver() runs on the background thread. lastSeen starts at the stored cursor and grows
        // as items are posted.
        long lastSeen = prefs().getLong(KEY_LAST_ID, 0L);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning here, before the loop, leaves the cursor unchanged. Items held back for lack
        // of permission are therefore fetched and posted again once permission is granted.
        if (manager == null || !canPost()) return;
        for (int i = 0; i < items.length(); i++) {
            if (destroyed) return;
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Items without an id read as 0 and are always skipped, because the cursor starts at 0
            // and only grows.
            long id = item.optLong("id", 0);
            if (id <= lastSeen) continue;
            String title = item.optString("title", "Yevmiye bildirimi");
            String body = item.optString("body", "Yeni bir bildiriminiz var.");
            Intent intent = new Intent(activity, MainActivity.class)
                    .setAction("com.ixrovia.app.OPEN_NOTIFICATION")
                    .setData(Uri.parse("https://portal.example/bildirimler"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code and the notification id are both 7810 plus the id modulo 100000.
            // For id 123456 that is 7810 + 23456 = 31266, computed as a long and then cast to int.
            PendingIntent pending = PendingIntent.getActivity(activity, (int) (REQUEST_BASE + (id % 100_000)), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(activity, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            manager.notify((int) (REQUEST_BASE + (id % 100_000)), builder.build());
            // Math.max keeps the cursor at the highest id even if items arrive out of order.
            lastSeen = Math.max(lastSeen, id);
        }
        // The stored value is read again and written only when the new cursor is larger, so a
        // smaller value never replaces a larger stored one.
        if (lastSeen > prefs().getLong(KEY_LAST_ID, 0L)) {
            prefs().edit().putLong(KEY_LAST_ID, lastSeen).apply();
        }
    }

    private boolean canPost() {
        // Below Android 13, posting needs no runtime permission. From Android 13 on,
        // POST_NOTIFICATIONS must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The constructor calls this. Creating a channel whose id already exists does not add a
     * duplicate; it updates that channel's name and description.
     */
    public static void ensureChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Yevmiye bildirimleri",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Yevmiye hesabınızdaki yeni duyuru ve sistem bildirimleri.");
        manager.createNotificationChannel(channel);
    }

    private static String readAll(HttpURLConnection con) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined without separators, which is enough for parsing the JSON body.
            for (String line; (line = in.readLine()) != null; ) out.append(line);
        }
        return out.toString();
    }
}
