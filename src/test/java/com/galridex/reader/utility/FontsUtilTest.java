/*
 * Checks FontsUtil's font cache against the test backend and a hand-made socket server.
 * getFontPath downloads a font only when no local copy exists, and it returns the local path even
 * when the download fails. A download cut off mid-body must leave no file behind. get loads a
 * cached font once and hands back the same Typeface on later calls with that name.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;


import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontsUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final BackendServerRule backend = new BackendServerRule();

    @Test
    public void getFontPathDownloadsOnlyWhenAbsent() throws IOException {
        Files.write(new File(backend.folder, "Sample.ttf").toPath(), new byte[]{1, 2, 3});
        FontsUtil fonts = new FontsUtil(context);
        String path = fonts.getFontPath("Sample.ttf", backend.files + "Sample.ttf");
        // The served file changes after the first fetch, so the second call must keep the cached
        // three bytes instead of downloading again.
        Files.write(new File(backend.folder, "Sample.ttf").toPath(), new byte[]{4});
        assertEquals(path, fonts.getFontPath("Sample.ttf", backend.files + "Sample.ttf"));
        assertEquals(3, new File(path).length());

        String missing = fonts.getFontPath("Missing.ttf", backend.files + "Missing.ttf");
        // A font the server does not have still gets a path in the same folder, but no file is
        // created at it.
        assertEquals(new File(new File(path).getParent(), "Missing.ttf").getPath(), missing);
        assertFalse(new File(missing).exists());

        // The connection drops after 3 of the 100 bytes that the answer's one chunk promises.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // A single read of up to 1024 bytes takes the short GET request, which is
                    // discarded unparsed before the answer is written.
                    socket.getInputStream().read(new byte[1024]);
                    // The chunk size 64 is hexadecimal, so the reader expects more bytes and ends
                    // with an error when the socket closes.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\nabc"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            String broken = fonts.getFontPath("Broken.ttf", "http://localhost:" + server.getLocalPort() + "/Broken.ttf");
            assertFalse(new File(broken).exists());
        }
    }

    @Test
    public void getLoadsACachedFileOncePerName() throws IOException {
        FontsUtil fonts = new FontsUtil(context);
        Files.write(new File(backend.folder, "Cached.ttf").toPath(), new byte[]{1, 2, 3});
        fonts.getFontPath("Cached.ttf", backend.files + "Cached.ttf");
        // The lookup name leaves out the .ttf extension, yet finds the file fetched above.
        Typeface typeface = fonts.get(context, "Cached");
        assertNotNull(typeface);
        // assertSame requires the very same object, which shows that the second call does not load
        // the font again.
        assertSame(typeface, fonts.get(context, "Cached"));
    }
}
