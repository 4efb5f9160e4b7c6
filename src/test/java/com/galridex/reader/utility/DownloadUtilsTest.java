/*
 * Checks two kinds of DownloadUtils bookkeeping against the real SessionUtility. The JSON record
 * keeps one entry per course-item key and becomes an empty string when its last entry is removed.
 * Deleting an item removes its folder and zip, spares items whose ids share a prefix, and looks
 * under a stored books base path when one is set.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionUtility session = SessionUtility.getInstance(context);

    @Test
    public void jsonAddsUpdatesAndRemovesEntries() {
        DownloadUtils.updateLiveClassDownloadJson(session, "c1", "i1", "QUEUED", 1);
        // A second update of c1-i1 replaces both its status and its download_id instead of adding
        // an entry.
        DownloadUtils.updateLiveClassDownloadJson(session, "c1", "i1", "DOWNLOADING", 2);
        DownloadUtils.updateLiveClassDownloadJson(session, "c1", "i2", "PAUSED", 3);
        assertEquals("{\"c1-i1\":{\"download_id\":2,\"status\":\"DOWNLOADING\"},"
                + "\"c1-i2\":{\"download_id\":3,\"status\":\"PAUSED\"}}", session.getLiveClassDownloadJson());

        DownloadUtils.removeItemFromLiveClassDownloadJson(session, "c1", "i1");
        // Removing a key that is not present must leave the JSON unchanged.
        DownloadUtils.removeItemFromLiveClassDownloadJson(session, "c1", "missing");
        assertEquals("{\"c1-i2\":{\"download_id\":3,\"status\":\"PAUSED\"}}", session.getLiveClassDownloadJson());
        DownloadUtils.removeItemFromLiveClassDownloadJson(session, "c1", "i2");
        assertEquals("", session.getLiveClassDownloadJson());
    }

    @Test
    public void deletesOnlyTheItemsFiles() throws IOException {
        // Nobody is signed in, so the user id in <root>/<user id>/<course id> is empty.
        File course = new File(DownloadUtils.getRootDirPath(context) + "//c1");
        File item = new File(course, "i1/video.mp4");
        item.getParentFile().mkdirs();
        // i10.zip catches prefix matching: deleting i1 must not also take i10.
        for (File file : new File[]{item, new File(course, "i1.zip"), new File(course, "i2.zip"), new File(course, "i10.zip")}) {
            file.createNewFile();
        }
        // An empty item id must delete nothing, not the whole course folder.
        DownloadUtils.deleteItemOnFileSystem(session, "c1", "", context);
        DownloadUtils.deleteItemOnFileSystem(session, "c1", "i1", context);
        assertFalse(new File(course, "i1").exists() || new File(course, "i1.zip").exists());
        assertTrue(new File(course, "i2.zip").exists() && new File(course, "i10.zip").exists());

        // With a books base path stored, the item is looked for there.
        File books = Files.createTempDirectory("books").toFile();
        // Stores the path under the key that getDownloadedBooksBasePath reads.
        context.getSharedPreferences(SessionUtility.PREFERENCES, 0).edit()
                .putString("DOWNLOADED_BOOKS_BASE_PATH", books.getPath()).commit();
        new File(books, "c1").mkdirs();
        new File(books, "c1/i2.zip").createNewFile();
        DownloadUtils.deleteItemOnFileSystem(session, "c1", "i2", context);
        assertFalse(new File(books, "c1/i2.zip").exists());
        // The same id under the default root survives, so a stored path replaces the default root
        // rather than being searched as well.
        assertTrue(new File(course, "i2.zip").exists());
    }
}
