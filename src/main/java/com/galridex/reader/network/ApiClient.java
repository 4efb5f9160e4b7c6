package com.galridex.reader.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ApiClient {

    /**
     * Returns the body of a GET over HTTP. An error answer or a failed connection throws
     * IOException.
     */
    public static InputStream doGetInputStream(URL url) throws IOException {
        return url.openStream();
    }
}
