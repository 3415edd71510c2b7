/*
 * Drives the WebView's download listener, taken from its Robolectric shadow, and checks what
 * reaches the shadow DownloadManager and the downloads dialog opened from the menu. One test
 * covers the cookie and user-agent headers, the stamped file name, and refusing a file from
 * another host. The other sets statuses and sizes on queued requests and reads the dialog's texts
 * in order.
 */
package com.ixrovia.app;

import static com.ixrovia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.ProgressBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Test
    public void downloadsATrustedFileWithItsCookieAndRefusesOthers() {
        MainActivity activity = start(null);
        // Set on the portal root, so the listener's cookie lookup for a file below it finds the
        // session.
        CookieManager.getInstance().setCookie("https://portal.example/", "oturum=abc");
        DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();
        listener.onDownloadStart("https://portal.example/raporlar/ocak", "Yevmiye/2.4",
                "attachment; filename=\"ocak.pdf\"", "application/pdf", 2048);
        ShadowDownloadManager downloads = shadowOf(manager(activity));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "oturum=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "Yevmiye/2.4")));
        // The title is the guessed name with a dash and digits added before the extension.
        assertTrue(shadowOf(request).getTitle().toString().matches("ocak-\\d+\\.pdf"));
        assertEquals("İndirme başlatıldı", ShadowToast.getTextOfLatestToast());

        listener.onDownloadStart("https://files.example/ocak.pdf", "Yevmiye/2.4", null, "application/pdf", 2048);
        // The file from the other host adds no request, so the count stays at 1.
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Bu dosya güvenli bir siteden gelmiyor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsDialogShowsProgressAndActionsForCompletedFiles() {
        MainActivity activity = start(null);
        DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();
        for (String name : new String[] {"sifirinci.pdf", "bordro.pdf", "puantaj.xlsx"}) {
            // A null user agent, disposition and MIME type with a length of 0 must still queue a
            // download; the name then comes from the address alone.
            listener.onDownloadStart("https://portal.example/dosya/" + name, null, null, null, 0);
        }
        ShadowDownloadManager downloads = shadowOf(manager(activity));
        // Request 1 ends complete at 1536 bytes; request 2 is still running at 512 of 2048 bytes.
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(downloads.getRequest(1)).setTotalSize(1536);
        shadowOf(downloads.getRequest(2)).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(downloads.getRequest(2)).setTotalSize(2048);
        shadowOf(downloads.getRequest(2)).setBytesSoFar(512);

        shadowOf(activity).clickMenuItem(MainActivity.MENU_DOWNLOADS);
        // Runs the work the dialog posted to the main looper before its views are read.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.findViewById(android.R.id.content);
        List<String> texts = texts(root);
        // Newest first; Robolectric numbers downloads from 0, and id 0 is not kept.
        assertEquals(List.of("İndirilenler", "Kapat"), texts.subList(0, 2));
        assertTrue(texts.get(2).matches("puantaj-\\d+\\.xlsx"));
        // 512 of 2048 bytes is 25%. The completed 1536 bytes show below as 1 KB.
        assertEquals("İndiriliyor · 25%", texts.get(3));
        assertTrue(texts.get(4).matches("bordro-\\d+\\.pdf"));
        assertEquals(List.of("Tamamlandı · 1 KB", "Aç", "Paylaş", "Sistem İndirilenler", "Tamam"), texts.subList(5, 10));
        assertEquals(25, find(root, ProgressBar.class).getProgress());

        // The system downloads button starts the platform's own downloads screen.
        withText(root, "Sistem İndirilenler").performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static DownloadManager manager(MainActivity activity) {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
