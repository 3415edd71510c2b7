/*
 * enqueue accepts only HTTPS URLs whose host is in TRUSTED_HOSTS and gives DownloadManager a
 * request with a timestamped file name. It records the returned id at the front of a
 * comma-separated list in SharedPreferences. show builds its dialog in code and re-renders every
 * second from that stored list, querying DownloadManager once per id. Finished items resolve their
 * file URI through DownloadManager to open or share it. The stored id list is the only state
 * shared between the two paths. Its writes go through the synchronized remember, while dialog work
 * runs on the main looper.
 */
package com.ixrovia.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Enqueues downloads from trusted HTTPS hosts through DownloadManager and
 * shows their progress in a dialog.
 */
public final class DownloadCenter {
    /**
     * KEY_IDS holds decimal ids newest first, such as "42,17,9".
     */
    private static final String PREFS = "yevmiye_download_center";
    private static final String KEY_IDS = "ids";
    /**
     * The cap is enforced both when writing in remember and when reading in readIds.
     */
    private static final int MAX_IDS = 50;
    private static final int BG = Color.rgb(12, 18, 35);
    private static final int CARD = Color.rgb(22, 35, 58);
    private static final int MINT = Color.rgb(53, 239, 208);
    private static final int MUTED = Color.rgb(176, 190, 211);
    /**
     * Hosts are matched exactly after lowercasing, so no other subdomain passes.
     */
    private static final String[] TRUSTED_HOSTS = {
            "portal.example",
            "www.portal.example"
    };

    private DownloadCenter() {}

    /**
     * Returns the DownloadManager id, or -1 when the activity is gone, the URL is rejected or
     * enqueueing throws. Every path except the gone activity shows a toast. Headers are added only
     * when their value is non-blank.
     */
    public static long enqueue(Activity activity, String rawUrl, String userAgent, String cookie,
                               String fileName, String mimeType, long contentLength) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return -1L;
        Uri uri = parse(rawUrl);
        if (!isTrustedHttps(uri)) {
            Toast.makeText(activity, "Bu dosya güvenli bir siteden gelmiyor", Toast.LENGTH_SHORT).show();
            return -1L;
        }
        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("DownloadManager yok");
            String filename = uniqueFilename(fileName, rawUrl, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(filename);
            request.setDescription("Yevmiye dosyası indiriliyor");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            if (isMime(mimeType)) request.setMimeType(mimeType);
            if (userAgent != null && !userAgent.trim().isEmpty()) request.addRequestHeader("User-Agent", userAgent.trim());
            if (cookie != null && !cookie.trim().isEmpty()) request.addRequestHeader("Cookie", cookie);
            // On Q and later the file goes to the shared Downloads directory. Earlier versions
            // write into this app's own external files directory instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            long id = manager.enqueue(request);
            // The id is stored only after enqueue succeeds, so the dialog lists only requests that
            // DownloadManager accepted.
            remember(activity, id);
            Toast.makeText(activity, "İndirme başlatıldı", Toast.LENGTH_SHORT).show();
            return id;
        } catch (RuntimeException ignored) {
            Toast.makeText(activity, "İndirme başlatılamadı", Toast.LENGTH_SHORT).show();
            return -1L;
        }
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout root = vertical(activity, BG, 0);
        root.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 12));
        LinearLayout header = horizontal(activity, BG, 0);
        TextView title = text(activity, "İndirilenler", Color.WHITE, 20, true);
        header.addView(title, weight(1));
        TextView close = text(activity, "Kapat", MINT, 14, true);
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp(activity, 10), 0, 0, 0);
        close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 44)));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout list = vertical(activity, BG, 0);
        scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout footer = horizontal(activity, BG, 0);
        Button systemDownloads = button(activity, "Sistem İndirilenler");
        systemDownloads.setOnClickListener(view -> openSystemDownloads(activity));
        Button done = button(activity, "Tamam");
        done.setOnClickListener(view -> dialog.dismiss());
        footer.addView(systemDownloads, weight(1));
        footer.addView(done, weight(1));
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54)));
        dialog.setContentView(root);
        // This first layout only applies until shown. The OnShowListener then resizes the window
        // to 94% by 78% of the screen, for example 1080×2400 becomes 1015×1872.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Refreshes the list every second for as long as the dialog stays visible.
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambda post itself again, since a lambda cannot refer to
        // the local variable it is initialising.
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            // Once the dialog is no longer showing, the chain stops without reposting.
            if (!dialog.isShowing()) return;
            render(activity, manager, list);
            handler.postDelayed(tick[0], 1_000L);
        };
        dialog.setOnShowListener(ignored -> {
            render(activity, manager, list);
            handler.postDelayed(tick[0], 1_000L);
            if (dialog.getWindow() != null) {
                int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94f);
                int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.78f);
                dialog.getWindow().setLayout(width, height);
            }
        });
        // The handler is created for this dialog alone, so clearing all of its callbacks only
        // cancels this dialog's pending tick.
        dialog.setOnDismissListener(ignored -> handler.removeCallbacksAndMessages(null));
        dialog.show();
    }

    /**
     * Rebuilds the whole list on each call, newest id first, with one DownloadManager query per
     * stored id.
     */
    private static void render(Activity activity, DownloadManager manager, LinearLayout list) {
        list.removeAllViews();
        List<Long> ids = readIds(activity);
        if (ids.isEmpty()) {
            TextView empty = text(activity, "Henüz indirilen dosya yok.", MUTED, 15, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(activity, 38), 0, dp(activity, 38));
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (Long id : ids) list.addView(item(activity, manager, query(manager, id)));
    }

    private static LinearLayout item(Activity activity, DownloadManager manager, DownloadInfo info) {
        LinearLayout card = vertical(activity, CARD, dp(activity, 12));
        card.setPadding(dp(activity, 13), dp(activity, 11), dp(activity, 13), dp(activity, 10));
        TextView heading = text(activity, info.title, Color.WHITE, 15, true);
        heading.setMaxLines(2);
        card.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView status = text(activity, info.statusText, MUTED, 13, false);
        status.setPadding(0, dp(activity, 4), 0, dp(activity, 2));
        card.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar appears only while the download is unfinished and its size is known. For
        // example, 3_500_000 of 10_000_000 bytes gives 35.
        if (info.total > 0 && (info.running || info.pending || info.paused)) {
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            // Multiplying by 100L keeps the product in long before dividing, and the clamp holds
            // the value in 0..100.
            progress.setProgress((int) Math.max(0, Math.min(100, info.downloaded * 100L / info.total)));
            progress.setProgressTintList(ColorStateList.valueOf(MINT));
            card.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 5)));
        }
        // Open and share buttons appear only for successful downloads, because only those have a
        // file URI to resolve.
        if (info.complete) {
            LinearLayout actions = horizontal(activity, CARD, 0);
            Button open = button(activity, "Aç");
            open.setOnClickListener(view -> openDownload(activity, manager, info));
            Button share = button(activity, "Paylaş");
            share.setOnClickListener(view -> shareDownload(activity, manager, info));
            actions.addView(open, weight(1));
            actions.addView(share, weight(1));
            card.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 45)));
        }
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dp(activity, 9));
        card.setLayoutParams(cardParams);
        return card;
    }

    /**
     * Always returns a DownloadInfo. A missing row gives a placeholder with the id in its title,
     * and a column index of -1 falls back to a default. The finally block closes the cursor on
     * every path, including the early return.
     */
    private static DownloadInfo query(DownloadManager manager, long id) {
        DownloadInfo info = new DownloadInfo(id);
        Cursor cursor = null;
        try {
            cursor = manager.query(new DownloadManager.Query().setFilterById(id));
            if (cursor == null || !cursor.moveToFirst()) {
                info.title = "İndirme #" + id;
                info.statusText = "Kayıt cihazdan kaldırılmış";
                return info;
            }
            int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int mimeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            info.title = titleIndex >= 0 ? safeTitle(cursor.getString(titleIndex)) : "Yevmiye dosyası";
            info.total = totalIndex >= 0 ? Math.max(0L, cursor.getLong(totalIndex)) : 0L;
            info.downloaded = downloadedIndex >= 0 ? Math.max(0L, cursor.getLong(downloadedIndex)) : 0L;
            info.mime = mimeIndex >= 0 ? cursor.getString(mimeIndex) : null;
            // A missing status column gives -1, which lands in the unknown-status default branch.
            int status = statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
            int reason = reasonIndex >= 0 ? cursor.getInt(reasonIndex) : 0;
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                    info.pending = true;
                    info.statusText = "Bekliyor";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    info.running = true;
                    // percent divides by total, so it is called only when total is positive.
                    info.statusText = info.total > 0 ? "İndiriliyor · " + percent(info) + "%" : "İndiriliyor";
                    break;
                case DownloadManager.STATUS_PAUSED:
                    info.paused = true;
                    info.statusText = "Duraklatıldı · " + pauseReason(reason);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    info.complete = true;
                    info.statusText = "Tamamlandı" + (info.total > 0 ? " · " + size(info.total) : "");
                    break;
                case DownloadManager.STATUS_FAILED:
                    info.statusText = "Başarısız · " + failureReason(reason);
                    break;
                default:
                    info.statusText = "Durum bilinmiyor";
            }
            return info;
        } catch (RuntimeException ignored) {
            info.statusText = "İndirme durumu okunamadı";
            return info;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The read-permission flag lets the receiving app open the content URI. A MIME value that
     * fails isMime falls back to application/octet-stream.
     */
    private static void openDownload(Activity activity, DownloadManager manager, DownloadInfo info) {
        Uri uri = manager.getUriForDownloadedFile(info.id);
        if (uri == null) {
            Toast.makeText(activity, "Dosya artık bulunamıyor", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, isMime(info.mime) ? info.mime : "application/octet-stream");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "Bu dosyayı açacak uygulama bulunamadı", Toast.LENGTH_SHORT).show(); }
    }

    private static void shareDownload(Activity activity, DownloadManager manager, DownloadInfo info) {
        Uri uri = manager.getUriForDownloadedFile(info.id);
        if (uri == null) {
            Toast.makeText(activity, "Dosya artık bulunamıyor", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isMime(info.mime) ? info.mime : "application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(Intent.createChooser(intent, "Dosyayı paylaş")); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "Paylaşım uygulaması bulunamadı", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * If no app handles the system downloads view, this falls back to the application management
     * settings, and a toast appears only if both fail.
     */
    private static void openSystemDownloads(Activity activity) {
        try { activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); return; }
        catch (ActivityNotFoundException ignored) {}
        try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "İndirilenler açılamadı", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Synchronized, so concurrent read-modify-write cycles on the stored string do not interleave.
     * Ids of 0 or below are ignored.
     */
    private static synchronized void remember(Context context, long id) {
        if (id <= 0) return;
        List<Long> ids = readIds(context);
        // The long boxes to Long here, so remove(Object) deletes that value rather than an index.
        // An id already stored therefore moves to the front instead of appearing twice. For
        // example, "9,17" plus 17 becomes "17,9".
        ids.remove(id);
        ids.add(0, id);
        while (ids.size() > MAX_IDS) ids.remove(ids.size() - 1);
        StringBuilder encoded = new StringBuilder();
        for (Long item : ids) {
            if (encoded.length() > 0) encoded.append(',');
            encoded.append(item);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_IDS, encoded.toString()).apply();
    }

    /**
     * Returns a new mutable list, which remember edits in place. Empty storage yields an empty
     * list, and non-numeric entries, values of 0 or below and repeats are skipped.
     */
    private static List<Long> readIds(Context context) {
        String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_IDS, "");
        List<Long> ids = new ArrayList<>();
        if (encoded == null || encoded.trim().isEmpty()) return ids;
        for (String raw : encoded.split(",")) {
            try {
                long id = Long.parseLong(raw.trim());
                if (id > 0 && !ids.contains(id)) ids.add(id);
            } catch (NumberFormatException ignored) {}
            if (ids.size() >= MAX_IDS) break;
        }
        return ids;
    }

    /**
     * A blank name is guessed from the URL and MIME type. The name is then sanitised and cut to
     * 100 characters, and the current millisecond time goes before the extension. For example,
     * "rapor.pdf" becomes "rapor-<millis>.pdf".
     */
    private static String uniqueFilename(String fileName, String rawUrl, String mimeType) {
        String name = fileName == null || fileName.trim().isEmpty()
                ? URLUtil.guessFileName(rawUrl, null, mimeType)
                : fileName;
        name = safeTitle(name);
        if (name.length() > 100) name = name.substring(0, 100).trim();
        // safeTitle can return an empty string, for example for "...", so a fixed name is used
        // instead.
        if (name.isEmpty()) name = "yevmiye-dosyasi";
        int dot = name.lastIndexOf('.');
        String suffix = "-" + System.currentTimeMillis();
        // dot > 0 keeps a leading-dot name whole, so ".env" becomes ".env-<millis>". A dot in the
        // last position is also treated as having no extension.
        if (dot > 0 && dot < name.length() - 1) return name.substring(0, dot) + suffix + name.substring(dot);
        return name + suffix;
    }

    private static String safeTitle(String value) {
        if (value == null) return "Yevmiye dosyası";
        // Each run of control characters or of / \ : * ? " < > | becomes a single underscore. For
        // example, "a/b::c." becomes "a_b_c" once the trailing dot is removed.
        String safe = value.replaceAll("[\\x00-\\x1F\\x7F/\\\\:*?\"<>|]+", "_").trim();
        while (safe.endsWith(".") || safe.endsWith(" ")) safe = safe.substring(0, safe.length() - 1).trim();
        return safe.equals(".") || safe.equals("..") ? "Yevmiye dosyası" : safe;
    }

    private static boolean isTrustedHttps(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) return false;
        if (uri.getPort() != -1 && uri.getPort() != 443) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        for (String trusted : TRUSTED_HOSTS) if (trusted.equals(host)) return true;
        return false;
    }

    private static Uri parse(String raw) {
        try { return raw == null ? null : Uri.parse(raw); } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Accepts only a bare type/subtype with no parameters. "text/plain; charset=utf-8" fails, so
     * no MIME type is set on the request and opening falls back to octet-stream.
     */
    private static boolean isMime(String mime) {
        return mime != null && mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+*-]+");
    }

    private static String percent(DownloadInfo info) {
        return String.valueOf((int) Math.max(0, Math.min(100, info.downloaded * 100L / info.total)));
    }

    /**
     * KB uses integer division, so 1536 bytes shows "1 KB". 5_242_880 bytes shows "5.0 MB".
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1_048_576L) return bytes / 1024 + " KB";
        return String.format(Locale.US, "%.1f MB", bytes / 1_048_576d);
    }

    private static String pauseReason(int reason) {
        return reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ? "ağ bekleniyor" : "bekliyor";
    }

    /**
     * Any reason not listed, including HTTP status codes, maps to the generic retry text.
     */
    private static String failureReason(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR: return "dosya hatası";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "sunucu yanıtı";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "sunucu verisi";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "yetersiz alan";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "depolama yok";
            case DownloadManager.ERROR_CANNOT_RESUME: return "yeniden başlatılamadı";
            default: return "tekrar deneyin";
        }
    }

    /**
     * Rounds to the nearest pixel. At a density of 2.75, 18 dp gives 49.5, which rounds to 50.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout vertical(Context context, int background, int spacing) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(background);
        return layout;
    }

    private static LinearLayout horizontal(Context context, int background, int spacing) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(background);
        return layout;
    }

    private static TextView text(Context context, String value, int color, int sp, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextColor(color);
        text.setTextSize(sp);
        if (bold) text.setTypeface(null, Typeface.BOLD);
        return text;
    }

    private static Button button(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(MINT);
        button.setAllCaps(false);
        button.setMinHeight(dp(context, 44));
        return button;
    }

    /**
     * A zero width with a weight makes children with equal weights split the leftover row space
     * evenly.
     */
    private static LinearLayout.LayoutParams weight(int value) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, value);
    }

    /**
     * A mutable holder that query fills in. Its defaults remain if the query stops early. At most
     * one of the four state flags is set, and failed or unknown downloads leave all four false.
     */
    private static final class DownloadInfo {
        final long id; String title = "Yevmiye dosyası"; String statusText = "Durum okunuyor"; String mime;
        long total; long downloaded; boolean pending; boolean running; boolean paused; boolean complete;
        DownloadInfo(long id) { this.id = id; }
    }
}
