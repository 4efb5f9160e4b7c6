// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2;

/** Kept with the request; the stand-in runs downloads in the order they come. */
public enum Priority {
    HIGH
}
