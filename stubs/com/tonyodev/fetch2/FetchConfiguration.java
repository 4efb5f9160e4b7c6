// Stand-in for the Fetch download library, which no registry here serves: written from
// DownloadService's calls, with only the members that it uses.
package com.tonyodev.fetch2;

import android.content.Context;

/** How many downloads an instance runs at once. */
public class FetchConfiguration {
    final int downloadConcurrentLimit;

    private FetchConfiguration(int downloadConcurrentLimit) {
        this.downloadConcurrentLimit = downloadConcurrentLimit;
    }

    public static class Builder {
        private int downloadConcurrentLimit = 1;

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            downloadConcurrentLimit = limit;
            return this;
        }

        /** The stand-in watches no network, so it has nothing to retry on. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(downloadConcurrentLimit);
        }
    }
}
