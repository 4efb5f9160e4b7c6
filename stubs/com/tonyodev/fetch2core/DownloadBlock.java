// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2core;

/** A part of a download; the stand-in fetches each file whole, in no parts. */
public interface DownloadBlock {
}
