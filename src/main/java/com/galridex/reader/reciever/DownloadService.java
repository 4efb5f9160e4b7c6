/*
 * Runs a started service that downloads course recordings as zip archives through the Fetch
 * library, unpacks each finished archive into the folder it sits in, and reports progress as local
 * broadcasts and per-download notifications. onStartCommand hands each intent to initDownload on a
 * short-lived handler thread. initDownload either enqueues one new request or, for a resume
 * intent, goes through every download Fetch still holds. The fetchListener callbacks,
 * startProcessing and rollBack then move each item's stored status through DownloadUtils, from
 * DOWNLOADING or PAUSED to PROCESSING and DOWNLOADED, or delete it. The shared Fetch instance is
 * closed and the service stops itself once no download is active.
 */
package com.galridex.reader.reciever;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.asttrolok.courses.R;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;
import com.tonyodev.fetch2core.Func;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each download is identified by its tag "courseId-itemId" and its Fetch id, which also serves as
 * its notification id and as the suffix of its notification channel.
 */
public class DownloadService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy. Being static, it is one flag for the whole
     * process, not one per instance.
     */
    public static boolean isStarted = false;
    /**
     * Replaced in onStartCommand when startProcessing or rollBack has closed the previous
     * instance; all events reach the service through fetchListener attached to it.
     */
    private Fetch fetch;
    /**
     * Holds the builder from the most recent buildNotification call. onProgress and the
     * updateNotificationOn methods edit this one builder and post it under whichever download id
     * they receive, and they do nothing while it is null.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        // Up to 10 downloads run at once, and downloads interrupted by lost connectivity are
        // retried when the network returns.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(10)
                .enableRetryOnNetworkGain(true)
                .build();

        fetch = Fetch.Impl.getInstance(fetchConfiguration);
        // The listener is attached here, before any enqueue, so start, progress and completion
        // events reach this service.
        fetch.addListener(fetchListener);
        isStarted = true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The last finished download closes Fetch; a start that still reaches this instance gets
        // a new one with the same configuration and listener.
        if (fetch.isClosed()) {
            fetch = Fetch.Impl.getInstance(fetch.getFetchConfiguration());
            fetch.addListener(fetchListener);
        }
        // Each start command gets its own handler thread, so initDownload runs off the main
        // thread; the thread quits once initDownload has run.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();
        Looper serviceLooper = thread.getLooper();
        Handler mServiceHandler = new Handler(serviceLooper);
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // The intent is captured from onStartCommand; after a START_STICKY restart the
                // system passes null, which initDownload ignores.
                initDownload(intent);
            }
        });
        // quitSafely still runs the runnable already posted before the looper ends, so
        // initDownload is not lost.
        thread.quitSafely();
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Only warns the user; no download is paused or cancelled here.
        Toast.makeText(this, this.getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onDestroy() {
        isStarted = false;
        // The last finished download may already have closed Fetch, so the close is guarded
        // against running twice.
        if (!fetch.isClosed()) {
            fetch.removeListener(fetchListener);
            fetch.close();
        }
    }

    @androidx.annotation.Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use start intents and listen to local broadcasts.
        return null;
    }

    private void initDownload(Intent intent) {
        if (intent != null) {
            System.out.println("Tobias initDownload: ");
            // An intent carrying the RESUME_DOWNLOAD extra takes the resume path whatever the
            // extra's value; otherwise its extras describe one new download.
            if (!intent.hasExtra("RESUME_DOWNLOAD")) {
                String courseId = intent.getStringExtra("COURSE_ID");
                String itemId = intent.getStringExtra("ITEM_ID");

                String url = intent.getStringExtra("DOWNLOAD_URL");
                String filePath = intent.getStringExtra("COURSE_PATH");
                String title = intent.getStringExtra("ITEM_TITLE");
                String recordingId = intent.getStringExtra("RECORDING_ID");
                // COURSE_PATH is the destination file; processFiles later unpacks it into that
                // file's parent directory.
                final Request request = new Request(url, filePath);
                request.setPriority(Priority.HIGH);
                request.setNetworkType(NetworkType.ALL);
                // the tag carries "courseId-itemId" for the listener callbacks
                request.setTag(courseId + "-" + itemId);
                // TITLE and RECORDING_ID ride in the request extras so they are still there at
                // completion: buildNotification reads TITLE and processFiles records RECORDING_ID.
                Map<String, String> map = new HashMap<>();
                map.put("TITLE", title);
                map.put("RECORDING_ID", recordingId);

                Extras extras = new Extras(map);
                request.setExtras(extras);
                // On success the id Fetch assigned is broadcast as QUEUED and a notification is
                // posted. On failure the item's files and stored entry are removed and ERROR is
                // broadcast with id -1, since no download exists.
                fetch.enqueue(request, updatedRequest -> {
                    sendBroadcast(courseId, itemId, "QUEUED", 0, updatedRequest.getId());
                    buildNotification(courseId, itemId, updatedRequest.getId(), updatedRequest.getExtras().getMap());
                }, error -> {
                    rollBackDownload(courseId, itemId);
                    sendBroadcast(courseId, itemId, "ERROR", 0, -1);
                });
            } else {
                fetch.getDownloads(new Func<List<Download>>() {
                    @Override
                    public void call(@NotNull List<Download> result) {

                        // Completed downloads are processed and terminal ones rolled back; the
                        // rest are resumed when paused and notified.
                        for (Download download : result) {

                            String tag = download.getTag();
                            // The tag is split on '-': tag "12-7" gives course "12" and item "7".
                            String[] splits = tag.split("-");
                            String course = splits[0];
                            String item = splits[1];
                            if (download.getStatus() == Status.COMPLETED) {
                                System.out.println("startProcessing = 117");
                                // A download that finished while nothing was listening is unpacked
                                // now; startProcessing also removes it from Fetch.
                                startProcessing(download);
                                continue;
                            } else if (download.getStatus() == Status.FAILED
                                    || download.getStatus() == Status.REMOVED
                                    || download.getStatus() == Status.DELETED
                                    || download.getStatus() == Status.CANCELLED) {
                                // All four end states are rolled back and broadcast as FAILED,
                                // whichever one occurred.
                                rollBack(course, item, download.getId(), "FAILED");
                                continue;
                            }
                            if (download.getStatus() == Status.PAUSED) {
                                // Paused downloads are resumed. Queued or running ones only get a
                                // fresh notification, which also points notificationBuilder at
                                // this download.
                                fetch.resume(download.getId());
                            }
                            buildNotification(course, item, download.getId(), download.getExtras().getMap());
                        }
                    }
                });
            }
        }
    }

    private void buildNotification(String courseId, String itemId, int downloadId, Map<String, String> extras) {
        // The channel is created for this download id before the builder uses it, since from
        // Android O a notification must name an existing channel.
        String channelId = createNotificationChannel(downloadId);
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationManager = NotificationManagerCompat.from(this);
        // Starts as an ongoing, indeterminate bar; onProgress later switches it to a determinate
        // one.
        notificationBuilder.setContentTitle(extras.get("TITLE"))
                .setContentText("Starting download...")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setAutoCancel(true)
                .setProgress(0, 0, true)
                .setOngoing(true);

        // Tapping the notification opens LiveClassActivity for this item as an ended recording,
        // with the live-class fields left empty, zero or false.
        Intent resultIntent = new Intent(getApplicationContext(), LiveClassActivity.class);
        resultIntent.putExtra("URL", "");
        resultIntent.putExtra("COURSE_ID", courseId);
        resultIntent.putExtra("COURSE_TYPE", "normal");
        resultIntent.putExtra("ITEM_TITLE", extras.get("TITLE"));
        resultIntent.putExtra("TIME_TO_LIVE", 0);
        resultIntent.putExtra("IS_LIVE", false);
        resultIntent.putExtra("SHOW_RECORDING", true);
        resultIntent.putExtra("SHOW_RECORDING2", true);
        resultIntent.putExtra("RECORDING_ID", extras.get("RECORDING_ID"));
        resultIntent.putExtra("IS_STREAM_ENDED", true);
        resultIntent.putExtra("PRE_LIVE_MESSAGE", "");
        resultIntent.putExtra("POST_LIVE_MESSAGE", "");
        resultIntent.putExtra("START_DATE", "");
        resultIntent.putExtra("ITEM_ID", itemId);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code 0
        // before this one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        notificationBuilder.setContentIntent(contentIntent);
        // Posting under the download id makes later updates replace this notification instead of
        // adding another.
        notificationManager.notify(downloadId, notificationBuilder.build());
    }

    /**
     * Receivers get PUBLISH_DOWNLOAD_PROGRESS with item, course, status string, a percentage (-1
     * on rollback or a failed unpack) and the download id (-1 when enqueue failed).
     */
    private void sendBroadcast(String courseId, String itemId, String status, int progress, int downloadId) {
        Intent intent = new Intent("PUBLISH_DOWNLOAD_PROGRESS");
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("STATUS", status);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("DOWNLOAD_ID", downloadId);
        // LocalBroadcastManager delivers the broadcast only inside this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Each callback recovers course and item from the tag and turns Fetch's event into a stored
     * status, a broadcast and, at times, a notification change. onQueued, onAdded,
     * onWaitingNetwork, onRemoved and block updates change nothing.
     */
    FetchListener fetchListener = new FetchListener() {

        @Override
        public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
            System.out.println("Tobias onQueued = ");
        }

        @Override
        public void onWaitingNetwork(@NotNull Download download) {

        }

        @Override
        public void onAdded(@NotNull Download download) {

        }

        @Override
        public void onCompleted(@NotNull Download download) {
            System.out.println("Tobias onCompleted = ");
            // Completion goes straight to unpacking, which also ends the download's life in Fetch.
            startProcessing(download);
        }

        @Override
        public void onCancelled(@NotNull Download download) {
            System.out.println("Tobias onCancelled = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            // Cancelled, errored and deleted downloads are all rolled back; only the status string
            // in the broadcast differs.
            rollBack(courseId, itemId, download.getId(), "CANCELLED");
        }

        @Override
        public void onResumed(@NotNull Download download) {
            System.out.println("Tobias onResumed = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            // Both resume and start store DOWNLOADING again, so an item that was paused does not
            // keep its PAUSED record.
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this),
                    courseId, itemId, "DOWNLOADING", download.getId());
            sendBroadcast(courseId, itemId, "DOWNLOADING", download.getProgress(), download.getId());
        }

        @Override
        public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
            System.out.println("Tobias onStarted = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this),
                    courseId, itemId, "DOWNLOADING", download.getId());
            sendBroadcast(courseId, itemId, "DOWNLOADING", download.getProgress(), download.getId());
        }

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            System.out.println("Tobias onProgress = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            sendBroadcast(courseId, itemId, "DOWNLOADING", download.getProgress(), download.getId());
            // Progress can arrive before any buildNotification call has set the builder, so the
            // notification update is skipped until then.
            if (notificationBuilder != null && notificationManager != null) {
                // For example, 50% of 10485760 bytes gives "50% - 5.00Mb/10.00Mb".
                String notificationBody = download.getProgress() + "% - "
                        + getBytesToMBString(download.getDownloaded()) + "/"
                        + getBytesToMBString(download.getTotal());
                notificationBuilder.setContentText(notificationBody);
                // The bar's maximum and position are byte counts cast to int.
                notificationBuilder.setProgress((int) download.getTotal(), (int) download.getDownloaded(), false);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(download.getId(), notification);
            }
        }

        @Override
        public void onPaused(@NotNull Download download) {
            System.out.println("Tobias onPaused = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            // A pause is stored, broadcast, and shown as a notification that is no longer ongoing.
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this),
                    courseId, itemId, "PAUSED", download.getId());
            sendBroadcast(courseId, itemId, "PAUSED", download.getProgress(), download.getId());
            updateNotificationOnPause(download.getId());
        }

        @Override
        public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error,
                            @Nullable Throwable throwable) {
            System.out.println("Tobias onError = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            rollBack(courseId, itemId, download.getId(), "ERROR");
        }

        @Override
        public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {
        }

        @Override
        public void onDeleted(@NotNull Download download) {
            System.out.println("Tobias onDeleted = ");
            String tag = download.getTag();
            String[] splits = tag.split("-");
            String courseId = splits[0];
            String itemId = splits[1];
            rollBack(courseId, itemId, download.getId(), "DELETED");
        }

        @Override
        public void onRemoved(@NotNull Download download) {
            // startProcessing and rollBack remove downloads themselves, so nothing needs to happen
            // here.
            System.out.println("Tobias  onRemoved = ");
        }
    };

    /**
     * Marks the item PROCESSING, unpacks the archive, and then removes the download from Fetch
     * whatever the outcome.
     */
    private void startProcessing(Download download) {
        String tag = download.getTag();
        String[] splits = tag.split("-");
        String courseId = splits[0];
        String itemId = splits[1];
        Map<String, String> map = download.getExtras().getMap();
        String recordingId = map.get("RECORDING_ID");
        SessionUtility sessionUtility = SessionUtility.getInstance(this);
        DownloadUtils.updateLiveClassDownloadJson(sessionUtility,
                courseId, itemId, "PROCESSING", download.getId());
        // Sends 0 before unpacking starts; processFiles then reports a percentage for each entry.
        sendBroadcast(courseId, itemId, "PROCESSING", 0, download.getId());

        System.out.println(recordingId + " <" + " Tobias itemId = " + itemId + " download -" + download.getId());
        try {
            // getFileUri().getPath() gives the local path of the downloaded archive.
            processFiles(sessionUtility, courseId, itemId, recordingId, download.getId(), download.getFileUri().getPath());
        } catch (IOException e) {
            e.printStackTrace();
            rollBackDownload(courseId, itemId);
            sendBroadcast(courseId, itemId, "ERROR", -1, download.getId());
        }

        // Fetch forgets the finished or failed download either way. Once nothing else is active,
        // the listener is detached, this Fetch instance is closed and the service stops, so the
        // next start creates both anew.
        if (fetch != null) {
            fetch.remove(download.getId());
            fetch.hasActiveDownloads(false, new Func<Boolean>() {
                @Override
                public void call(@NotNull Boolean hasActiveDownloads) {
                    // The isClosed check skips the close when another callback has already shut
                    // this Fetch down.
                    if (!hasActiveDownloads && !fetch.isClosed()) {
                        fetch.removeListener(fetchListener);
                        fetch.close();
                        // After stopSelf, onDestroy only clears isStarted, because Fetch is
                        // already closed.
                        stopSelf();
                    }
                }
            });
        }
    }

    /**
     * Reuses the shared builder, switches to a paused icon and makes the notification dismissible.
     */
    private void updateNotificationOnPause(int downloadId) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentText("Download Paused.")
                    .setSmallIcon(R.drawable.stat_sys_download_anim0)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(downloadId, notificationBuilder.build());
        }
    }

    /**
     * Shown by every rollBack: an error icon and a dismissible notification with no bar.
     */
    private void updateNotificationOnError(int downloadId) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentText("Download Failed.")
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(downloadId, notificationBuilder.build());
        }
    }

    /**
     * Passing max 0 with indeterminate false removes the progress bar; the category left by
     * earlier calls stays as it was.
     */
    private void updateNotificationOnSuccess(int downloadId) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentText("Download complete.")
                    .setSmallIcon(R.drawable.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(downloadId, notificationBuilder.build());
        }
    }

    /**
     * Shown while the archive is unpacked, as an ongoing, indeterminate bar.
     */
    private void updateNotificationOnProcess(int downloadId) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentText("Processing download.")
                    .setSmallIcon(R.drawable.stat_sys_download_anim0)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(true)
                    .setProgress(0, 0, true)
                    .setOngoing(true);
            notificationManager.notify(downloadId, notificationBuilder.build());
        }
    }

    /**
     * Undoes any failed item: deletes its files and stored entry, broadcasts type with progress -1
     * and shows the failure. It then removes the download from Fetch and stops the service when
     * nothing is active, the same shutdown startProcessing uses.
     */
    private void rollBack(String courseId, String itemId, int downloadId, String type) {
        rollBackDownload(courseId, itemId);
        sendBroadcast(courseId, itemId, type, -1, downloadId);
        updateNotificationOnError(downloadId);
        if (fetch != null) {
            fetch.remove(downloadId);
            fetch.hasActiveDownloads(false, new Func<Boolean>() {
                @Override
                public void call(@NotNull Boolean hasActiveDownloads) {
                    if (!hasActiveDownloads && !fetch.isClosed()) {
                        fetch.removeListener(fetchListener);
                        fetch.close();
                        stopSelf();
                    }
                }
            });
        }
    }

    /**
     * Clears files and stored entry without touching Fetch or notifications, which is why it also
     * serves enqueue failures, where no download id exists.
     */
    private void rollBackDownload(String courseId, String itemId) {
        SessionUtility sessionUtility = SessionUtility.getInstance(this);
        DownloadUtils.deleteItemOnFileSystem(sessionUtility,
                courseId, itemId, this);
        DownloadUtils.removeItemFromLiveClassDownloadJson(sessionUtility,
                courseId, itemId);
    }

    /**
     * Every entry is written below the archive's own directory. total is the entry count, so
     * progress advances per entry, not per byte.
     */
    private void processFiles(SessionUtility sessionUtility, String courseId, String itemId, String recordingId,
                              int downloadId, String filePath) throws IOException {
        File zipFile = new File(filePath);
        ZipFile zip = new ZipFile(zipFile);
        // For "/data/x/course/video.zip", saveDir is "/data/x/course".
        String saveDir = filePath.substring(0, filePath.lastIndexOf('/'));
        File path = new File(saveDir);
        int total = zip.size();
        int count = 1;
        updateNotificationOnProcess(downloadId);
        DownloadUtils.updateLiveClassDownloadJson(sessionUtility,
                courseId, itemId, "PROCESSING", downloadId);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            // With total 4, the entries report 25, 50, 75 and 100.
            int progress = (count * 100) / total;
            try {
                sendBroadcast(courseId, itemId, "PROCESSING", progress, downloadId);
                unzipEntry(zip, entry, path, saveDir);
            } catch (Exception e1) {
                e1.printStackTrace();
                // The zip is closed before rollBack, and the return skips every success step.
                zip.close();
                rollBack(courseId, itemId, downloadId, "ERROR");
                return;
            }
            count++;
        }
        zip.close();
        // The archive is deleted only after every entry has been extracted.
        zipFile.delete();
        updateNotificationOnSuccess(downloadId);
        // The recording id is added to the downloaded list before the DOWNLOADED status is stored
        // and broadcast.
        sessionUtility.addDownloadedVideoIdList(recordingId);
        DownloadUtils.updateLiveClassDownloadJson(sessionUtility,
                courseId, itemId, "DOWNLOADED", downloadId);
        sendBroadcast(courseId, itemId, "DOWNLOADED", 100, downloadId);
    }


    /**
     * An existing directory is accepted as it is. A failed mkdirs becomes an unchecked exception,
     * which processFiles catches like any other entry failure.
     */
    private void createDir(File dir) {

        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Any entry whose canonical target path does not lie inside the directory pathToCheck is
     * refused with a SecurityException, so a name containing ".." cannot write outside the
     * archive's directory.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            File outputDir, String pathToCheck) throws IOException, SecurityException {
        // Directory entries pass the same path check and are only created, never written.
        if (entry.isDirectory()) {
            File temp = new File(outputDir, entry.getName());
            String path = temp.getCanonicalPath();
            if (!path.startsWith(pathToCheck + File.separator)) {
                throw new SecurityException("security exception while unzipping");
            }
            createDir(temp);
            return;
        }
        File temp = new File(outputDir, entry.getName());
        String path = temp.getCanonicalPath();
        if (!path.startsWith(pathToCheck + File.separator)) {
            throw new SecurityException("security exception while unzipping");
        }
        // An archive may list a file without a separate entry for its folder, so the parent is
        // created when needed.
        if (!temp.getParentFile().exists()) {
            createDir(temp.getParentFile());
        }
        // try-with-resources closes both streams even when the copy throws.
        try (BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp))) {
            Utility.CopyStream(bis, bos);
        }
    }

    private String getBytesToMBString(long bytes) {
        // Divides by 1048576 and keeps two decimals: 1572864 bytes gives "1.50Mb".
        return String.format(Locale.ENGLISH, "%.2fMb", bytes / (1024.00 * 1024.00));
    }

    private String createNotificationChannel(int downloadId) {
        // For example, download 42 gets channel "galridex_notification42".
        String id = "galridex_notification" + downloadId;
        // Channels exist only from Android O; earlier versions skip creation and get the id back
        // all the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    id,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not fail, so repeated calls for one
            // download are allowed.
            manager.createNotificationChannel(serviceChannel);
        }
        return id;
    }
}
