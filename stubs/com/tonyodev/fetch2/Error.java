// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2;

/** Why a request or a download failed. */
public enum Error {
    BAD_URL,
    FETCH_CLOSED,
    REQUEST_FAILED
}
