// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.syncprogress.SyncProgressTracker$SyncProgressTrackerListener:
// the screen behind a pull-to-sync gesture.
package com.teltario.commonui.syncprogress;

public interface SyncProgressTracker$SyncProgressTrackerListener {
    /** Whether a pull may start now. */
    boolean canStartSync();

    /** The pull was let go before it was long enough. */
    void onSyncRelease();

    /** The pull was long enough: the sync is asked for. */
    void onSyncComplete();

    /** How far the pull has got, 0 to 1. */
    void onProgress(float progress);
}
