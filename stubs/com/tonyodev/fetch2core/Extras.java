// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

/** Key-value pairs that travel with a request and its download. */
public class Extras {
    private final Map<String, String> map;

    public Extras(Map<String, String> map) {
        this.map = new HashMap<>(map);
    }

    public Map<String, String> getMap() {
        return map;
    }
}
