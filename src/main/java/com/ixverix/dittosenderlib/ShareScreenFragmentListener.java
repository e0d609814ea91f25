/*
 * Callbacks the share-screen fragment fires: page begin, page end (sent with null), start or stop
 * taps, automatic start retries and help taps.
 */
package com.ixverix.dittosenderlib;

import android.support.annotation.Nullable;

public interface ShareScreenFragmentListener {
    void onShareScreenBegin(@Nullable ShareScreenFragment fragment);
    void onShareScreenEnd(@Nullable ShareScreenFragment fragment);
    void onStartStreamingClicked(@Nullable ShareScreenFragment fragment);
    void onNeedHelpClicked(@Nullable ShareScreenFragment fragment);
}
