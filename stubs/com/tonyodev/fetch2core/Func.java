// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2core;

/** A result handed back on the engine's callback thread. */
public interface Func<R> {
    void call(R result);
}
