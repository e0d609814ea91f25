/*
 * Callback that TextEntry invokes, passing itself, after its text really changes.
 */
package com.ixverix.dittosenderlib.ui;

import android.support.annotation.NonNull;

public interface TextEntryListener {
    void onChange(@NonNull TextEntry entry);
}
