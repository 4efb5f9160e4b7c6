/*
 * Runs DownloadService end to end under Robolectric against the test backend. Each test writes
 * zips into the served folder, starts the service through DownloadExample's helpers, and reads the
 * broadcasts as "STATUS PROGRESS" strings. It then checks the unpacked files under the course
 * directory, the LIVE_CLASS_DOWNLOAD_JSON record and DOWNLOADED_VIDEO_IDS. Other tests cover
 * failures that must undo every trace, a resume after the engine finished unheard, the completion
 * notification and the low-memory toast.
 */
package com.galridex.reader.reciever;

import static com.galridex.reader.reciever.DownloadExample.courseDir;
import static com.galridex.reader.reciever.DownloadExample.downloadIntent;
import static com.galridex.reader.reciever.DownloadExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.asttrolok.courses.R;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.utility.SessionUtility;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Extras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.BackendServerRule;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final BackendServerRule backend = new BackendServerRule();

    /**
     * Each entry's content is its own path in UTF-8, so an unpacked file can be checked by reading
     * it back. Called with no entries, it still writes a valid, empty archive.
     */
    private void zip(String name, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(backend.folder, name)))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String downloadJson() {
        return SessionUtility.getInstance(context).getLiveClassDownloadJson();
    }

    @Test
    public void downloadsUnpacksAndRecords() throws Exception {
        // With three entries, the expected PROCESSING values are 100*1/3, 100*2/3 and 100*3/3 in
        // integer division, which gives 33, 66 and 100.
        zip("lesson.zip", "i1/a.txt", "i1/b.txt", "i1/c/d.txt");
        List<String> statuses = new ArrayList<>();
        DownloadService service = start(downloadIntent(context, backend.files + "lesson.zip", "c1", "i1", "Lesson", "r1"), statuses);

        // The first broadcast must be QUEUED with progress 0, before any byte arrives.
        assertEquals("QUEUED 0", statuses.get(0));
        assertTrue(statuses.contains("DOWNLOADING 100"));
        assertTrue(statuses.containsAll(List.of("PROCESSING 33", "PROCESSING 66", "PROCESSING 100")));
        assertEquals("DOWNLOADED 100", statuses.get(statuses.size() - 1));
        File course = courseDir(context, "c1");
        assertEquals("i1/c/d.txt", FileUtils.readFileToString(new File(course, "i1/c/d.txt"), StandardCharsets.UTF_8));
        // Exactly three files means the downloaded i1.zip has been removed after unpacking and
        // nothing else was written into the course folder.
        assertEquals(3, FileUtils.listFiles(course, null, true).size());
        // The record is keyed "course-item", here c1-i1, and its download_id is a number that
        // varies from run to run, so a regex is used instead of an exact string.
        assertTrue(downloadJson().matches("\\{\"c1-i1\":\\{\"download_id\":\\d+,\"status\":\"DOWNLOADED\"}}"));
        assertTrue(context.getSharedPreferences(SessionUtility.PREFERENCES, 0)
                .getStringSet("DOWNLOADED_VIDEO_IDS", null).contains("r1"));
        // Nothing is left to download, so the service has stopped: the next start creates it anew.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A start that still reaches the stopping service downloads too.
        zip("second.zip", "i7/a.txt");
        statuses.clear();
        // Reuses the service object that has already stopped itself, to show that a start command
        // arriving during shutdown still runs to DOWNLOADED.
        start(service, downloadIntent(context, backend.files + "second.zip", "c1", "i7", "Second", "r7"), statuses);
        assertEquals("DOWNLOADED 100", statuses.get(statuses.size() - 1));
    }

    @Test
    public void failuresRollBack() throws Exception {
        zip("broken.zip");
        // zip() creates the file, which is then overwritten with plain text, so the download
        // succeeds and the unpacking fails.
        Files.write(new File(backend.folder, "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // The second entry's path leads out of the item's folder into the parent of the course
        // folder; the last assertion checks that it never appears there.
        zip("climbing.zip", "i3/ok.txt", "../c2-escaped.txt");
        // Three failure points: a file the server does not have, a body that is not a zip, and an
        // entry that escapes its folder. Each case uses a different item id, so leftovers from one
        // case cannot be hidden by another.
        String[][] cases = {{"missing.zip", "i1"}, {"broken.zip", "i2"}, {"climbing.zip", "i3"}};
        for (String[] failure : cases) {
            List<String> statuses = new ArrayList<>();
            start(downloadIntent(context, backend.files + failure[0], "c2", failure[1], "Lesson", "r2"), statuses);

            // The zip name is the assertion message. Each case must end on ERROR -1 and leave no
            // JSON entry behind.
            assertEquals(failure[0], "ERROR -1", statuses.get(statuses.size() - 1));
            assertEquals(failure[0], "", downloadJson());
        }
        File course = courseDir(context, "c2");
        // Even i3/ok.txt, unpacked before the escaping entry, must be gone. The course folder must
        // still exist, or list() would return null.
        assertEquals(0, course.list().length);
        assertFalse(new File(course.getParentFile(), "c2-escaped.txt").exists());
    }

    @Test
    public void resumeUnpacksCompletedAndRollsBackFailed() throws Exception {
        zip("lesson.zip", "i4/a.txt");
        enqueueUnheard(backend.files + "lesson.zip", "i4", Status.COMPLETED);
        // Both downloads finish inside the engine before any service listens, so only the resume
        // start below can process them.
        enqueueUnheard(backend.files + "missing.zip", "i5", Status.FAILED);
        List<String> statuses = new ArrayList<>();
        start(new Intent(context, DownloadService.class).putExtra("RESUME_DOWNLOAD", true), statuses);
        // The exact order is expected: the completed i4 (one file, so progress 0 then 100) is
        // unpacked and marked DOWNLOADED, then the failed i5 reports FAILED -1 rather than ERROR.
        assertEquals(List.of("PROCESSING 0", "PROCESSING 100", "DOWNLOADED 100", "FAILED -1"), statuses);
        assertTrue(new File(courseDir(context, "c3"), "i4/a.txt").exists());
        assertTrue(downloadJson().contains("c3-i4") && !downloadJson().contains("c3-i5"));
    }

    /** A download of course c3 that the engine finishes while no service listens. */
    private Request enqueueUnheard(String url, String itemId, Status end) throws InterruptedException {
        // Opens the engine directly with a default configuration, so the resumed service must find
        // these downloads in the engine's stored list.
        Fetch engine = Fetch.Impl.getInstance(new FetchConfiguration.Builder(context).build());
        Request request = new Request(url, new File(courseDir(context, "c3"), itemId + ".zip").getPath());
        // The tag uses the same "course-item" key as the download JSON; it is the only place
        // course c3 is named for the service.
        request.setTag("c3-" + itemId);
        request.setExtras(new Extras(Map.of("TITLE", "Lesson", "RECORDING_ID", "r3")));
        engine.enqueue(request, enqueued -> { }, error -> { });
        AtomicReference<Status> status = new AtomicReference<>();
        // Polls every 10 ms, at most 2000 times (about 20 seconds), until the wanted end status
        // appears. getDownloads answers through a callback, so a status set during one round is
        // seen in a later one.
        for (int i = 0; i < 2000 && status.get() != end; i++) {
            engine.getDownloads(downloads -> downloads.stream().filter(download -> download.getId() == request.getId())
                    .forEach(download -> status.set(download.getStatus())));
            Thread.sleep(10);
        }
        engine.close();
        return request;
    }

    @Test
    public void notificationOpensLiveClass() throws Exception {
        zip("lesson.zip", "i6/a.txt");
        start(downloadIntent(context, backend.files + "lesson.zip", "c4", "i6", "Lesson six", "r6"), null);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The first notification posted must already be the completion one.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Download complete.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Robolectric keeps the intent wrapped in the PendingIntent, so the test can check its
        // target and open it.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LiveClassActivity.class.getName(), opened.getComponent().getClassName());
        LiveClassActivity activity = Robolectric.buildActivity(LiveClassActivity.class, opened).setup().get();
        // LiveClassActivity sets a bare TextView as its content view, so that view is the first
        // child of android.R.id.content.
        TextView title = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Lesson six", title.getText().toString());
    }

    @Test
    public void lowMemoryShowsToast() {
        // A created service with no start command is enough here; only onLowMemory is called.
        Robolectric.buildService(DownloadService.class).create().get().onLowMemory();
        assertEquals(context.getString(R.string.low_memory_message), ShadowToast.getTextOfLatestToast());
    }
}
