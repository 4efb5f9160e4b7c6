// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import java.io.File;

/** An enqueued request with its state and byte counts, as the engine updates them. */
public class Download {
    final Request request;
    volatile Status status = Status.ADDED;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getTag() {
        return request.getTag();
    }

    public Extras getExtras() {
        return request.getExtras();
    }

    public Status getStatus() {
        return status;
    }

    public long getDownloaded() {
        return downloaded;
    }

    /** In bytes; -1 until the server has said the length. */
    public long getTotal() {
        return total;
    }

    /** 0 to 100; 0 while the length is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : 0;
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(request.file));
    }
}
