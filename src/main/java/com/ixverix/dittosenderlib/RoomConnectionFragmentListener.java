/*
 * Host callbacks for the connect screen; RoomConnectionFragment passes itself to
 * onRoomConnectionBegin but null to onRoomConnectionEnd.
 */
package com.ixverix.dittosenderlib;

import android.support.annotation.Nullable;

public interface RoomConnectionFragmentListener {
    void onRoomConnectionBegin(@Nullable RoomConnectionFragment roomConnectionFragment);
    void onRoomConnectionEnd(@Nullable RoomConnectionFragment roomConnectionFragment);
}
