package com.galridex.reader.reciever;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays Android and starts DownloadService with a download intent, as the
 * app does, prints each PUBLISH_DOWNLOAD_PROGRESS broadcast, then lists the unpacked files. Not
 * one of the tests; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String course = System.getProperty("course", "course1");
        start(downloadIntent(context, System.getProperty("url"), course, System.getProperty("item", "item1"),
                System.getProperty("title", "Lesson 1"), System.getProperty("recording", "rec1")), null);
        for (File file : FileUtils.listFiles(courseDir(context, course), null, true)) {
            System.out.println(file);
        }
    }

    /** Where the app keeps a course's items: <root>/<user id>/<course id>. */
    static File courseDir(Context context, String courseId) {
        return new File(DownloadUtils.getRootDirPath(context) + '/' + ApplicationLevel.getInstance().getUserId_2()
                + '/' + courseId);
    }

    static Intent downloadIntent(Context context, String url, String courseId, String itemId, String title,
                                 String recordingId) {
        return new Intent(context, DownloadService.class)
                .putExtra("COURSE_ID", courseId)
                .putExtra("ITEM_ID", itemId)
                .putExtra("DOWNLOAD_URL", url)
                .putExtra("COURSE_PATH", new File(courseDir(context, courseId), itemId + ".zip").getPath())
                .putExtra("ITEM_TITLE", title)
                .putExtra("RECORDING_ID", recordingId);
    }

    static DownloadService start(Intent intent, List<String> statuses) throws InterruptedException {
        return start(Robolectric.buildService(DownloadService.class).create().get(), intent, statuses);
    }

    /**
     * Starts the created service with the intent and prints each broadcast as "STATUS PROGRESS",
     * adding it to statuses when given, until DOWNLOADED or a failure and the service has stopped
     * itself.
     */
    static DownloadService start(DownloadService service, Intent intent, List<String> statuses) throws InterruptedException {
        String[] last = {""};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                last[0] = broadcast.getStringExtra("STATUS") + " " + broadcast.getIntExtra("PROGRESS", 0);
                System.out.println(last[0]);
                if (statuses != null) {
                    statuses.add(last[0]);
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));
        service.onStartCommand(intent, 0, 1);
        for (int i = 0; i < 2000 && !(last[0].matches("DOWNLOADED.*|.* -1") && shadowOf(service).isStoppedBySelf()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        broadcasts.unregisterReceiver(receiver);
        return service;
    }
}
