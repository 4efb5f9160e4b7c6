package backend;

import android.net.Uri;

import com.asttrolok.courses.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the backend stand-in where the app's api_base_url setting points, for one test, serving
 * the files of a new folder.
 */
public class BackendServerRule extends ExternalResource {

    public final String files = RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "files/";
    public File folder;
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("served").toFile();
        server = new BackendServer(Uri.parse(files).getPort(), folder);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
