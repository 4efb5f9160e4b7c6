// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Downloads files over HTTP on worker threads. Every listener call and every Func result comes
 * on the engine's one callback thread, after the call that asked for it has returned.
 */
public class Fetch {
    /** Held for the whole process and shared by every instance; listeners are per instance. */
    private static final Map<Integer, Download> DOWNLOADS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(Fetch::daemon);

    private final FetchConfiguration configuration;
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService workers;
    private volatile boolean closed;

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        workers = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit, Fetch::daemon);
    }

    public FetchConfiguration getFetchConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "fetch");
        thread.setDaemon(true);
        return thread;
    }

    private static <R> void post(Func<R> func, R result) {
        CALLBACKS.execute(() -> func.call(result));
    }

    private void tell(Consumer<FetchListener> call) {
        CALLBACKS.execute(() -> listeners.forEach(call));
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    /** A closed instance or a URL that cannot be parsed is refused through onError. */
    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        if (closed) {
            post(onError, Error.FETCH_CLOSED);
            return;
        }
        try {
            new URL(request.url);
        } catch (MalformedURLException e) {
            post(onError, Error.BAD_URL);
            return;
        }
        request.id = NEXT_ID.incrementAndGet();
        Download download = new Download(request);
        DOWNLOADS.put(request.id, download);
        post(onEnqueued, request);
        tell(listener -> listener.onAdded(download));
        download.status = Status.QUEUED;
        tell(listener -> listener.onQueued(download, false));
        workers.execute(() -> run(download));
    }

    private void run(Download download) {
        download.status = Status.DOWNLOADING;
        download.downloaded = 0;
        tell(listener -> listener.onStarted(download, Collections.emptyList(), 1));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.url).openConnection();
            // An error answer throws here, before the file is touched.
            try (InputStream in = connection.getInputStream()) {
                download.total = connection.getContentLengthLong();
                File file = new File(download.request.file);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        int progress = download.getProgress();
                        out.write(buffer, 0, count);
                        download.downloaded += count;
                        if (download.getProgress() != progress) {
                            tell(listener -> listener.onProgress(download, -1, -1));
                        }
                    }
                }
                if (download.total > 0 && download.downloaded != download.total) {
                    throw new IOException("The transfer broke after " + download.downloaded + " bytes");
                }
            }
            download.status = Status.COMPLETED;
            tell(listener -> listener.onCompleted(download));
        } catch (IOException e) {
            download.status = Status.FAILED;
            tell(listener -> listener.onError(download, Error.REQUEST_FAILED, e));
        }
    }

    public void getDownloads(Func<List<Download>> func) {
        post(func, snapshot());
    }

    private static List<Download> snapshot() {
        synchronized (DOWNLOADS) {
            return new ArrayList<>(DOWNLOADS.values());
        }
    }

    /** Restarts a PAUSED download from its first byte. */
    public void resume(int id) {
        Download download = DOWNLOADS.get(id);
        if (download != null && download.status == Status.PAUSED && !closed) {
            download.status = Status.QUEUED;
            tell(listener -> listener.onResumed(download));
            workers.execute(() -> run(download));
        }
    }

    /** Forgets the download; its file stays. */
    public void remove(int id) {
        Download download = DOWNLOADS.remove(id);
        if (download != null) {
            tell(listener -> listener.onRemoved(download));
        }
    }

    /** Whether any download is queued or downloading, or only added when includeAdded is true. */
    public void hasActiveDownloads(boolean includeAdded, Func<Boolean> func) {
        CALLBACKS.execute(() -> func.call(snapshot().stream().anyMatch(download ->
                download.status == Status.QUEUED || download.status == Status.DOWNLOADING
                        || includeAdded && download.status == Status.ADDED)));
    }

    /** Takes no new downloads and drops the listeners; the running ones finish unheard. */
    public void close() {
        closed = true;
        listeners.clear();
        workers.shutdown();
    }
}
