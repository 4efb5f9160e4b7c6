// Stand-in for the app's backend, which cannot be had here: it keeps each user's library and
// serves the files of one folder, on this machine only.
//   java stubs/backend/BackendServer.java <port> <folder>
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /files/NAME answers the folder's file NAME; GET /library/ACTION?user_id=U&amp;item_id=I
 * adds item I to user U's library under ACTION and says whether it was added or already there.
 */
public class BackendServer {
    /** user id to (item id to the action it was added under) */
    private final Map<String, Map<String, String>> libraries = new ConcurrentHashMap<>();
    private final File folder;
    private final HttpServer server;

    public BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0] + "/, files from " + args[1]);
    }

    public Map<String, String> library(String userId) {
        return libraries.getOrDefault(userId, Map.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        int status = 200;
        byte[] body;
        if (path.length == 3 && path[1].equals("files") && new File(folder, path[2]).isFile()) {
            body = Files.readAllBytes(new File(folder, path[2]).toPath());
        } else if (path.length == 3 && path[1].equals("library")
                && query.containsKey("user_id") && query.containsKey("item_id")) {
            Map<String, String> library = libraries.computeIfAbsent(query.get("user_id"), user -> new ConcurrentHashMap<>());
            boolean added = library.putIfAbsent(query.get("item_id"), path[2]) == null;
            body = (added ? "Added to your library" : "Already in your library").getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
