/*
 * Stores the room code and the active fragment as strings in a private SharedPreferences file
 * named by the TAG constant; both getters return an empty string when nothing is stored. Writes go
 * through putString, which logs the pair and commits synchronously, returning whether the write
 * succeeded. The owner field is set only when the given context is a DittoApplication and is null
 * otherwise.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    final private static String TAG = "DT-Preferences";

    private static final String NULL = "NULL";

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // do... calls
        {
            if (context instanceof DittoApplication) {
                owner = ((DittoApplication) context);
            }
            else {
                owner = null;
            }
        }
    }

    public String getRoomCode() { return preferences.getString(ROOM_CODE_KEY, ROOM_CODE_DEFAULT); }

    public boolean setRoomCode(String string) { return putString(ROOM_CODE_KEY, string); }

    public String getActiveFragment() { return preferences.getString(ACTIVE_FRAGMENT_KEY, ACTIVE_FRAGMENT_DEFAULT); }

    public boolean setActiveFragment(String string) { return putString(ACTIVE_FRAGMENT_KEY, string); }

    private boolean putString(String key, String value) {
        Logger.d(TAG, "\"" + Utilities.getIdentifier(key) + "\" = \"" + Utilities.getIdentifier(value) + "\"");
        // commit() blocks until the write finishes and returns its success, which both setters
        // pass back to their callers.
        return preferences.edit().putString(key, value).commit();
    }

    private static final String ROOM_CODE_KEY = "Room Code";
    private static final String ROOM_CODE_DEFAULT = "";

    private static final String ACTIVE_FRAGMENT_KEY = "Active Fragment";
    private static final String ACTIVE_FRAGMENT_DEFAULT = "";

    private SharedPreferences preferences;

    private DittoApplication owner;

}
