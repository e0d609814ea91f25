package com.ixverix.javautilities.keyboard;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixverix.javautilities.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic fixed layout keyboard supporting common keys such as letters, numbers, spacebar and F1-
 * F12. A map is used to convert Android key codes to USB HID codes, depending on the Android
 * version.
 */
public abstract class BasicKeyboard extends GenericKeyboard {
    private static final String TAG = "BasicKeyboard";
    /**
     * Grid indices 0-25 take these letters in this order, and indices 26-35 take the digits 0-9.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    /**
     * Used both to build the F-key names below and to strip the prefix from the labels of special
     * keys.
     */
    private static final String KEY_CODE_PREFIX = "KEYCODE_";

    /**
     * While null, grid clicks and key events are only logged and are not forwarded.
     */
    private BasicKeyboardListener listener = null;
    /**
     * Grid index to the Android key codes that key sends. It is filled only as a side effect of
     * getKeyLabel, so a cell whose label was never requested sends nothing when clicked.
     */
    private HashMap<Integer, ArrayList<Integer>> codes;
    private KeyCharacterMap keyCharacters;
    /**
     * Placed on the grid from the last cell backwards, in list order.
     */
    private ArrayList<Integer> specials;
    /**
     * Android key code to USB HID code. It is null until loadMappings runs at the end of the
     * constructor.
     */
    private HashMap<Integer, Integer> mappings;

    /**
     * Creates a basic keyboard using a predefined arrangement of characters
     */
    public BasicKeyboard() {
        // Initialize
        codes = new HashMap<>();

        // Load the preferred keyboard
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // VIRTUAL_KEYBOARD exists only from API 11, so older releases fall back to the ALPHA
            // map.
            keyCharacters = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        } else {
            keyCharacters = KeyCharacterMap.load(KeyCharacterMap.ALPHA);
        }

        // Check the keys
        specials = new ArrayList<>();
        // Order matters: the first entry lands on the last grid cell, the second on the cell
        // before it, and so on.
        specials.add(KeyEvent.KEYCODE_SHIFT_LEFT);
        specials.add(KeyEvent.KEYCODE_SHIFT_RIGHT);
        specials.add(KeyEvent.KEYCODE_ALT_LEFT);
        specials.add(KeyEvent.KEYCODE_ALT_RIGHT);
        specials.add(KeyEvent.KEYCODE_CTRL_LEFT);
        specials.add(KeyEvent.KEYCODE_CTRL_RIGHT);
        specials.add(KeyEvent.KEYCODE_ESCAPE);
        specials.add(KeyEvent.KEYCODE_SPACE);
        specials.add(KeyEvent.KEYCODE_DEL);
        specials.add(KeyEvent.KEYCODE_FORWARD_DEL);
        specials.add(KeyEvent.KEYCODE_SLASH);
        specials.add(KeyEvent.KEYCODE_BACKSLASH);
        specials.add(KeyEvent.KEYCODE_LEFT_BRACKET);
        specials.add(KeyEvent.KEYCODE_RIGHT_BRACKET);
        specials.add(KeyEvent.KEYCODE_PERIOD);
        specials.add(KeyEvent.KEYCODE_COMMA);
        specials.add(KeyEvent.KEYCODE_SEMICOLON);
        specials.add(KeyEvent.KEYCODE_APOSTROPHE);
        specials.add(KeyEvent.KEYCODE_GRAVE);
        // Function keys F1 to F12
        for (int i = 0; i != 12; i++) {
            // Resolves "KEYCODE_F1" to "KEYCODE_F12" by name. After this loop the list holds 19 +
            // 12 = 31 entries.
            int code = KeyEvent.keyCodeFromString(BasicKeyboard.KEY_CODE_PREFIX + "F" + (i + 1));
            specials.add(code);
        }

        // Check to see if the keys will fit the current key grid
        int keysAvailable = getKeyTotal();
        // With these sizes, 31 + 26 + 10 = 67 of the 10 x 7 = 70 cells are used. That leaves three
        // blank cells, so more than three extra specials make this constructor throw. getKeyTotal
        // calls the row and column getters during construction, which only works because they
        // return constants.
        int keysNeeded = specials.size() + ALPHABET.length() + 10;
        if (keysNeeded > keysAvailable) {
            throw new RuntimeException(
                    "Not enough space allocated on the keyboard key grid (" +
                            keysNeeded + " > " + keysAvailable + ")!");
        }

        // Load the mapping for this device (to convert Android key codes to USB HID codes)
        loadMappings();
    }

    /**
     * @param x - The x position of the key to create a label for
     * @param y - The y position of the key to create a label for
     * @return - The label to use, or null if no label will be used
     */
    @Override
    protected final String getKeyLabel(int x, int y) {
        // Each call also stores the key codes for this cell in codes. onKey relies on that entry,
        // so labels must be requested before clicks arrive.
        int index = getKeyIndex(x, y);
        if (index < ALPHABET.length()) {
            char[] label = new char[1];
            label[0] = BasicKeyboard.ALPHABET.charAt(index);
            // If the character cannot be typed with this key map, getEvents returns null and
            // getKeyCodes turns that into an empty list.
            codes.put(index, getKeyCodes(keyCharacters.getEvents(label)));
            return new String(label);
        } else if (index < ALPHABET.length() + 10) {
            // For example, index 26 gives "0" and index 35 gives "9".
            String indexString = "" + (index - BasicKeyboard.ALPHABET.length());
            char[] label = indexString.toCharArray();
            codes.put(index, getKeyCodes(keyCharacters.getEvents(label)));
            return new String(label);
        } else {
            int max = getKeyTotal();
            for (int i = 0; i != specials.size(); i++) {
                // Reverse placement: with 70 cells, index 69 holds specials[0] (SHIFT_LEFT) and
                // index 39 holds specials[30] (F12).
                if (index == max - (i + 1)) {
                    Integer code = specials.get(i);
                    ArrayList<Integer> tmp = new ArrayList<>();
                    // Known codes come back as "KEYCODE_SPACE" and are shown as "SPACE". Any
                    // string without the prefix is used as it is.
                    String string = KeyEvent.keyCodeToString(code);
                    tmp.add(code);
                    codes.put(index, tmp);
                    return string.startsWith(BasicKeyboard.KEY_CODE_PREFIX)
                            ? string.substring(BasicKeyboard.KEY_CODE_PREFIX.length())
                            : string;
                }
            }
        }
        // Cells between the digits and the specials (indices 36-38 with these sizes) get no label
        // and no codes entry.
        return null;
    }

    /**
     * @param x - The x position of the key to create a label for
     * @param y - The y position of the key to create a label for
     * @return - The width weight of the key, or 1 for proportional spacing with other keys
     */
    @Override
    protected float getKeyWeight(int x, int y) { return 1.f; }

    /**
     * @return - The number of keys per row
     */
    @Override
    protected final int getKeysPerRow() {
        // Called from the constructor before any subclass constructor body runs, so it must not
        // depend on instance state.
        return 10;
    }

    /**
     * @return - The number of keys per column
     */
    @Override
    protected final int getKeysPerColumn() {
        // Called from the constructor as well. Together with the row width it gives the 70-cell
        // grid the constructor checks against.
        return 7;
    }

    /**
     * Handle a 'focus change' event to a key
     * @param x - The x position of the key
     * @param y - The y position of the key
     * @param text - The labeled text of the key on the grid
     */
    @Override
    protected final void onKeyFocus(int x, int y, @NonNull String text) {
        // Focus is reported to the listener as the Key view, not as an HID code.
        Log.d(TAG, "onKeyFocus: \"" + text + "\" @ (" + x + "," + y + ")");
        if (listener != null) {
            listener.onKeyFocus(getKey(x, y));
        }
    }

    /**
     * Handle an 'click' event to a key
     * @param x - The x position of the key
     * @param y - The y position of the key
     * @param text - The labeled text of the key on the grid
     */
    @Override
    protected final void onKey(int x, int y, @NonNull String text) {
        // The label text is only logged. The codes are looked up by grid index.
        int index = getKeyIndex(x, y);
        Log.d(TAG, "onKey: \"" + text + "\" @ (" + x + "," + y + ")");
        if (listener != null && codes.containsKey(index)) {
            ArrayList<Integer> keyCodes = codes.get(index);
            if (keyCodes != null) {
                for (int i = 0; i != keyCodes.size(); i++) {
                    Integer code = keyCodes.get(i);
                    // Codes with no mapping on this release are skipped silently, and so are null
                    // entries from getKeyCodes, because no null key is ever put into mappings.
                    // Each mapped code is sent in list order with down set to true.
                    if (mappings.containsKey(code)) {
                        this.listener.onKey(mappings.get(code), true);
                    }
                }
            }
        }
    }

    /**
     * Pass a key down event on to the listener if its key code has a mapping
     * @param event - The event to attempt to pass on
     * @return - If the event could be processed
     */
    public final boolean onKey(@Nullable KeyEvent event) {
        if (event == null) { return false; }
        // ACTION_UP and ACTION_MULTIPLE return false, while auto-repeated downs are forwarded
        // again each time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) { return false; }

        if (this.listener != null) {
            int keyCode = event.getKeyCode();
            if (mappings.containsKey(keyCode)) {
                this.listener.onKey(mappings.get(keyCode), false);
                // True marks the event as consumed. False (no listener or no mapping) leaves the
                // caller free to handle it.
                return true;
            }
        }

        return false;
    }

    /**
     * @return - The listener for driving HID devices, or null if none set
     */
    public final BasicKeyboardListener getListener() {
        return this.listener;
    }

    /**
     * @param listener - The listener for driving HID devices, or null for none
     */
    public final void setListener(BasicKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Load the mappings for this Android device based on its Android version
     */
    private void loadMappings() {
        // A fresh map is built on every call.
        this.mappings = new HashMap<>();

        // Mappings available since Android 1.6
        this.putMapping("1.6", KeyEvent.KEYCODE_A, 0x04);
        this.putMapping("1.6", KeyEvent.KEYCODE_B, 0x05);
        this.putMapping("1.6", KeyEvent.KEYCODE_C, 0x06);
        this.putMapping("1.6", KeyEvent.KEYCODE_D, 0x07);
        this.putMapping("1.6", KeyEvent.KEYCODE_E, 0x08);
        this.putMapping("1.6", KeyEvent.KEYCODE_F, 0x09);
        this.putMapping("1.6", KeyEvent.KEYCODE_G, 0x0a);
        this.putMapping("1.6", KeyEvent.KEYCODE_H, 0x0b);
        this.putMapping("1.6", KeyEvent.KEYCODE_I, 0x0c);
        this.putMapping("1.6", KeyEvent.KEYCODE_J, 0x0d);
        this.putMapping("1.6", KeyEvent.KEYCODE_K, 0x0e);
        this.putMapping("1.6", KeyEvent.KEYCODE_L, 0x0f);
        this.putMapping("1.6", KeyEvent.KEYCODE_M, 0x10);
        this.putMapping("1.6", KeyEvent.KEYCODE_N, 0x11);
        this.putMapping("1.6", KeyEvent.KEYCODE_O, 0x12);
        this.putMapping("1.6", KeyEvent.KEYCODE_P, 0x13);
        this.putMapping("1.6", KeyEvent.KEYCODE_Q, 0x14);
        this.putMapping("1.6", KeyEvent.KEYCODE_R, 0x15);
        this.putMapping("1.6", KeyEvent.KEYCODE_S, 0x16);
        this.putMapping("1.6", KeyEvent.KEYCODE_T, 0x17);
        this.putMapping("1.6", KeyEvent.KEYCODE_U, 0x18);
        this.putMapping("1.6", KeyEvent.KEYCODE_V, 0x19);
        this.putMapping("1.6", KeyEvent.KEYCODE_W, 0x1a);
        this.putMapping("1.6", KeyEvent.KEYCODE_X, 0x1b);
        this.putMapping("1.6", KeyEvent.KEYCODE_Y, 0x1c);
        this.putMapping("1.6", KeyEvent.KEYCODE_Z, 0x1d);
        this.putMapping("1.6", KeyEvent.KEYCODE_1, 0x1e);
        this.putMapping("1.6", KeyEvent.KEYCODE_2, 0x1f);
        this.putMapping("1.6", KeyEvent.KEYCODE_3, 0x20);
        this.putMapping("1.6", KeyEvent.KEYCODE_4, 0x21);
        this.putMapping("1.6", KeyEvent.KEYCODE_5, 0x22);
        this.putMapping("1.6", KeyEvent.KEYCODE_6, 0x23);
        this.putMapping("1.6", KeyEvent.KEYCODE_7, 0x24);
        this.putMapping("1.6", KeyEvent.KEYCODE_8, 0x25);
        this.putMapping("1.6", KeyEvent.KEYCODE_9, 0x26);
        this.putMapping("1.6", KeyEvent.KEYCODE_0, 0x27);
        this.putMapping("1.6", KeyEvent.KEYCODE_ENTER, 0x28);
        this.putMapping("1.6", KeyEvent.KEYCODE_DEL, 0x2a);
        this.putMapping("1.6", KeyEvent.KEYCODE_TAB, 0x2b);
        this.putMapping("1.6", KeyEvent.KEYCODE_SPACE, 0x2c);
        this.putMapping("1.6", KeyEvent.KEYCODE_MINUS, 0x2d);
        this.putMapping("1.6", KeyEvent.KEYCODE_EQUALS, 0x2e);
        this.putMapping("1.6", KeyEvent.KEYCODE_LEFT_BRACKET, 0x2f);
        this.putMapping("1.6", KeyEvent.KEYCODE_RIGHT_BRACKET, 0x30);
        this.putMapping("1.6", KeyEvent.KEYCODE_BACKSLASH, 0x32);
        this.putMapping("1.6", KeyEvent.KEYCODE_BACKSLASH, 0x31);
        this.putMapping("1.6", KeyEvent.KEYCODE_SEMICOLON, 0x33);
        this.putMapping("1.6", KeyEvent.KEYCODE_APOSTROPHE, 0x34);
        this.putMapping("1.6", KeyEvent.KEYCODE_COMMA, 0x36);
        this.putMapping("1.6", KeyEvent.KEYCODE_PERIOD, 0x37);
        this.putMapping("1.6", KeyEvent.KEYCODE_SLASH, 0x38);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_RIGHT, 0x4f);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_LEFT, 0x50);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_DOWN, 0x51);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_UP, 0x52);
        this.putMapping("1.6", KeyEvent.KEYCODE_POWER, 0x66);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_UP, 0x80);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_DOWN, 0x81);
        this.putMapping("1.6", KeyEvent.KEYCODE_SHIFT_LEFT, 0xe1);
        this.putMapping("1.6", KeyEvent.KEYCODE_ALT_LEFT, 0xe2);
        this.putMapping("1.6", KeyEvent.KEYCODE_SHIFT_RIGHT, 0xe5);
        this.putMapping("1.6", KeyEvent.KEYCODE_ALT_RIGHT, 0xe6);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_UP, 0xed);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_DOWN, 0xee);
        this.putMapping("1.6", KeyEvent.KEYCODE_EXPLORER, 0xf0);
        this.putMapping("1.6", KeyEvent.KEYCODE_BACK, 0xf1);

        // Mappings available since Android 3.0
        this.putMapping("3.0", KeyEvent.KEYCODE_ESCAPE, 0x29);
        this.putMapping("3.0", KeyEvent.KEYCODE_GRAVE, 0x35);
        this.putMapping("3.0", KeyEvent.KEYCODE_CAPS_LOCK, 0x39);
        this.putMapping("3.0", KeyEvent.KEYCODE_F1, 0x3a);
        this.putMapping("3.0", KeyEvent.KEYCODE_F2, 0x3b);
        this.putMapping("3.0", KeyEvent.KEYCODE_F3, 0x3c);
        this.putMapping("3.0", KeyEvent.KEYCODE_F4, 0x3d);
        this.putMapping("3.0", KeyEvent.KEYCODE_F5, 0x3e);
        this.putMapping("3.0", KeyEvent.KEYCODE_F6, 0x3f);
        this.putMapping("3.0", KeyEvent.KEYCODE_F7, 0x40);
        this.putMapping("3.0", KeyEvent.KEYCODE_F8, 0x41);
        this.putMapping("3.0", KeyEvent.KEYCODE_F9, 0x42);
        this.putMapping("3.0", KeyEvent.KEYCODE_F10, 0x43);
        this.putMapping("3.0", KeyEvent.KEYCODE_F11, 0x44);
        this.putMapping("3.0", KeyEvent.KEYCODE_F12, 0x45); // Function keys
        this.putMapping("3.0", KeyEvent.KEYCODE_SYSRQ, 0x46);
        this.putMapping("3.0", KeyEvent.KEYCODE_SCROLL_LOCK, 0x47);
        this.putMapping("3.0", KeyEvent.KEYCODE_BREAK, 0x48);
        this.putMapping("3.0", KeyEvent.KEYCODE_INSERT, 0x49);
        this.putMapping("3.0", KeyEvent.KEYCODE_MOVE_HOME, 0x4a);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_UP, 0x4b);
        this.putMapping("3.0", KeyEvent.KEYCODE_FORWARD_DEL, 0x4c);
        this.putMapping("3.0", KeyEvent.KEYCODE_MOVE_END, 0x4d);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_DOWN, 0x4e);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUM_LOCK, 0x53);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x54);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x55);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x56);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_ADD, 0x57);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_ENTER, 0x58);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_1, 0x59);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_2, 0x5a);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_3, 0x5b);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_4, 0x5c);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_5, 0x5d);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_6, 0x5e);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_7, 0x5f);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_8, 0x60);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_9, 0x61);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_0, 0x62);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_DOT, 0x63);
        this.putMapping("3.0", KeyEvent.KEYCODE_MENU, 0x65);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_EQUALS, 0x67);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_STOP, 0x78);
        this.putMapping("3.0", KeyEvent.KEYCODE_VOLUME_MUTE, 0x7f);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_COMMA, 0x85);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, 0xb6);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, 0xb7);

        // Control/meta keys (0xe0-0xe7)
        this.putMapping("3.0", KeyEvent.KEYCODE_CTRL_LEFT, 0xe0);
        this.putMapping("3.0", KeyEvent.KEYCODE_META_LEFT, 0xe3);
        this.putMapping("3.0", KeyEvent.KEYCODE_CTRL_RIGHT, 0xe4);
        this.putMapping("3.0", KeyEvent.KEYCODE_META_RIGHT, 0xe7);

        // Media keys
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0xe8);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_STOP, 0xe9);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0xea);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_NEXT, 0xeb);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_EJECT, 0xec);
        this.putMapping("3.0", KeyEvent.KEYCODE_VOLUME_MUTE, 0xef);
        this.putMapping("3.0", KeyEvent.KEYCODE_FORWARD, 0xf2);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_STOP, 0xf3);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_UP, 0xf5);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_DOWN, 0xf6);

        // Mappings available since Android 4.0
        this.putMapping("4.0", KeyEvent.KEYCODE_BACKSLASH, 0x64);
        this.putMapping("4.0", KeyEvent.KEYCODE_POWER, 0xf9);

        // Mappings available since Android 4.0.3
        this.putMapping("4.0.3", KeyEvent.KEYCODE_CALCULATOR, 0xfb);

        // Display the mappings for debugging
        Log.i(TAG, "Key Code Mappings:");
        if (!this.mappings.isEmpty()) {
            for( Map.Entry<Integer, Integer> it : this.mappings.entrySet() ) {
                Log.i(TAG, KeyEvent.keyCodeToString(it.getKey()) + " -> 0x" +
                        Integer.toHexString(it.getValue()));
            }
        } else {
            Log.e(TAG, "EMPTY!");
        }
    }

    /**
     * Map key events to the contained codes passes of them
     * @param events - The key events associated with this key
     * @return - The list of codes that can be used to look up mappings, or an empty list if none
     */
    private ArrayList<Integer> getKeyCodes(KeyEvent events[]) {
        // A new list on every call; the caller stores it in codes.
        ArrayList<Integer> codes = new ArrayList<>();

        // Check that we even have events
        if (events == null) {
            return codes;
        }

        // Save the keys that have mappings
        for (int i = 0; i != events.length; i++) {
            // Check to see if there is an actual event to examine
            if (events[i] == null) {
                // Kept as a placeholder. onKey never finds a mapping for it, so it sends nothing.
                codes.add(null);
                continue;
            }

            // Check to see if this is a down event
            if (events[i].getAction() != KeyEvent.ACTION_DOWN) {
                continue;
            }

            // Map as normal
            int keyCode = events[i].getKeyCode();
            codes.add(keyCode);
        }

        return codes;
    }

    /**
     * Convenience function to add a mapping
     * @param api - The Android version that must be met for this mapping to be valid
     * @param from - The KEYCODE on Android
     * @param hid - The Keyboard USB HID code
     * @return - If the mapping was added
     */
    private boolean putMapping(String api, int from, int hid) {
        // For example, release "4.4.2" against "3.0" gives 1 and the mapping is added, while "4.0"
        // against "4.0.3" gives -1 and it is skipped. A release with a non-numeric part at the
        // first differing position throws NumberFormatException out of the constructor.
        int cmp = Strings.versionCompare(android.os.Build.VERSION.RELEASE, api);
        Log.d(TAG, KeyEvent.keyCodeToString(from) + " -> 0x" + Integer.toHexString(hid) +
            " (" + android.os.Build.VERSION.RELEASE + " ? " + api + " = " + cmp + ")");
        if (cmp < 0) {
            Log.w(TAG, "NOPE!");
            return false;
        }
        this.mappings.put(from, hid);
        return true;
    }
}
