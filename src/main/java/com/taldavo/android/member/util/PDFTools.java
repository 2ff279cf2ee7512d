/*
 * Enqueues a PDF download with the system download manager and opens the file once the download
 * finishes. The work goes on after the call returns: a receiver registered on the application
 * context waits for the completion broadcast of this download's id. Then it unregisters itself and
 * hands the file to a viewer, or logs why it cannot.
 */
package com.taldavo.android.member.util;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

public class PDFTools {

    private static final String LOG_TAG = PDFTools.class.getName();
    private static final String PDF_MIME_TYPE = "application/pdf";

    /**
     * Downloads the PDF with the system download manager and, once it is complete, opens it in
     * the PDF viewer of the device.
     */
    public static void downloadAndOpenPDF(Context context, String pdfUrl) {
        // The application context outlives the calling screen, and the same context must register
        // and unregister the receiver.
        final Context appContext = context.getApplicationContext();
        final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(pdfUrl);
        // The saved file is named after the URL's last path segment, e.g. ".../docs/plan.pdf" is
        // saved as "plan.pdf".
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setMimeType(PDF_MIME_TYPE)
                .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        final long downloadId = downloadManager.enqueue(request);

        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast arrives for every download on the device; a broadcast
                // without the extra reads as -1. Any id other than this one is ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                // Unregistered only after its own download, so the receiver handles exactly one
                // completion.
                appContext.unregisterReceiver(this);
                Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
                // The download manager gives no URI when the download failed.
                if (fileUri == null) {
                    LogUtil.e(LOG_TAG, "download of " + PDF_MIME_TYPE + " did not complete successfully");
                    return;
                }
                // A new task is needed to start an activity from a non-activity context, and the
                // read grant lets the viewer open the file URI.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(fileUri, PDF_MIME_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    appContext.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e(LOG_TAG, "no viewer for " + PDF_MIME_TYPE, e);
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
